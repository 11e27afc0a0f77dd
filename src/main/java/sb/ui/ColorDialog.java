package sb.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import sb.ui.action.ColorButtonAction;
import sb.ui.action.MoreFillColorsListener;
import sb.ui.action.RaiseButtonListener;
import sb.ui.editor.Editor;
import sb.widget.ColorButtonIcon;
import sb.widget.SDialog;
import sb.widget.Separator;
import sb.widget.WidgetManager;

/**
 * Dialog to display color button for the given objects.
 *
 */
public class ColorDialog extends SDialog {
  /**
   * Each color button is a square of this size in pixels; its icon is iconDim, leaving 2 pixels of
   * border on each side for the raised border shown on hover.
   */
  private static final int buttonDim = 18;
  private static final int iconDim = 14;

  /**
   * Used both as the button array length and as the loop bound when reading defaultColorList, so
   * it must not exceed that list's 40 entries or icon setup throws ArrayIndexOutOfBoundsException.
   */
  protected static final int DEFAULT_BUTTON_COUNT = 40;
  protected Editor editor;

  // Buttons used in the color chooser dialog.
  protected JButton[] colorButtons;
  protected JButton btnNone;
  protected JButton btnMore;
  private ColorButtonAction colorBtnAction;
  
  private ActionListener noneListener;
  private MoreFillColorsListener moreListener;
  

  // The currently selected Color.
  private Color selectedColor;

  // Indicates whether the dialog is showing or not.
  protected boolean isActive;

  // The list of colors for the dialog.
  protected final Color[] defaultColorList = {
      Color.black,
      new Color(149, 53, 0),
      new Color(48, 50, 2),
      new Color(2, 54, 3),
      new Color(0, 52, 96),
      new Color(0, 1, 122),
      new Color(50, 52, 156),
      new Color(48, 45, 42),
      new Color(125, 1, 0),
      new Color(253, 102, 1),
      new Color(128, 128, 0),
      new Color(4, 123, 0),
      new Color(0, 131, 132),
      new Color(0, 2, 251),
      new Color(103, 102, 152),
      new Color(128, 128, 125),
      new Color(252, 1, 3),

      new Color(246, 156, 3),
      new Color(157, 203, 0),
      new Color(45, 154, 102),
      new Color(54, 202, 202),
      new Color(43, 105, 253),
      new Color(121, 5, 118),
      new Color(148, 154, 148),
      new Color(247, 2, 252),
      new Color(254, 206, 2),
      new Color(253, 255, 5),
      new Color(3, 254, 5),
      new Color(9, 255, 252),
      new Color(0, 201, 251),
      new Color(159, 49, 105),
      new Color(193, 193, 195),
      new Color(253, 14, 199),
      new Color(255, 202, 149),

      new Color(255, 252, 155),
      new Color(204, 255, 204),
      new Color(198, 254, 255),
      new Color(150, 202, 255),
      new Color(207, 156, 252),
      Color.white
  };

  /**
   * The dialog is modeless (last super argument false), so callers keep running after showing it
   * and learn of a pick through the configured listeners.
   */
  public ColorDialog(Editor editor) {
    super(editor, "sb.ui.SwatchColorChooser.Title", false);

    this.editor = editor;

    init();
  }

  public ColorDialog(Editor editor, Dialog owner) {
    super(owner, "sb.ui.SwatchColorChooser.Title", false);

    this.editor = editor;

    init();
  }

  /**
   * Clears the selected color and hides the borders of the color buttons.
   * 
   */
  public void reset() {
    // Clearing the selection and all hover borders on each show keeps a previous pick or a border
    // left raised by a missed mouseExited from carrying over.
    setSelectedColor(null);
    for (JButton button : colorButtons) {
      button.setBorderPainted(false);
    }
  }

  /**
   * Initializes components.
   */
  protected void init() {
    // colorBtnAction and moreListener must exist before the buttons are built, because the buttons
    // take them directly and configureColorButtons later only swaps their delegate.
    colorBtnAction = new ColorButtonAction(this);
    moreListener = new MoreFillColorsListener(editor, this);
    WidgetManager.localize(this);
    setName("SWATCH");
    setUndecorated(true);

    // Panel
    JPanel pnlBase = WidgetManager.getPanel();

    // Buttons
    colorButtons = new JButton[DEFAULT_BUTTON_COUNT];
    btnNone = WidgetManager.getTextButton(null);
    Separator btnHorizontalBar = WidgetManager.getSeparator(SwingConstants.HORIZONTAL);
    btnMore = WidgetManager.getTextButton(null);

    // Set the layout and border of the panel.
    pnlBase.setLayout(new GridBagLayout());
    pnlBase.setBorder(BorderFactory.createRaisedBevelBorder());
    GridBagConstraints logDGBC = new GridBagConstraints();

    Dimension dimm = new Dimension(buttonDim, buttonDim);
    //Add mouse listeners to all of the buttons in the dialog.
    MouseListener raiseAction = new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent me) {
        ((AbstractButton) me.getSource()).setBorderPainted(true);
      }

      @Override
      public void mouseExited(MouseEvent me) {
        ((AbstractButton) me.getSource()).setBorderPainted(false);
      }
    };

    // Initialize the color buttons.
    for (int i = 0; i < colorButtons.length; i++) {
      // All color buttons share one ColorButtonAction, which receives this dialog and so can
      // record the pick through setSelectedColor.
      colorButtons[i] = WidgetManager.getButton(colorBtnAction);
      colorButtons[i].setMaximumSize(dimm);
      colorButtons[i].setMinimumSize(dimm);
      colorButtons[i].setPreferredSize(dimm);
      colorButtons[i].addMouseListener(raiseAction);
      colorButtons[i].setBorderPainted(false);
      colorButtons[i].setName("btnColor" + i);
      colorButtons[i].setFocusPainted(false);
    }
    // Initialize default colors of buttons
    for (int i = 0; i < DEFAULT_BUTTON_COUNT; i++)
      colorButtons[i].setIcon(new ColorButtonIcon(iconDim, iconDim, defaultColorList[i]));

    // Add a mouse listener to the None button.
    btnNone.addMouseListener(raiseAction);
    btnNone.setFocusPainted(false);

    // Disable the horizontal separator
    btnHorizontalBar.setEnabled(false);

    // Add a mouse listener to the More button.
    RaiseButtonListener buttonRaiser = new RaiseButtonListener("");
    btnMore.setBorderPainted(false);
    btnMore.setFocusPainted(false);
    btnMore.addMouseListener(buttonRaiser);
    btnMore.addActionListener(moreListener);

    // Set the widths and heights for the horizontal bar (between buttons).
    Dimension dim = new Dimension(35, 3);
    btnHorizontalBar.setMaximumSize(dim);
    btnHorizontalBar.setMinimumSize(dim);
    btnHorizontalBar.setPreferredSize(dim);

    getContentPane().add(pnlBase);

    // Add the GUI components to the panel.
    logDGBC.anchor = GridBagConstraints.CENTER;
    Insets inset3 = new Insets(0, 0, 0, 0);

    JPanel pnlColorBtns = WidgetManager.getPanel();
    pnlColorBtns.setLayout(new GridBagLayout());

    //Place the pnlColorBtns to pnlBase (1,2,1,1)
    setConstraints(pnlColorBtns, pnlBase, logDGBC, 1, 2, 1, 1, 1, 1, 2, new Insets(0, 0, 0, 0), 0,
        0);

    // Lay out the color buttons in rows of 8.
    int gridX = 0;
    int gridY = 0;
    for (int i = 0; i < DEFAULT_BUTTON_COUNT; i++) {
      // With 40 buttons and 8 per row, gridX runs 0..7 and gridY 0..4, giving a 5-row grid; weight
      // 0 with fill "none" keeps each button at its fixed square size.
      setConstraints(colorButtons[i], pnlColorBtns, logDGBC, gridX, gridY, 1, 1, 0, 0, 3, inset3, 0, 0);
      gridX++;
      if (gridX == 8) {
        gridX = 0;
        gridY++;
      }
    } // end loop

    // None button, separator and More button are stacked in the same column
    setConstraints(btnNone, pnlBase, logDGBC, 1, 1, 1, 1, 0.0, 0.0, 1, new Insets(2, 5, 2, 5), 0, 0);
    setConstraints(btnHorizontalBar, pnlBase, logDGBC, 1, 3, 1, 1, 1.0, 0.0, 1, new Insets(0, 5, 0, 5), 0,
        0);
    setConstraints(btnMore, pnlBase, logDGBC, 1, 4, 1, 1, 1.0, 0.0, 1, new Insets(3, 3, 3, 3), 0, 0);

    // Losing focus closes the popup like a menu. The mark that it is active is cleared only after
    // 250 ms, so that a click on the control that opened it, which takes focus away and arrives in
    // that window, can still see it as active rather than reopening it at once.
    addWindowFocusListener(new WindowAdapter() {
      @Override
      public void windowLostFocus(WindowEvent e) {
        // Hide the dialog at once, but keep it marked active for another 250 milliseconds.
        ActionListener lst = new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            ((Timer) e.getSource()).stop();
            isActive = false;
          }
        };
        Timer t = new Timer(250, lst);
        t.start();
        ColorDialog.super.setVisible(false);
      }
    });

    // Packing after all components are added sizes the undecorated dialog to its preferred layout.
    pack();
  }

  /**
   * Set the GridBagConstraints for the given component.
   * 
   * @param comp The component whose constraints are to be set.
   * @param con The container to which comp will be added.
   * @param gbc The Grid Bag Constraints for this component.
   * @param gx The grid x position for this component.
   * @param gy The grid y position for this component.
   * @param w The grid width in cells.
   * @param h The grid height in cells.
   * @param wx The weight in the x direction.
   * @param wy The weight in the y direction.
   * @param fill The way to fill in empty space: 0 vertical, 1 horizontal, 2 both, otherwise none.
   * @param insets The insets.
   * @param padx The padding in x.
   * @param pady The padding in y.
   */
  protected static void setConstraints(JComponent comp, Container con, GridBagConstraints gbc, int gx, int gy, int w, int h,
      double wx, double wy, int fill, Insets insets, int padx, int pady) {
    gbc.gridx = gx;
    gbc.gridy = gy;
    gbc.gridwidth = w;
    gbc.gridheight = h;
    gbc.weightx = wx;
    gbc.weighty = wy;
    gbc.ipadx = padx;
    gbc.ipady = pady;
    switch (fill) {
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
    // The Insets object is stored by reference; the reset below assigns a new object rather than
    // changing this one, so the shared inset3 passed for every color button stays intact.
    gbc.insets = insets;

    con.add(comp, gbc);

    // Reset ipadx, ipady, insets to default
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.insets = new Insets(0, 0, 0, 0);
  }

  /**
   * @return Returns the None button.
   */
  public JButton getNoColorButton() {
    return btnNone;
  }

  /**
   * @return Returns the More button.
   */
  public JButton getMoreColorButton() {
    return btnMore;
  }

  /**
   * @return Returns the color buttons.
   */
  public JButton[] getColorButton() {
    return colorButtons;
  }
  
  /**
   * If the color dialog is active (opened) or abandon.
   */
  @Override
  public boolean isActive() {
    return isActive;
  }

  @Override
  public void setVisible(boolean b) {
    super.setVisible(b);
    // Showing the dialog also clears the previous selection through reset.
    isActive = b;
    if(b) reset();
  }

  public void configureNoneButton(String text, String name, ActionListener noneListener) {
    btnNone.setText(text);
    // Removes the listener from the previous call before adding the new one, so calling this again
    // never leaves two None handlers; the first call removes null, which does nothing.
    btnNone.removeActionListener(this.noneListener);
    this.noneListener = noneListener;
    btnNone.addActionListener(noneListener);
    btnNone.setName(name);
  }

  /**
   * One listener gets both swatch clicks and colors chosen through the More dialog.
   */
  public void configureColorButtons(ActionListener colorListener) {
    colorBtnAction.setDelegate(colorListener);
    moreListener.setDelegate(colorListener);
  }

  public void configureMoreButton(String text) {
    btnMore.setText(text);
  }

  public Color getSelectedColor() {
    return selectedColor;
  }

  public void setSelectedColor(Color selectedColor) {
    this.selectedColor = selectedColor;
  }
}
