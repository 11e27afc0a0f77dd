/*
 * Lets the user pick one book access level on a seven-stop slider and shows a localized
 * description of the chosen level. Slider positions are the ACCESS_ constants, from 0 for full
 * owner access down to 6 for none. levelMap translates a position into a Level and, by scanning, a
 * Level back into a position. levelDescriptions maps that Level to the text shown below the
 * slider. The constructor fills both maps before init lays out the panel and attaches a listener
 * that keeps the description in step with the slider.
 */
package sb.ui.metadata;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sb.model.Level;
import sb.util.bundle.LocaleBundle;
import sb.widget.WidgetManager;

public class AccessLevelPanel extends JPanel{
    /**
     * These are slider positions, and a lower value grants more access. So setMaximumAccess moves
     * the slider's minimum and setMinimumAccess moves its maximum.
     */
    public static final int ACCESS_FULL = 0;
    public static final int ACCESS_LICENSE = 1;
    public static final int ACCESS_EDIT = 2;
    public static final int ACCESS_PRINT = 3;
    public static final int ACCESS_READ = 4;
    public static final int ACCESS_PREVIEW = 5;
    public static final int ACCESS_NONE = 6;

    /**
     * When full access is hidden there is no entry for ACCESS_FULL, so position 0 maps to null.
     */
    private final Map<Integer, Level> levelMap = new HashMap<Integer, Level>();
    private JSlider slider;
    protected JLabel lblGeneralDescription = WidgetManager.getTextLabel("sb.ui.metadata.LockLevelPanel.lblGeneral");
    protected JLabel lblLevelDescription = WidgetManager.getTextLabel();
    protected Map<Level, String> levelDescriptions = new HashMap<Level, String>();
    /**
     * Read again by setMaximumAccess and createLevelPanel, so the constructor must assign it
     * before init runs.
     */
    protected boolean isShowFull = true;

    public AccessLevelPanel() {
        this(true);
    }

    /**
     * With showFull false the slider runs from 1 to 6 and BOOK_OWNER is left out of levelMap. The
     * maps are filled before init because its layout and listener read them. Both init steps are
     * overridable and run from the constructor, so an override sees subclass fields not yet
     * initialised.
     */
    public AccessLevelPanel(boolean showFull) {
        super(new GridBagLayout());
        this.isShowFull = showFull;
        if (showFull) {
            levelMap.put(ACCESS_FULL, Level.BOOK_OWNER);
            slider = new JSlider(0,6, 0);
        } else {
            slider = new JSlider(1,6, 1);
        }
        levelMap.put(ACCESS_LICENSE, Level.BOOK_LICENSE);
        levelMap.put(ACCESS_EDIT, Level.BOOK_EDIT);
        levelMap.put(ACCESS_PRINT, Level.BOOK_PRINT);
        levelMap.put(ACCESS_READ, Level.BOOK_READ);
        levelMap.put(ACCESS_PREVIEW, Level.BOOK_PREVIEW);
        levelMap.put(ACCESS_NONE, Level.BOOK_NONE);
        initLevelDescriptions();
        init();
    }

    protected void initLevelDescriptions(){
        levelDescriptions.put(Level.BOOK_OWNER, LocaleBundle.getText("sb.ui.metadata.LockLevelPanel.lblOwner"));
        levelDescriptions.put(Level.BOOK_LICENSE, LocaleBundle.getText("sb.ui.metadata.LockLevelPanel.lblLicense"));
        levelDescriptions.put(Level.BOOK_EDIT, LocaleBundle.getText("sb.ui.metadata.LockLevelPanel.lblEdit"));
        levelDescriptions.put(Level.BOOK_PRINT, LocaleBundle.getText("sb.ui.metadata.LockLevelPanel.lblPrint"));
        levelDescriptions.put(Level.BOOK_READ, LocaleBundle.getText("sb.ui.metadata.LockLevelPanel.lblRead"));
        levelDescriptions.put(Level.BOOK_PREVIEW, LocaleBundle.getText("sb.ui.metadata.LockLevelPanel.lblPreview"));
        levelDescriptions.put(Level.BOOK_NONE, LocaleBundle.getText("sb.ui.metadata.LockLevelPanel.lblNone"));
    }

    protected void init(){
        lblGeneralDescription.setPreferredSize(new Dimension(450,50));
        lblGeneralDescription.setMinimumSize(new Dimension(450,50));
        lblLevelDescription.setPreferredSize(new Dimension(450,450));
        lblLevelDescription.setMinimumSize(new Dimension(450,450));
        lblLevelDescription.setVerticalAlignment(SwingConstants.TOP);
        // The slider already holds its start value when this is added. Nothing in the constructor
        // therefore sets the description for that position; setLevel does.
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                lblLevelDescription.setText(levelDescriptions.get(getLevel()));
            }
        });
        // Rows 1 to 3 hold the general text, the slider and the description. Only the description
        // has vertical weight and fill BOTH, so it takes the spare height.
        add(lblGeneralDescription, new GridBagConstraints(0,1, 1,1, 1,0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5,5,5,5), 0,0));
        add(createLevelPanel(), new GridBagConstraints(0,2, 1,1, 1,0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(5,5,5,5), 0,0));
        add(lblLevelDescription, new GridBagConstraints(0,3, 1,1, 1,1, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0,0));
    }

    /**
     * Example: BOOK_EDIT gives position 2, so FULL and LICENSE can no longer be reached. Null
     * restores the lowest position this panel offers, 0 or 1 depending on isShowFull.
     */
    public void setMaximumAccess(Level maxLevel){
        if (isShowFull){
            slider.setMinimum(maxLevel == null ? 0 : levelToValue(maxLevel));
        }
        else {
            slider.setMinimum(maxLevel == null ? 1 : levelToValue(maxLevel));
        }
    }

    /**
     * Sets the least access allowed; null restores 6 (ACCESS_NONE). Example: BOOK_READ gives 4,
     * which cuts off PREVIEW and NONE.
     */
    public void setMinimumAccess(Level maxLevel){
        slider.setMaximum(maxLevel == null ? 6 : levelToValue(maxLevel));
    }

    private Level valueToLevel(int value) {
        return levelMap.get(value);
    }

    /**
     * JSlider fires change events only when its value actually changes. The description is
     * therefore set here directly, so it is also refreshed when the level equals the current
     * position.
     */
    public void setLevel(Level level) {
        getSlider().setValue(levelToValue(level));
        lblLevelDescription.setText(levelDescriptions.get(getLevel()));
    }

    /**
     * Linear scan over the map entries. Returns -1 when the level has no entry, as BOOK_OWNER does
     * when full access is hidden.
     */
    private int levelToValue(final Level level) {
        for (Map.Entry<Integer, Level> entry : levelMap.entrySet()){
            if (entry.getValue().equals(level)){ return entry.getKey();}
        }
        return -1;
    }

    public void setEditable(boolean enable){
        getSlider().setEnabled(enable);
    }

    /**
     * Label keys match the positions in levelMap, and the FULL label is added only when position 0
     * exists. Snapping with a major tick spacing of 1 makes drags settle on whole positions.
     */
    protected JPanel createLevelPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new TitledBorder(""));
        Dictionary<Integer, JLabel> labels = new Hashtable<Integer, JLabel>();
        if (isShowFull) {
            labels.put(AccessLevelPanel.ACCESS_FULL, WidgetManager.getTextLabel("sb.dialog.KeyCreationDialog.levelFull"));
        }
        labels.put(AccessLevelPanel.ACCESS_LICENSE, WidgetManager.getTextLabel("sb.dialog.KeyCreationDialog.levelLicense"));
        labels.put(AccessLevelPanel.ACCESS_EDIT, WidgetManager.getTextLabel("sb.dialog.KeyCreationDialog.levelEdit"));
        labels.put(AccessLevelPanel.ACCESS_PRINT, WidgetManager.getTextLabel("sb.dialog.KeyCreationDialog.levelPrint"));
        labels.put(AccessLevelPanel.ACCESS_READ, WidgetManager.getTextLabel("sb.dialog.KeyCreationDialog.levelRead"));
        labels.put(AccessLevelPanel.ACCESS_PREVIEW, WidgetManager.getTextLabel("sb.dialog.KeyCreationDialog.levelPreview"));
        labels.put(AccessLevelPanel.ACCESS_NONE, WidgetManager.getTextLabel("sb.dialog.KeyCreationDialog.levelNone"));
        getSlider().setLabelTable(labels);
        panel.add(getSlider());
        getSlider().setPaintLabels(true);
        getSlider().setPaintTrack(true);
        getSlider().setPaintTicks(true);
        getSlider().setSnapToTicks(true);
        getSlider().setMajorTickSpacing(1);
        panel.setPreferredSize(new Dimension(450, 50));
        return panel;
    }

    public Level getLevel() {
        return valueToLevel(getSlider().getValue());
    }

    public JSlider getSlider() {
        return slider;
    }

    /**
     * Container.add re-parents a component that is already in this panel. So lblGeneralDescription
     * leaves row 1 and reappears at row 12, below a remark label placed at row 11.
     */
    public void moveGeneralDescriptionDown(){
        add(WidgetManager.getTextLabel("sb.dialog.KeyCreationDialog.Remark"), new GridBagConstraints(0, 11, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
        add(lblGeneralDescription, new GridBagConstraints(0, 12, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 10, 10), 0, 0));
    }
}
