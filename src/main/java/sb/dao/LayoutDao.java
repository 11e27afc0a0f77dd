/*
 * Declares layout lookups by metric flag, type, binding, size and size label.
 */
package sb.dao;

import java.util.List;

import sb.model.Binding;
import sb.model.Layout;
import sb.model.LayoutType;

public interface LayoutDao extends GenericDao<Layout, Long> {
    List<Layout> getMetricLayouts();

    List<Layout> getEnglishLayouts();

    Layout getStandard(String bookSizeLabel);
    List<Layout> getStandard(boolean metric,LayoutType type);
    List<Layout> getbySystem(boolean metric);

    public Layout find(String bookSizeLabel, LayoutType type, Binding binding);

    List<Layout> findBySize(LayoutType type, Binding binding, double width, double height);

    List<Layout> findByName(String name);
}
