package sb.ui.create;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import sb.dao.DaoManager;
import sb.model.Binding;
import sb.model.Layout;
import sb.model.LayoutType;
import sb.model.Units;
import sb.widget.WidgetManager;

/**
 * A group of controls dealing with standard book sizes.
 *
 */
public class BookSizeControl extends JPanel
{

    /**
     * These literals are matched against layout labels from the DAO. Some are exact matches and
     * some are substring matches, so a change in the stored labels changes filtering, defaults and
     * display names.
     */
    private static final String CALENDAR      = "Calendar";
    private static final String LETTER        = "Letter";
    private static final String BOOKLET       = "Booklet";
    private static final String PHOTO         = "Photo";
    private static final String TRIM_BOOKLET  = "Trim Booklet";
    private static final String TRIM_LETTER   = "Trim Letter";
    private static final String PHOTO_BOOK    = "Photo Book";
    private static final String PAMPHLET      = "Pamphlet";
    private static final String A5            = "A5";
    private static final String A6            = "A6";
    private static final String POSTER        = "Poster";

    /**
     * Stateless and shared by all instances, because it only compares labels.
     */
    private static final LayoutSorter LAYOUT_SORTER = new LayoutSorter();

    private JComboBox cbxSizes = WidgetManager.getComboBox();
    private JRadioButton rdbEnglishSizes = WidgetManager.getRadioButton("sb.ui.create.NewBookPanelStandard.rdbEnglishSizes");
    private JRadioButton rdbMetricSizes = WidgetManager.getRadioButton("sb.ui.create.NewBookPanelStandard.rdbMetricSizes");

    /** The listener that listens for the size type changing event. */
    private ActionListener typeListener;

    /**
     * Initializes new instance of this class and populates it with 
     * appropriate controls.
     *
     * @param       standard type of book (standard or custom) this control
     *                       deals with.
     */
    public BookSizeControl(final boolean standard)
    {
        this.setLayout(new GridBagLayout());
        add(rdbEnglishSizes, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                                    GridBagConstraints.WEST,
                                                    GridBagConstraints.HORIZONTAL,
                                                    new Insets(5, 5, 5, 0),
                                                    0, 0));
        add(rdbMetricSizes, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                                                   GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL,
                                                   new Insets(5, 5, 5, 0),
                                                   0, 0));
        // The combo box spans both radio rows in column 1, so it sits beside the unit choice.
        add(cbxSizes, new GridBagConstraints(1, 0, 1, 2, 1.0, 0.0,
                                             GridBagConstraints.WEST,
                                             GridBagConstraints.HORIZONTAL,
                                             new Insets(5, 5, 5, 5),
                                             0, 0));
        ButtonGroup group = new ButtonGroup();
        group.add(rdbEnglishSizes);
        group.add(rdbMetricSizes);
        // English is selected up front to match the fillSizes(false, ...) call below, so the radio
        // buttons and the list agree from the start.
        rdbEnglishSizes.setSelected(true);
        cbxSizes.setRenderer(new LayoutRenderer());
        // Reloads the list whenever the unit radio changes, keeping the same standard/custom mode
        // the control was built with.
        typeListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                fillSizes(isMetric(), standard);
            }
        };
        rdbEnglishSizes.addActionListener(typeListener);
        rdbMetricSizes.addActionListener(typeListener);
        fillSizes(false, standard);
    }

    /**
     * Fills the combo box depending on whether the metric or English 
     * units are selected.
     *
     * @param       metric desired metric size system.
     * @param       standard indicates whether we are changing sizes for
     *                       standard book or a custom one.
     */
    public void fillSizes(final boolean metric,
                          final boolean standard)
    {
        // Combo listeners are detached while the items are rebuilt. Otherwise removeAllItems,
        // addItem and setSelectedItem would send one selection event per change to outside
        // listeners. The same listeners are attached again at the end, in their original order.
        ActionListener[] sizeList = cbxSizes.getActionListeners();
        for(ActionListener listener : sizeList)
        {
            cbxSizes.removeActionListener(listener);
        }
        cbxSizes.removeAllItems();
        // The radio listener is detached too, because setMetric below selects a button and could
        // otherwise call fillSizes again.
        rdbEnglishSizes.removeActionListener(typeListener);
        rdbMetricSizes.removeActionListener(typeListener);
        final LayoutType type;
        if (standard)
        {
            type = LayoutType.STANDARD;
        }
        else
        {
            type = LayoutType.CUSTOM;
        }
        Layout defaultLayout = null;
        // The commit in finally runs even if the DAO call or the sort throws, so the transaction
        // opened here is always closed.
        boolean started = DaoManager.startTransaction();
        try
        {
            List<Layout> layouts = DaoManager.getLayoutDao().getStandard(metric, type);
            // Sorts the returned list in place before filling, so the combo order is the labels'
            // case-insensitive alphabetical order.
            Collections.sort(layouts, LAYOUT_SORTER);
            for (Layout layout : layouts)
            {
                // Labels containing Pamphlet or A6 are neither listed nor chosen as the default.
                if(!layout.getBookSizeLabel().contains(PAMPHLET) && !layout.getBookSizeLabel().contains(A6))
                {
                    // Custom mode lists only PERFECT-bound layouts, and the exact Calendar label
                    // is never listed. The default search below still runs for layouts that were
                    // not added.
                    if(standard || layout.getBinding() == Binding.PERFECT)
                    {
                        if (layout.getBookSizeLabel().equals(CALENDAR))
                        {
                            continue;
                        }
                        cbxSizes.addItem(layout);
                    }
                    // If several labels match, the last one in sorted order becomes the default.
                    // That default might not be in the combo, and then setSelectedItem has no
                    // effect.
                    if (metric)
                    {
                        if (layout.getBookSizeLabel().contains(A5))
                        {
                            defaultLayout = layout;
                        }
                    }
                    else
                    {
                        if (layout.getBookSizeLabel().contains(BOOKLET))
                        {
                            defaultLayout = layout;
                        }
                    }
                }
            }
            
        }
        finally
        {
            DaoManager.commitTransaction(started);
        }
        // Keeps the radio buttons in step with the unit system that was just loaded, including
        // calls made from outside.
        setMetric(metric);
        if (defaultLayout != null)
        {
            cbxSizes.setSelectedItem(defaultLayout);
        }
        rdbEnglishSizes.addActionListener(typeListener);
        rdbMetricSizes.addActionListener(typeListener);
        for(ActionListener listener : sizeList)
        {
            cbxSizes.addActionListener(listener);
        }
    }

    /**
     * Sets the book layout, appropriate changes in this control are done.
     *
     * @param layout the layout to use.
     */
    public void setBookLayout(final Layout layout)
    {
        cbxSizes.setSelectedItem(layout);
    }

    /**
     * @return instance of Layout if one is selected or null otherwise.
     */
    public Layout getBookLayout()
    {
        return (Layout) cbxSizes.getSelectedItem();
    }

    /**
     * Assigns new listener that listens for change in the selection of
     * layouts in the combo box.
     *
     * @param listener the listener to add.
     */
    public void setLayoutListener(final ActionListener listener)
    {
        cbxSizes.addActionListener(listener);
    }

    /**
     * Assigns new listener that listens for change in the selection of
     * English/metric (also known as size type) radio buttons.
     *
     * @param listener the listener to add.
     */
    public void setTypeListener(final ActionListener listener)
    {
        rdbEnglishSizes.addActionListener(listener);
        rdbMetricSizes.addActionListener(listener);
    }

    /**
     * @return <code>true</code> if the metric size is selected, <code>false</code>
     *         otherwise.
     */
    public boolean isMetric()
    {
        return rdbMetricSizes.isSelected();
    }

    /**
     * Sets the size type, appropriate changes in this control are done.
     *
     * @param metric <code>true</code> if metric size is needed to be set,
     *               <code>false</code> if inch size is needed.
     */
    public void setMetric(final boolean metric)
    {
        if(metric)
        {
            rdbMetricSizes.setSelected(true);
        }
        else
        {
            rdbEnglishSizes.setSelected(true);
        }
    }

    /** 
     * Enables or disables this control and all of its child controls.
     *
     * @param enable if <code>true</code>, then this component is enabled.
     */
    public void setEnabled(final boolean enable)
    {
        super.setEnabled(enable);
        rdbEnglishSizes.setEnabled(enable);
        rdbMetricSizes.setEnabled(enable);
        cbxSizes.setEnabled(enable);
    }

    /**
     * Renderer class for the layouts combobox. It "converts" layout
     * names to more convenient form, for example, it changes "Letter" 
     * to "Trim Letter", etc. It also adds size information to the current
     * layout's label.
     *
     */
    private static class LayoutRenderer extends DefaultListCellRenderer
    {
        /** Map of layouts to theirs text representation. */
        protected Map<Layout, String> sizes = new HashMap<Layout, String>();

        /**
         * Initializes a new instance of this class and populates sizes
         * map with data.
         */
        private LayoutRenderer()
        {
            boolean started = DaoManager.startTransaction();
            try
            {
                StringBuilder builder = new StringBuilder();
                for (Layout layout : DaoManager.getLayoutDao().findAll())
                {
                    // One builder is reused for every layout and is cleared before each entry.
                    builder.delete(0, builder.length());
                    convertName(builder, layout);
                    builder.append(' ');
                    builder.append('(');
                    builder.append(Units.getSizeRepresentation(layout.isMetric(),
                                                               layout.getWidth(),
                                                               layout.getHeight()));
                    builder.append(')');
                    // A HashMap lookup relies on Layout equality and hashing, so the combo items
                    // must be equal to the instances loaded here.
                    sizes.put(layout, builder.toString());
                }
            }
            finally
            {
                DaoManager.commitTransaction(started);
            }
        }

        /**
         * Converts the label of the layout to look more readable to user.
         *
         * @param builder instance of StringBuilder which will hold the result.
         * @param layout the layout to process.
         */
        private static void convertName(final StringBuilder builder,
                                        final Layout layout)
        {
            final String label = layout.getBookSizeLabel();
            // Only CUSTOM layouts get the Trim prefix. Photo is renamed for every type, and other
            // labels pass through unchanged.
            if(layout.getType().equals(LayoutType.CUSTOM) && label.equals(LETTER))
            {
                builder.append(TRIM_LETTER);
            }
            else if(layout.getType().equals(LayoutType.CUSTOM) &&label.equals(BOOKLET))
            {
                builder.append(TRIM_BOOKLET);
            }
            else if(label.equals(PHOTO))
            {
                builder.append(PHOTO_BOOK);
            }
            else
            {
                builder.append(label);
            }
        }

        /**
         * Returns a component to be used to draw list items.
         *
         * @param list list's component
         * @param value the value to render
         * @param index the cell's index
         * @param isSelected is the specified object is selected
         * @param cellHasFocus the cell has a focus
         * @return the "rubber stamp" component to use to draw the renderer.
         */ 
        public Component getListCellRendererComponent(final JList list,
                                                      final Object value,
                                                      final int index,
                                                      final boolean isSelected,
                                                      final boolean cellHasFocus)
        {
            final Component res = super.getListCellRendererComponent(list, 
                                                                     value,
                                                                     index,
                                                                     isSelected,
                                                                     cellHasFocus);
            // Non-Layout values, such as null when nothing is selected, keep the default
            // rendering.
            if(value instanceof Layout)
            {
                setText(sizes.get(value));
            }
            return res;
        }
    }

    /**
     * Comparator object used to organize list of layouts.
     *
     */
    private static class LayoutSorter implements Comparator<Layout>, Serializable
    {
        /** Sorts the passed layouts alphabetically by their label. */
        public int compare(final Layout layout1, 
                           final Layout layout2)
        {
            // A null label throws here. Labels that differ only in case compare as equal.
            final String label1 = layout1.getBookSizeLabel();
            final String label2 = layout2.getBookSizeLabel();
            return label1.compareToIgnoreCase(label2);
        }
    }
}
