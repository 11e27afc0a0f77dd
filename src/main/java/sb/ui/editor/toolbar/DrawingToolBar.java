/*
 * Builds a floating drawing toolbar with line, rectangle and oval toggles taken from the editor's
 * insert actions, shown only when object creation is permitted. It adds line-colour and
 * fill-colour buttons, each paired with an arrow button that opens a colour dialog, plus a
 * line-style toggle. Getters expose every button to other code. A selected-toggle slot is held on
 * the toolbar, and reset() clears it together with the toggles' selection.
 */
package sb.ui.editor.toolbar;

import ijg.swing.floatingtoolbar.FloatingToolbar;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import sb.biz.Permissions;
import sb.ui.action.ChangeColorListener;
import sb.ui.action.ColorDialogListener;
import sb.ui.action.LineStyleDlgListener;
import sb.ui.editor.Editor;
import sb.util.Platform;
import sb.util.bundle.LocaleBundle;
import sb.widget.ColorStripeIcon;
import sb.widget.WidgetManager;

/**
 * Drawing toolbar
 *
 */
public class DrawingToolBar extends FloatingToolbar {

    /**
     * The three shape toggles are created in the constructor even when they are not added, so
     * their getters return non-null buttons after construction.
     */
    private JToggleButton btnLine;
    private JToggleButton btnRectangle;
    private JToggleButton btnOval;
    /**
     * Field initializers run before the constructor body, so these buttons already exist when the
     * constructor wires their listeners.
     */
    private JButton btnLineColor = WidgetManager.getToolbarButton("tbr.btn.LineColor");
    private JButton btnMoreLineColor;
    private JButton btnColoring = WidgetManager.getToolbarButton("tbr.btn.Coloring");
    private JButton btnMoreColoring;

    private JToggleButton btnLineStyle = WidgetManager.getToolbarToggleButton("tbr.btn.LineStyle");

    /**
     * The toolbar never sets this itself; it changes only through setSelectedButton or reset.
     */
    private JToggleButton SelectedButton;

    /**
     * Default constructor
     *
     * @param editor parent editor
     */
    public DrawingToolBar(Editor editor) {
        super("Drawing");
        WidgetManager.localize(this);
        setRollover(true);
        setFloatable(true);
        setFocusable(false);
        setVisible(true);

        // A named leading separator is added only off Mac.
        if (!Platform.isMac()) {
            JToolBar.Separator s = new JToolBar.Separator();
            s.setName("drawing_sep1");
            add(s);
        }

        btnLine = WidgetManager.getToolbarToggleButton(editor.getActionManager().getInsertLine());
        btnRectangle = WidgetManager.getToolbarToggleButton(editor.getActionManager().getInsertRect());
        btnOval = WidgetManager.getToolbarToggleButton(editor.getActionManager().getInsertOval());

        // Without permission the shape toggles stay unattached but remain reachable through the
        // getters.
        if (Permissions.isObjectCreationAllowed()) {
            add(btnLine);
            add(btnRectangle);
            add(btnOval);
        }

        btnLineColor.setName("btnLineColor");
        btnLineColor.addActionListener(new ChangeColorListener(editor, btnLineColor));
        // The cast requires the icon produced for this button to be an ImageIcon, or construction
        // fails with a ClassCastException.
        btnLineColor.setIcon(new ColorStripeIcon(null, (ImageIcon) btnLineColor.getIcon()));
        add(btnLineColor);

        // The arrow button is derived from its main button, and its dialog listener receives the
        // same name string plus the main button.
        btnMoreLineColor = WidgetManager.getToolbarMoreButton(btnLineColor);
        btnMoreLineColor.setName("MORELINE-COLOR");
        btnMoreLineColor.addActionListener(new ColorDialogListener(editor, "MORELINE-COLOR", btnLineColor));
        add(btnMoreLineColor);
        // The "Arrow" client property links the main button to its arrow so code holding the main
        // button can look the arrow up.
        btnLineColor.putClientProperty("Arrow", btnMoreLineColor);

        btnColoring.setName("btnColoring");
        btnColoring.addActionListener(new ChangeColorListener(editor, btnColoring));
        btnColoring.setIcon(new ColorStripeIcon(null, (ImageIcon) btnColoring.getIcon()));
        add(btnColoring);

        btnMoreColoring = WidgetManager.getToolbarMoreButton(btnColoring);
        btnMoreColoring.setName("FILL-COLOR");
        btnMoreColoring.addActionListener(new ColorDialogListener(editor, "FILL-COLOR", btnColoring));
        add(btnMoreColoring);
        btnColoring.putClientProperty("Arrow", btnMoreColoring);

        btnLineStyle.addActionListener(new LineStyleDlgListener(editor, btnLineStyle));
        add(btnLineStyle);

        // Tooltip texts come from LocaleBundle after the buttons are built; the method is public
        // so the texts can be reloaded.
        addTooltips();
    }

    /**
     * Localizes toolbar tooltips
     */
    public void addTooltips() {
        btnLineColor.setToolTipText(LocaleBundle.loadText("tooltip.LineColor"));
        btnColoring.setToolTipText(LocaleBundle.loadText("tooltip.Coloring"));
        btnLineStyle.setToolTipText(LocaleBundle.loadText("tooltip.LineStyle"));
    }

    /**
     * @return the OvalButton
     */
    public JToggleButton getOvalButton() {
        return btnOval;
    }

    /**
     * @return the RectangleButton
     */
    public JToggleButton getRectangleButton() {
        return btnRectangle;
    }

    /**
     * @return the LineButton
     */
    public JToggleButton getLineButton() {
        return btnLine;
    }

    /**
     * @return the LineStyleButton
     */
    public JToggleButton getLineStyleButton() {
        return btnLineStyle;
    }

   
    /**
     * @return the LineColorButton
     */
    public JButton getLineColorButton() {
        return btnLineColor;
    }
    public JButton getMoreLineColorButton() {
        return btnMoreLineColor;
    }
    public JButton getMoreColoringButton() {
        return btnMoreColoring;
    }
    /**
     * @return the ColoringButton
     */    
    public JButton getColoringButton() {
        return btnColoring;
    }

    public void setSelectedButton(JToggleButton button) {
        SelectedButton = button;
    }

    public JToggleButton getSelectedButton() {
        return SelectedButton;
    }
  

    /**
     * Only the four toggles are deselected; the colour buttons are plain JButtons with no selected
     * state, and the selection slot is cleared last.
     */
    public void reset() {
        getLineButton().setSelected(false);
        getLineStyleButton().setSelected(false);
        getOvalButton().setSelected(false);
        getRectangleButton().setSelected(false);
        setSelectedButton(null);
    }
}
