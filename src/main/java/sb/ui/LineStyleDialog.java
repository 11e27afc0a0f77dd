package sb.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import sb.model.LineStyle;
import sb.model.Thingy;
import sb.ui.action.LineStyleButtonListener;
import sb.ui.action.RaiseButtonListener;
import sb.ui.editor.Editor;
import sb.widget.SDialog;
import sb.widget.WidgetManager;

/**
 * The <code>LineStyleDialog</code> allows the user to modify the border style
 * of any of the line construction type objects.
 */
public class LineStyleDialog extends SDialog
{
    /** the current book editor */
    private final Editor editor;
    
    /**
     * The button raise listener for the line style dialog.
     */
    public static final RaiseButtonListener raiseAction =
            new RaiseButtonListener("");

    /** contains all of the currently available LineStyleDialog components */
    private JButton[] styles = new JButton[16];
    
    /** 
     * True if the dialog is being shown as a child of the bubble thought
     * font dialog.
     */
    protected boolean inFontDialog;
    
    /** sets the line style from the current selection when shown */
    private FocusLineStyleRunnable focusHandler = new FocusLineStyleRunnable();
    
    /**
     * The action which handles presses of the line style buttons.
     */
    protected LineStyleButtonListener lineStyleAction;

    /** used to track when this dialog is shown - true if shown */
    protected boolean dialogShown;
    
    /** keeps the dialog marked as shown for a short time after it loses
     * the focus
     */
    protected Timer hideTimer;

    /**
     * Create a line style dialog.
     * @param  editor  the current book editor
     */
    public LineStyleDialog(Editor editor)
    {
        // The non-modal dialog is owned by the editor frame; the dialog title is a bundle key
        // which the widget layer is assumed to localize.
        super(editor, "frm.Selnovik", false);
        this.editor = editor;
        // Buttons must exist before the listener is built, because the listener receives the
        // styles array; the listener reference is still null while initLineStyles runs.
        this.initLineStyles();
        
        // lineStyleAction is created after initLineStyles, so the addActionListener calls there
        // register null and the buttons get no action listener from it.
        lineStyleAction = new LineStyleButtonListener(editor, styles, this);
        
        this.jbInit();
    }

    /**
     * Create a line style dialog.
     * @param  editor  the current book editor
     * @param  owner   the dialog this one is owned by
     */
    public LineStyleDialog(Editor editor, Dialog owner)
    {
        super(owner, "frm.Selnovik", false);
        this.editor = editor;
        // Marks the child-of-font-dialog case so that show() does not overwrite the style chosen
        // by the parent with the editor's selection.
        inFontDialog = true;
        this.initLineStyles();
        lineStyleAction = new LineStyleButtonListener(editor, styles, this);
        this.jbInit();
    }
    
    /**
     * Sets the visible state of the font dialog.  If it isn't being displayed
     * from the bubble thought dialog; when it is made visible, cause it to
     * display the currently selected objects line style.
     */
    @Override
    public void show()
    {
        // Deferred with invokeLater so the selection's style is applied after the window is shown,
        // when requestFocus on the chosen button can take effect.
        if (!inFontDialog)
            SwingUtilities.invokeLater(focusHandler);

        super.show();
    }
    
    /**
     * Constructs the gui presentation controls and initializes their content.
     */
    private void jbInit()
    {
        JPanel pnlBase = WidgetManager.getPanel();
        pnlBase.setBorder(BorderFactory.createRaisedBevelBorder());

        GridBagConstraints           logDGBC = new GridBagConstraints();
        
        logDGBC.anchor = GridBagConstraints.CENTER;
        pnlBase.setLayout(new GridBagLayout());
        this.getContentPane().add(pnlBase, BorderLayout.CENTER);
        
        Insets                    inset = new Insets(0, 7, 0, 7);
        int                       i = 1;
            
        // Row 0 (the NONE button) gets a 6 pixel top inset so it clears the raised bevel border;
        // the other rows use zero top and bottom insets.
        setConstraints(styles[0], pnlBase, logDGBC, 0, 0, 1, 1, 1, 0,
                    GridBagConstraints.BOTH, new Insets(6, 7, 0, 7), 0, 0);
        // Rows 1 to 15 stack one button per grid row in column 0; the bound 16 matches the length
        // of styles.
        for (; i < 16; i++)
        {
            // The fill argument is the BOTH constant (value 1), which setConstraints maps through
            // its own switch to HORIZONTAL, not BOTH.
            setConstraints(styles[i], pnlBase, logDGBC, 0, i, 1, 1, 1.0, 0,
                    GridBagConstraints.BOTH, inset, 0, 0);
        }
        
        // Must be set before the dialog is first made displayable, or Window throws
        // IllegalComponentStateException.
        this.setUndecorated(true);
        
        ActionListener lst = new ActionListener()
        {
            // Stops the timer
            public void actionPerformed(ActionEvent e)
            {
                ((Timer)e.getSource()).stop();
                // Clears the shown flag 250 ms after focus loss, so a click that closed the dialog
                // can still be seen as happening while it was open.
                dialogShown = false;
            }
        };
        // Runs once per restart; the listener stops it so it never repeats.
        hideTimer = new Timer(250, lst);
        
        this.addWindowFocusListener(new WindowAdapter()
        {
            /**
             * Hides the dialog when it loses the focus; the timer keeps it
             * marked as shown for a short time afterwards.
             */
            public void windowLostFocus(WindowEvent e)
            {
                // Restart before hiding, so dialogShown stays true during the hide and is cleared
                // only when the timer fires.
                hideTimer.restart();
                setVisible(false);
            }
        });
    }

    /**
     * Initialize the <code>styles</code> member to contain all valid line 
     * styles.
     */
    private void initLineStyles()
    {
        // Each button is fixed at 165 x 17 by setting minimum, maximum and preferred sizes.
        final Dimension             dim = new Dimension(165, 17);

        // The loop runs for indices 0 to 15, so case 16 is never reached.
        for (int i = 0; i < styles.length; i++)
        {
            switch (i)
            {
            case 0:
                styles[0] = WidgetManager.getButton(
                        "dlg.LineStyle.None");
                styles[0].putClientProperty("LineStyle", 
                                            LineStyle.NONE);
                // NONE starts as the selected style: a painted lowered border is what getLineStyle
                // and getSelectedButton treat as selected.
                styles[0].setBorderPainted(true);
                styles[0].setBorder(BorderFactory.createLoweredBevelBorder());
                break;
                
            case 1:
                styles[1] = WidgetManager.getButton(
                "dlg.LineStyle.1-4pt");
                styles[1].putClientProperty("LineStyle", 
                                        LineStyle.QUARTER_POINT);
                break;

            case 2:
                styles[2] = WidgetManager.getButton(
                "dlg.LineStyle.1-2pt");
                styles[2].putClientProperty("LineStyle", 
                                        LineStyle.HALF_POINT);
                break;

            case 3:
                styles[3] = WidgetManager.getButton(
                        "dlg.LineStyle.3-4pt");
                styles[3].putClientProperty("LineStyle", 
                                            LineStyle.THREE_QUARTER_POINT);
                break;

            case 4:
                styles[4] = WidgetManager.getButton(
                "dlg.LineStyle.1pt");
                styles[4].putClientProperty("LineStyle", 
                                        LineStyle.ONE_POINT);
                break;

            case 5:
                styles[5] = WidgetManager.getButton(
                "dlg.LineStyle.1 1-2pt");
                styles[5].putClientProperty("LineStyle", 
                                        LineStyle.ONE_AND_HALF_POINT);
                break;

            case 6:
                styles[6] = WidgetManager.getButton(
                "dlg.LineStyle.2 1-4pt");
                styles[6].putClientProperty("LineStyle", 
                                        LineStyle.TWO_AND_QUARTER_POINT);
                break;

            case 7:
                styles[7] = WidgetManager.getButton(
                "dlg.LineStyle.3pt");
                styles[7].putClientProperty("LineStyle", 
                                        LineStyle.THREE_POINT);
                break;

            case 8:
                styles[8] = WidgetManager.getButton(
                "dlg.LineStyle.4 1-2pt");
                styles[8].putClientProperty("LineStyle", 
                                        LineStyle.FOUR_AND_QUARTER);
                break;

            case 9:
                styles[9] = WidgetManager.getButton(
                "dlg.LineStyle.6pt");
                styles[9].putClientProperty("LineStyle", 
                                        LineStyle.SIX_POINT);
                break;

            case 10:
                styles[10] = WidgetManager.getButton(
                "dlg.LineStyle.10pt");
                styles[10].putClientProperty("LineStyle", 
                                        LineStyle.TEN_POINT);
                break;

            case 11:
                styles[11] = WidgetManager.getButton(
                "dlg.LineStyle.3pt Multi");
                styles[11].putClientProperty("LineStyle", 
                                            LineStyle.THREE_POINT_MULTI);
                break;

            case 12:
                styles[12] = WidgetManager.getButton(
                "dlg.LineStyle.4 1-2pt Multi");
                styles[12].putClientProperty("LineStyle", 
                                            LineStyle.FOUR_AND_QUARTER_MULTI_UP);
                break;

            case 13:
                styles[13] = WidgetManager.getButton(
                "dlg.LineStyle.4 1-2pt Rev Multi");
                styles[13].putClientProperty("LineStyle", 
                                    LineStyle.FOUR_AND_QUARTER_MULTI_DOWN);
                break;

            case 14:
                styles[14] = WidgetManager.getButton(
                "dlg.LineStyle.6pt Multi");
                styles[14].putClientProperty("LineStyle", 
                                        LineStyle.SIX_POINT_MULTI);
                break;
    
            case 15:
                styles[15] = WidgetManager.getButton(
                "dlg.LineStyle.1pt.dash");
                styles[15].putClientProperty("LineStyle", 
                                    LineStyle.DASHED_ONE_POINT);
                break;

            case 16:
                styles[16] = WidgetManager.getButton(
                        "dlg.LineStyle.MoreLineStyles");
                break;
            }
            
            styles[i].setMaximumSize(dim);
            styles[i].setMinimumSize(dim);
            styles[i].setPreferredSize(dim);
            // lineStyleAction is still null here when called from the constructors.
            styles[i].addActionListener(lineStyleAction);
            styles[i].setFocusPainted(false);
            
            // Every button but NONE starts unselected, with no painted border and with the
            // hover-raise listener attached.
            if (i != 0)
            {
                styles[i].setBorderPainted(false);
                styles[i].addMouseListener(raiseAction);
            }
        }
    }
        
    /**
     * Adds <code>comp</code> to <code>con</code> and sets its grid bag
     * constraints.
     * @param comp the component to add to <code>con</code>
     * @param con  the container to add <code>comp</code> into
     * @param gbc  the grid bag constraints to use
     * @param gx   the gridx location to place <code>comp</code> in <code>con
     * </code>
     * @param gy   the gridy location to place <code>comp</code> in <code>con
     * </code>
     * @param w    the grid width for <code>comp</code> in <code>con</code>
     * @param h    the grid height for <code>comp</code> in <code>con</code>
     * @param wx   the weightx value for <code>comp</code> in <code>con</code>
     * @param wy   the weighty value for <code>comp</code> in <code>con</code>
     * @param fill the fill value for <code>comp</code> in <code>con</code>
     * @param insets the insets the insets for <code>comp</code> in <code>con
     * </code>
     * @param padx the padx value for <code>comp</code> in <code>con</code>
     * @param pady the pady value for <code>comp</code> in <code>con</code>
     */
    private static void setConstraints(JComponent comp, Container con, 
            GridBagConstraints gbc, int gx, int gy, int w, int h, 
            double wx, double wy, int fill, Insets insets, int padx, int pady)
    {
        // gbc is shared and mutated; padding and insets are reset after the add, but grid
        // position, weights and fill carry over to the next call.
        gbc.gridx = gx;
        gbc.gridy = gy;
        gbc.gridwidth = w;
        gbc.gridheight = h;
        gbc.weightx = wx;
        gbc.weighty = wy;
        gbc.ipadx = padx;
        gbc.ipady = pady;
        // Maps 0 to VERTICAL, 1 to HORIZONTAL and 2 to BOTH; every other value gives NONE. These
        // are not the GridBagConstraints constant values.
        switch (fill)
        {
        case 0:
            gbc.fill = GridBagConstraints.VERTICAL;
            break;
        case 1:
            gbc.fill = GridBagConstraints.HORIZONTAL;
            break;
        case 2:
            gbc.fill = GridBagConstraints.BOTH;
            break;
        default:
            gbc.fill = GridBagConstraints.NONE;
            break;
        }
        gbc.insets = insets;
        // GridBagLayout copies the constraints when the component is added, so the gbc can be
        // changed safely afterwards.
        con.add(comp, gbc);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
    }
    
    // - GETTER METHODS -----------------------------------------------------
    
    /**
     * Returns the currently selected line style.  If no line style is 
     * selected, then this method returns <code>LineStyle.NONE</code>.
     * 
     * @return <code>LineStyle</code>
     */
    public LineStyle getLineStyle()
    {
        // The first button with a painted border is the selected one; setLineStyle keeps at most
        // one button painted.
        for (JButton style : styles)
        {
            if (style.isBorderPainted())
                return (LineStyle)style.getClientProperty(
                        "LineStyle");
        }
        
        return LineStyle.NONE;
    }
    
    /**
     * Causes the <code>styles</code> array to update the current look and feel
     * (adds the lowered bevel border to the button representing 
     * <code>lineStyle</code>).
     * 
     * @param lineStyle  the line style to change to (if null, then in order to
     * update the L&F, LineStyle.NONE is chosen)
     */
    public void setLineStyle(LineStyle lineStyle)
    {
        LineStyle target = lineStyle;
        
        // A null style selects the NONE button, so one button is always marked after the call.
        if (target == null)
            target = LineStyle.NONE;
        
        for (JButton style : styles)
        {
            LineStyle currStyle = (LineStyle)style.getClientProperty(
                    "LineStyle");
            
            // Buttons without a LineStyle property are left untouched.
            if (currStyle != null)
            {
                if (currStyle.equals(target))
                {
                    style.setBorder(BorderFactory.createLoweredBevelBorder());
                    // Focus follows the selection so that keyboard navigation and Enter act on the
                    // button the user sees marked.
                    style.requestFocus();
                    style.setBorderPainted(true);
                    // The selected button loses hover-raise so that mouse-over cannot change its
                    // lowered border.
                    style.removeMouseListener(raiseAction);
                }
                else 
                {
                    style.setBorderPainted(false);
                    style.setBorder(null);
                    
                    // The guard keeps raiseAction from being added twice to a button, which would
                    // make it fire twice per event.
                    if (style.getListeners(RaiseButtonListener.class).length == 0)
                        style.addMouseListener(raiseAction);
                }
            }
        }
    }
    
    // - WORKER METHODS -----------------------------------------------------

    /**
     * Returns the currently displayed line style button.
     * @return  <code>JButton</code> line style buttons are an extended JButton
     * @complexity O(n)
     */
    protected JButton getSelectedButton()
    {
        for (JButton style : styles)
        {
            if (style.isBorderPainted())
                return style;
        }
        
        // Falls back to NONE when no border is painted.
        return this.getNoLineStyleButton();
    }
    
    /**
     * Returns true if the line style button was invoked from within the font
     * dialog.
     * 
     * @return  <code>boolean</code>
     */
    public boolean isInFontDialog()
    {
        return inFontDialog;
    }
    
	// - CLASSES ------------------------------------------------------------
    
    /**
     * Provides Up and Down arrow key functionality when the Line Style dialog
     * has the focus.
     */
    private class NavigationAction extends AbstractAction
    {
        private boolean direction;
        
        /**
         * Create a navigation action.
         * @param  direction  the direction to navigate
         */
        NavigationAction(boolean direction)
        {
            this.direction = direction;
        }
        
        /**
         * Returns the index of where <code>button</code> resides in the line
         * style buttons array.
         * 
         * @param button  the button to get the index of
         * @return  <code>int</code>
         */
        private int indexOf(JButton button)
        {
            for (int i = 0; i < styles.length; i++)
            {
                // Matching uses equals on the array elements; an unknown button maps to index 0.
                if (styles[i].equals(button))
                    return i;
            }
            
            return 0;
        }
        
        /** implements the action - moves up or down a line style element */
        public void actionPerformed(ActionEvent e)
        {
            int       index = indexOf(getSelectedButton());
            
            // true moves down the list and false moves up; both wrap around the ends. For example,
            // Down on index 15 goes to 0 and Up on 0 goes to 15.
            if (direction)
            {
                if (index == styles.length - 1)
                    index = 0;
                else index++;
            }
            else 
            {
                if (index == 0)
                    index = styles.length - 1;
                else index--;
            }

            // Only the marking changes here; the style is applied only when Enter fires the Apply
            // action.
            setLineStyle((LineStyle)styles[index].getClientProperty(
                    "LineStyle"));
        }
    	
    }
    
    /**
     * Tries to set the current LineStyle based on what is in the current
     * selection model.
     */
    private class FocusLineStyleRunnable implements Runnable
    {
        public void run()
        {
            List<Thingy>               selection = 
                    editor.getSelectionModel().getThingies();

            // The first selected thingy decides the style; an empty selection keeps the current
            // marking.
            if (!selection.isEmpty())
                setLineStyle(selection.get(0).getLineStyle());
        }
    }

    /**
     * Returns handle to the {@link LineStyle#NONE} button.
     * 
     * @return <code>JButton</code>
     */
    protected JButton getNoLineStyleButton()
    {
        return styles[0];
    }

    @Override
    public void installDefaultActions()
    {
        super.installDefaultActions();
        
        JComponent contentPane = (JComponent)getContentPane();
        contentPane.getActionMap().put("Up", new NavigationAction(false));
        contentPane.getActionMap().put("Down", new NavigationAction(true));
        contentPane.getActionMap().put("Apply", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A synthetic event whose source is the marked button, so the listener can read
                // that button's LineStyle.
                lineStyleAction.actionPerformed(new ActionEvent(
                        getSelectedButton(), 0, ""));
            }
        });

        // WHEN_IN_FOCUSED_WINDOW makes the arrow keys and Enter work whichever button has the
        // focus.
        contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "Up");
        contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "Down");
        contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Apply");
    }
    
    /**
     * Returns true if the line style dialog is currently shown (remains in 
     * this state for 250ms after the dialog is hidden).
     * 
     * @return <code>boolean</code>
     */
    public boolean isDialogShown()
    {
        return dialogShown;
    }
    
    @Override
    public void setVisible(boolean b)
    {
        super.setVisible(b);
        
        // Only showing sets the flag; hiding leaves clearing to hideTimer.
        if (b)
            dialogShown = true;
    }
}
