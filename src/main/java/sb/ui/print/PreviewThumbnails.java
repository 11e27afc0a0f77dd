/*
 * Builds the print-preview sidebar, with one row per physical sheet showing a front thumbnail and,
 * when printing two-sided, a back thumbnail, each optionally paired with a check box. init runs
 * createThumbs first, because the panel builders and listeners read the row count and the arrays
 * it fills; then it lays out the sheets grid and the text fields and wires the listeners. Check
 * boxes, the select-all boxes and the two text fields are kept in step. Ticking boxes rewrites the
 * field text as ranges such as "1-3,5", and pressing Enter in a field or leaving it sets the
 * boxes. Clicking a per-sheet box makes that sheet current, so it is outlined in red, previewed on
 * the surface and passed to the parent dialog's toolbar.
 */
package sb.ui.print;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import sb.model.Booklet;
import sb.model.Page;
import sb.model.PageType;
import sb.ui.surface.Renderer;
import sb.widget.WidgetManager;

public class PreviewThumbnails extends JPanel
{

    /**
     * createThumbs replaces both counts with the surface's values whenever a surface is set, and
     * their product is the default pages-per-sheet given to each thumbnail.
     */
    private int pageRowCount = 1; // The number of pages to place on the sheet in the column direction.
    private int pageColCount = 1; // The number of pages to place on the sheet in the row direction.

    protected int startPageNumber; //Page number to start printing at.
    protected int endPageNumber = 1; // Page number to stop printing at.

    /**
     * This holds the surface's page count, meaning printed sides, so in two-sided mode it is about
     * twice the number of rows.
     */
    protected int sheetCount; // The number of sheets required to print the content
    /**
     * Number of rows in the grid and the length of all four thumb and check arrays: sheetCount
     * when one-sided, or half of it rounded up when two-sided, so 5 sides give 3 rows.
     */
    protected int colSheetCount;

    /**
     * Index i is the grid row. When two-sided, the front in row i holds surface sheet 2i and the
     * back holds 2i+1; when one-sided, the front holds sheet i.
     */
    protected ThumbData[] frontThumbs;
    protected ThumbData[] backThumbs;

    protected JCheckBox[] frontChecks;
    protected JCheckBox[] backChecks;
    protected boolean isCheckBoxesVisible = true;    // By default the checkboxes are visible

    protected Map<Integer, List<Page>> mediaToContent;

    private PrintSurface printSurface; // The PrintSurface makes the thumbnails for us and sheet info.
    private PrintPreviewDialog parentDlg;  // The parent if we show in a dialog we need to make sure toolbar state is right.

    /**
     * Surface sheet index whose thumbnail render outlines. It starts at 0, and both thumbnail
     * clicks and setCurrentSheetNumber change it.
     */
    private int currentSheetNumber;

    private boolean portrait = true;
    private boolean twoSided = false;

    protected SheetSelectionField frontSelectionField;
    protected SheetSelectionField backSelectionField;

    protected JPanel sheetsPanel;
    protected JPanel fieldsPanel;

    protected JCheckBox cbxAllFronts = WidgetManager.getCheckBox("sb.ui.print.cbx.SelectAllFronts");
    protected JCheckBox cbxAllBacks = WidgetManager.getCheckBox("sb.ui.print.cbx.SelectAllBacks");

    /**
     * One listener is shared by every per-sheet box. It finds the box that fired by scanning the
     * fronts and then the backs, makes that sheet current and shows it in the surface preview and
     * the toolbar.
     */
    private ActionListener checkLst = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            // The field text and select-all state are refreshed before the source is looked up, so
            // they already reflect the box's new state.
            processCheckStateChange();
            JCheckBox chb = (JCheckBox) e.getSource();

            if (frontChecks != null)
            {
                for (int i = 0; i < frontChecks.length; i++)
                {
                    if (chb.equals(frontChecks[i]))
                    {
                        currentSheetNumber = frontThumbs[i].getSheetNumber();
                        PreviewThumbnails.this.repaint();
                        printSurface.printPreview(frontThumbs[i].getSheetNumber());

                        if (parentDlg != null)
                        {
                            parentDlg.setToolbarState(frontThumbs[i].getSheetNumber());
                        }
                        // Returning after a front match skips the scan of the back boxes.
                        return;
                    }
                }
            }

            if (backChecks != null)
            {
                for (int i = 0; i < backChecks.length; i++)
                {
                    if (chb.equals(backChecks[i]))
                    {
                        currentSheetNumber = backThumbs[i].getSheetNumber();
                        PreviewThumbnails.this.repaint();
                        printSurface.printPreview(backThumbs[i].getSheetNumber());

                        if (parentDlg != null)
                        {
                            parentDlg.setToolbarState(backThumbs[i].getSheetNumber());
                        }

                    }
                }
            }

        }
    };

    /**
     * dlg must not be null, since the preview surface is read from it. The whole UI is built here
     * through init, and the row and column counts may then be replaced by the surface's own
     * values.
     */
    public PreviewThumbnails(PrintPreviewDialog dlg, int startPageNumber, int endPageNumber,
            int pageRowCount, int pageColCount, boolean isPortrait, boolean twoSided, boolean isCheckBoxes)
    {
        this.parentDlg = dlg;
        this.printSurface = dlg.getPreviewSurface();
        this.startPageNumber = startPageNumber;
        this.endPageNumber = endPageNumber;
        this.pageRowCount = pageRowCount;
        this.pageColCount = pageColCount;
        this.portrait = isPortrait;
        this.twoSided = twoSided;
        this.isCheckBoxesVisible = isCheckBoxes;

        init();
    }

    public void init()
    {
        // Clearing the old children lets setPrintSurface call init again without stacking a second
        // pair of panels.
        removeAll();

        // This must come first, because createSheetsPanel and createFieldsPanel size their grids
        // from colSheetCount and the arrays filled here.
        createThumbs();

        setLayout(new BorderLayout());

        createSheetsPanel();
        createFieldsPanel();

        // This has to follow createFieldsPanel, because listeners are attached only to selection
        // fields that already exist.
        initListeners();

        add(sheetsPanel);
        // The fields sit at the top, and the sheets grid fills the center below them, which render
        // relies on when it offsets thumbnail bounds.
        add(fieldsPanel, BorderLayout.NORTH);

        invalidate();
        validate();
        repaint();
    }

    /**
     * Grid columns: 0 is the sheet number, 1 the front thumbnail, 2 the front check, then the back
     * thumbnail at 3 (or 2 without checks) and the back check at 4. Row 0 holds headers, rows 1 to
     * colSheetCount hold sheets, the next row holds the select-all boxes, and a filler row comes
     * last.
     */
    protected void createSheetsPanel()
    {
        // JPanel to display the sheets 
        sheetsPanel = new JPanel(new GridBagLayout());

        // Labels
        sheetsPanel.add(WidgetManager.getTextLabel("sb.ui.print.lbl.SheetN"),
                new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        sheetsPanel.add(WidgetManager.getTextLabel("sb.ui.print.lbl.Front"),
                new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

        // Offset that moves the back column one cell right when the front check column takes cell
        // 2.
        int col = 0;
        if (isCheckBoxesVisible())
        {
            // The empty header keeps the check column's header cell filled in row 0.
            sheetsPanel.add(new JLabel(""),
                    new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            col++;
        }


        if (twoSided)
        {
            sheetsPanel.add(WidgetManager.getTextLabel("sb.ui.print.lbl.Back"),
                    new GridBagConstraints(2 + col, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            if (isCheckBoxesVisible())
            {
                // The fixed column 4 is used only when checks are visible, where col is 1 and the
                // back thumbnail is therefore in column 3.
                sheetsPanel.add(new JLabel(""),
                        new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            }
        }


        // Thumbnail preview
        for (int i = 0; i < colSheetCount; i++)
        {
            // Reset on each row, so the offset does not build up across rows.
            col = 0;
            sheetsPanel.add(new JLabel(Integer.toString(i + 1)),
                    new GridBagConstraints(0, 1 + i, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            // Row i of the grid is row 1+i, since row 0 holds the headers.
            sheetsPanel.add(frontThumbs[i],
                    new GridBagConstraints(1, 1 + i, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

            if (isCheckBoxesVisible())
            {
                col++;
                sheetsPanel.add(frontChecks[i],
                        new GridBagConstraints(2, 1 + i, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
                frontChecks[i].addActionListener(checkLst);
            }


            if (twoSided)
            {
                sheetsPanel.add(backThumbs[i],
                        new GridBagConstraints(2 + col, 1 + i, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
                if (isCheckBoxesVisible())
                {
                    sheetsPanel.add(backChecks[i],
                            new GridBagConstraints(4, 1 + i, 1, 1, 0, 0, GridBagConstraints.SOUTHWEST,
                            GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
                    backChecks[i].addActionListener(checkLst);
                }

            }
        }

        // Number of columns the bottom filler spans. Its weights of 1,1 take up the spare space
        // and push the grid to the top-left.
        int gridWidth = 2;
        if (twoSided)
        {
            gridWidth = 3;
        }

        // Both start ticked to match the per-sheet boxes, which createThumbs also ticks.
        cbxAllFronts.setSelected(true);
        cbxAllBacks.setSelected(true);

        if (isCheckBoxesVisible())
        {

            // Add controllers: select all
            cbxAllFronts.setText("");
            // The box text was cleared just above, so its caption comes from this separate label,
            // built from the same key, in the column to its left.
            sheetsPanel.add(WidgetManager.getTextLabel("sb.ui.print.cbx.SelectAllFronts"),
                    new GridBagConstraints(1, 1 + colSheetCount, 1, 1, 0, 0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            sheetsPanel.add(cbxAllFronts,
                    new GridBagConstraints(2, 1 + colSheetCount, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));

            if (twoSided)
            {
                cbxAllBacks.setText("");
                sheetsPanel.add(WidgetManager.getTextLabel("sb.ui.print.cbx.SelectAllBacks"),
                        new GridBagConstraints(3, 1 + colSheetCount, 1, 1, 0, 0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
                sheetsPanel.add(cbxAllBacks,
                        new GridBagConstraints(4, 1 + colSheetCount, 1, 1, 0, 0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            }
        }

        // Add empty panel to take up the vertical space.
        sheetsPanel.add(new JLabel(""),
                new GridBagConstraints(0, 2 + colSheetCount, gridWidth, 1, 1, 1, GridBagConstraints.SOUTHWEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 10));
    }

    /**
     * The fields are built only when check boxes are visible. Otherwise both fields stay null and
     * initListeners skips them.
     */
    protected void createFieldsPanel()
    {
        fieldsPanel = new JPanel(new GridBagLayout());

        if (isCheckBoxesVisible())
        {

            // Front Selection Label and Field
            JLabel l = WidgetManager.getTextLabel("lbl.PrintDlg.SelectFrontSheets");
            fieldsPanel.add(l,
                    new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));


            // Both fields are given the row count, the same value for fronts and backs.
            int maxPageCount = colSheetCount;
            if (twoSided)
            { // Back Selection Label and Field
                l = WidgetManager.getTextLabel("lbl.PrintDlg.SelectBackSheets");
                fieldsPanel.add(l,
                        new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 0), 0, 0));

                backSelectionField = new SheetSelectionField(maxPageCount);

                fieldsPanel.add(backSelectionField,
                        new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 100, 0));
            }

            frontSelectionField = new SheetSelectionField(maxPageCount);

            fieldsPanel.add(frontSelectionField,
                    new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 100, 0));

        }
    }

    /**
     * Rebuilds each field's range text from its boxes and sets the matching select-all box. The
     * backs are handled only when backChecks exists, which happens in two-sided mode.
     */
    protected void processCheckStateChange()
    {
        if (frontChecks != null)
        {
            StringBuffer buff = new StringBuffer();
            boolean allSelected = composeSelection(buff, frontChecks);

            frontSelectionField.setText(buff.toString());

            cbxAllFronts.setSelected(allSelected);
        }

        if (backChecks != null)
        {
            StringBuffer buff = new StringBuffer();
            boolean allSelected = composeSelection(buff, backChecks);

            backSelectionField.setText(buff.toString());
            cbxAllBacks.setSelected(allSelected);
        }
    }

    /**
     * Walks the boxes in order, growing a run of consecutive ticked indexes and writing it out
     * when an unticked box ends it. For example, ticks T,T,F,T,F,T,T,T give "1-2,4,6-8" and return
     * false. With every box unticked the text stays empty and the result is false; an empty array
     * gives true.
     */
    static protected boolean composeSelection(StringBuffer buff, JCheckBox[] checks)
    {
        boolean allSelected = true;
        int startInterval = -1;
        int endInterval = -1;

        for (int i = 0; i < checks.length; i++)
        {

            if (checks[i].isSelected())
            {
                if (startInterval == -1)
                {
                    startInterval = i;
                }
                // The end is moved forward on each ticked box, so a run stays open until an
                // unticked box or the end of the array closes it.
                endInterval = i;
            }
            else
            {
                allSelected = false;
                if (startInterval != -1)
                {
                    appendInterval(buff, startInterval, endInterval);
                }
                startInterval = -1;
            }
        }

        if (startInterval != -1)
        { // In case we came out of the for loop before writing the pending interval.
            appendInterval(buff, startInterval, endInterval);
        }

        return allSelected;
    }

    /**
     * Converts zero-based indexes to one-based sheet numbers, writes a lone sheet without a dash
     * and puts a comma before every entry but the first. For example, (0,3) appends "1-4" and
     * (2,2) appends "3".
     */
    static protected void appendInterval(StringBuffer buff, int startInterval, int endInterval)
    {
        StringBuffer interval = new StringBuffer(Integer.toString(startInterval + 1));
        if (startInterval != endInterval)
        {
            interval.append('-').append(Integer.toString(endInterval + 1));
        }

        if (buff.length() > 0)
        {
            buff.append(',');
        }
        buff.append(interval);
    }

    /**
     * Enter or focus loss in a field applies the typed selection to the boxes. A select-all box
     * copies its state to every per-sheet box and then rewrites the field text once.
     */
    protected void initListeners()
    {

        if (frontSelectionField != null)
        {

            frontSelectionField.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyTyped(KeyEvent e)
                {
                    // Swing reports Enter as '\n' in keyTyped.
                    if (e.getKeyChar() == '\n')
                    {
                        selectFronts();
                    }
                }
            });

            frontSelectionField.addFocusListener(new FocusAdapter()
            {
                @Override
                public void focusLost(FocusEvent e)
                {
                    selectFronts();
                }
            });
        }

        if (backSelectionField != null)
        {
            backSelectionField.addKeyListener(new KeyAdapter()
            {
                @Override
                public void keyTyped(KeyEvent e)
                {
                    if (e.getKeyChar() == '\n')
                    {
                        selectBacks();
                    }
                }
            });

            backSelectionField.addFocusListener(new FocusAdapter()
            {
                @Override
                public void focusLost(FocusEvent e)
                {
                    selectBacks();
                }
            });
        }

        if (cbxAllFronts != null)
        {
            cbxAllFronts.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // AbstractButton.setSelected fires no ActionEvent, so the per-sheet listener
                    // is not triggered here, and the text is refreshed once after the loop.
                    for (JCheckBox frontCheck : frontChecks)
                    {
                        frontCheck.setSelected(cbxAllFronts.isSelected());
                    }
                    processCheckStateChange();
                }
            });
        }

        if (cbxAllBacks != null)
        {
            cbxAllBacks.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    for (JCheckBox backCheck : backChecks)
                    {
                        backCheck.setSelected(cbxAllBacks.isSelected());
                    }
                    processCheckStateChange();
                }
            });
        }

    }

    /**
     * Reads the side count and the page grid from the surface, works out the row count, then fills
     * each row's front, and its back when two-sided, from consecutive surface sheets. For example,
     * 5 sides printed two-sided give 3 rows, with fronts on sheets 0, 2 and 4 and backs on 1, 3
     * and 5.
     */
    protected void createThumbs()
    {

        // Without a surface, the counts keep their current values and no page data is read, so the
        // thumbnails hold only their default pages-per-sheet.
        if (printSurface != null)
        {
            sheetCount = printSurface.getNumberOfPages();
            pageRowCount = printSurface.getPageRows();
            pageColCount = printSurface.getPageColumns();
        }
        int pagesPerSheet = pageRowCount * pageColCount;

        colSheetCount = sheetCount;
        if (twoSided)
        { // create backpages
            colSheetCount = sheetCount / 2; // Two sides per sheet, rounded up.
            if (sheetCount % 2 != 0)
            {
                colSheetCount++;
            }
            backThumbs = new ThumbData[colSheetCount];
            backChecks = new JCheckBox[colSheetCount];
        }

        frontThumbs = new ThumbData[colSheetCount];
        frontChecks = new JCheckBox[colSheetCount];

        int sheetN = 0;
        for (int i = 0; i < colSheetCount; i++)
        {
            List<Page> sheetpages;
            frontThumbs[i] = new ThumbData(this, sheetN);
            frontChecks[i] = WidgetManager.getCheckBox("chb.default");
            frontChecks[i].setSelected(true);    // By defualt all thumbs are selected
            // This default holds only if the surface has no page list for the sheet, and is
            // overridden just below when one exists.
            frontThumbs[i].setPPS(pagesPerSheet);
            if (printSurface != null)
            {
                sheetpages = (List<Page>) printSurface.getSheets().get(sheetN);
                if (sheetpages != null)
                {
                    frontThumbs[i].setPPS(sheetpages.size());
                    for (int z = 0; z < sheetpages.size(); z++)
                    {
                        Page page = sheetpages.get(z);

                        // Page type 0 marks book pages, 1 study guide pages.
                        if (page.getBooklet() != null && page.getBooklet().isBook())
                        {
                            setThumbs(frontThumbs, page, i, z, 0);
                        }
                        else if (page.getBooklet() != null && page.getBooklet().isStudyGuide())
                        {
                            setThumbs(frontThumbs, page, i, z, 1);
                        }
                        else
                        {
                            // Pages outside a book or study guide get page number 0, and no type
                            // or color is set for them.
                            frontThumbs[i].getPageNumbers()[z] = 0;
                        }
                    }
                }
                // The sheet index is advanced after the front, so the back of the same row reads
                // the next surface sheet.
                sheetN++;


                if (twoSided)
                {
                    backThumbs[i] = new ThumbData(this, sheetN);
                    backChecks[i] = WidgetManager.getCheckBox("chb.default");
                    backChecks[i].setSelected(true);    // By defualt all thumbs are selected
                    backThumbs[i].setPPS(pagesPerSheet);
                    sheetpages = (List<Page>) printSurface.getSheets().get(sheetN);
                    if (sheetpages != null)
                    {
                        backThumbs[i].setPPS(sheetpages.size());
                        for (int z = 0; z < sheetpages.size(); z++)
                        {
                            Page page = sheetpages.get(z);


                            Booklet booklet = page.getBooklet();

                            if (booklet != null && booklet.isBook())
                            {
                                setThumbs(backThumbs, page, i, z, 0);
                            }
                            else if (booklet != null && booklet.isStudyGuide())
                            {
                                setThumbs(backThumbs, page, i, z, 1);
                            }
                            else
                            {
                                backThumbs[i].getPageNumbers()[z] = 0;
                            }
                        }
                    }
                    sheetN++;

                }

            }
        }
    }

    /**
     * Fills slot z of thumbnail i with the page's type, number and render color. Cover pages then
     * replace the number with a negative code: -1 for the front cover, -3 for the inside front, -2
     * for the back cover and -4 for the inside back.
     */
    private static void setThumbs(ThumbData[] thumbs, Page page, int i, int z, int pagetype)
    {
        thumbs[i].getPageTypes()[z] = pagetype;
        thumbs[i].getPageNumbers()[z] = page.getPageNumber();
        thumbs[i].getPageColors()[z] = Renderer.getPageColor(page);

        if (page.getPageType() == PageType.FRONT_COVER)
        {
            thumbs[i].getPageNumbers()[z] = -1;
        }
        else if (page.getPageType() == PageType.INSIDE_FRONT_COVER)
        {
            thumbs[i].getPageNumbers()[z] = -3;
        }
        else if (page.getPageType() == PageType.BACK_COVER)
        {
            thumbs[i].getPageNumbers()[z] = -2;
        }
        else if (page.getPageType() == PageType.INSIDE_BACK_COVER)
        {
            thumbs[i].getPageNumbers()[z] = -4;
        }
    }

    @Override
    public void paint(Graphics g)
    {
        // The children are painted first, so the outline drawn next lies on top of the thumbnails.
        super.paint(g);
        render(g);
    }

    /**
     * Finds the thumbnail whose sheet number is currentSheetNumber and draws a red rectangle a few
     * pixels outside it.
     */
    protected void render(Graphics g)
    {
        Rectangle r = new Rectangle();
        for (ThumbData frontThumb : frontThumbs)
        {
            if (frontThumb.getSheetNumber() == currentSheetNumber)
            {
                r = frontThumb.getBounds();
            }
        }
        if (twoSided)
        {
            for (ThumbData backThumb : backThumbs)
            {
                if (backThumb.getSheetNumber() == currentSheetNumber)
                {
                    r = backThumb.getBounds();
                }
            }
        }
        // Thumbnail bounds are relative to sheetsPanel, which sits below fieldsPanel, so the
        // fields' height moves them into this panel's coordinates.
        r.y += fieldsPanel.getHeight();
        g.setColor(Color.red);

        g.drawRect(r.x - 4, r.y - 4, r.width + 6, r.height + 6);
    }

    public int getPageRowCount()
    {
        return pageRowCount;
    }

    public int getPageColCount()
    {
        return pageColCount;
    }

    /**
     * Rebuilds the whole panel from the new surface, which also resets every box to ticked.
     */
    public void setPrintSurface(PrintSurface surface)
    {
        printSurface = surface;
        init();
    }

    public int getCurrentSheetNumber()
    {
        return currentSheetNumber;
    }

    /**
     * This does not repaint, so the caller must repaint for the outline to move.
     */
    public void setCurrentSheetNumber(int currentSheetNumber)
    {
        this.currentSheetNumber = currentSheetNumber;
    }

    public boolean isCheckBoxesVisible()
    {
        return isCheckBoxesVisible;
    }

    /**
     * This takes effect only on the next init, because the panels are built from the flag at that
     * time.
     */
    public void setCheckBoxesVisible(boolean isCheckBoxesVisible)
    {
        this.isCheckBoxesVisible = isCheckBoxesVisible;
    }

    /**
     * Returns one entry per row. Every entry is true when check boxes are hidden, so all fronts
     * are then chosen.
     */
    public boolean[] getSelectedFronts()
    {
        boolean[] selectedFronts = new boolean[colSheetCount];

        for (int i = 0; i < colSheetCount; i++)
        {
            if (frontChecks != null && isCheckBoxesVisible())
            {
                selectedFronts[i] = frontChecks[i].isSelected();
            }
            else
            {
                selectedFronts[i] = true;
            }
        }

        return selectedFronts;
    }

    /**
     * In one-sided mode backChecks is null, so every entry is true.
     */
    public boolean[] getSelectedBacks()
    {
        boolean[] selectedBacks = new boolean[colSheetCount];

        for (int i = 0; i < colSheetCount; i++)
        {
            if (backChecks != null && isCheckBoxesVisible())
            {
                selectedBacks[i] = backChecks[i].isSelected();
            }
            else
            {
                selectedBacks[i] = true;
            }
        }

        return selectedBacks;
    }

    /**
     * Applies the field's parsed selection to the front boxes. A null result leaves them
     * untouched, and a result longer than the row count would overrun frontChecks. The field text
     * itself is not rewritten here.
     */
    public void selectFronts()
    {
        boolean[] sheets = frontSelectionField.getSelectedSheets();
        boolean allSelected;

        if (sheets != null)
        {
            allSelected = true;
            for (int i = 0; i < sheets.length; i++)
            {
                frontChecks[i].setSelected(sheets[i]);

                if (!sheets[i])
                {
                    allSelected = false;
                }

                // This is set on each pass, so its final value reflects the whole array.
                cbxAllFronts.setSelected(allSelected);
            }
        }

    }

    public void selectBacks()
    {
        boolean[] sheets = backSelectionField.getSelectedSheets();
        boolean allSelected;

        if (sheets != null)
        {
            allSelected = true;
            for (int i = 0; i < sheets.length; i++)
            {
                backChecks[i].setSelected(sheets[i]);

                if (!sheets[i])
                {
                    allSelected = false;
                }

                cbxAllBacks.setSelected(allSelected);
            }
        }
    }

    public boolean isPortrait()
    {
        return portrait;
    }

    /**
     * The value is only stored and read back through isPortrait, and rows, columns and orientation
     * changes affect thumbnails only through a later init.
     */
    public void setPortrait(boolean portrait)
    {
        this.portrait = portrait;
    }

    public void setPageColCount(int pageColCount)
    {
        this.pageColCount = pageColCount;
    }

    public void setPageRowCount(int pageRowCount)
    {
        this.pageRowCount = pageRowCount;
    }

    public PrintSurface getPrintSurface()
    {
        return printSurface;
    }

    public PrintPreviewDialog getParentDlg()
    {
        return parentDlg;
    }

    public void setParentDlg(PrintPreviewDialog parentDlg)
    {
        this.parentDlg = parentDlg;
    }
}
