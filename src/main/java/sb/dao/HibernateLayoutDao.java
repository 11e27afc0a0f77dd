/*
 * Looks up page layouts by measurement system, type, binding, size and size label using Hibernate
 * criteria. Most methods build equality restrictions and return every match. find and
 * getStandard(String) expect a unique row.
 */
package sb.dao;

import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

import sb.model.Binding;
import sb.model.Layout;
import sb.model.LayoutType;

public class HibernateLayoutDao extends GenericHibernateDao<Layout,Long> implements LayoutDao {
    public List<Layout> getMetricLayouts() {
        // The metric flag splits layouts into metric (true) and English (false) sets.
        Criterion crit = Restrictions.eq("metric", true);
        return findByCriteria(crit);
    }

    public List<Layout> getEnglishLayouts() {
        Criterion crit = Restrictions.eq("metric", false);
        return findByCriteria(crit);
    }

    public Layout find(String bookSizeLabel, LayoutType type, Binding binding) {
        Criterion critSize = Restrictions.eq("bookSizeLabel", bookSizeLabel);
        Criterion critType = Restrictions.eq("type", type);
        Criterion critBinding = Restrictions.eq("binding", binding);
        // The label, type and binding combination is expected to identify one layout, since a
        // unique lookup is used.
        return findUniqueByCriteria(critSize, critType, critBinding);
    }

    public Layout getStandard(String bookSizeLabel) {
        // A standard layout for a size label is its STANDARD type with SADDLE binding.
        return find(bookSizeLabel, LayoutType.STANDARD, Binding.SADDLE);
    }

    public List<Layout> getStandard(boolean metric, LayoutType type) {
        Criterion critMetric = Restrictions.eq("metric", metric);
        Criterion critType = Restrictions.eq("type", type);
        return findByCriteria(critMetric, critType);
    }

    public List<Layout> getbySystem(boolean metric) {
        Criterion critMetric = Restrictions.eq("metric", metric);
        return findByCriteria(critMetric);
    }

    public List<Layout> findBySize(LayoutType type, Binding binding, double width, double height) {
        Criterion critType = Restrictions.eq("type", type);
        Criterion critBinding = Restrictions.eq("binding", binding);
        // Width and height are compared for exact double equality, so a stored value must match to
        // the last bit, and 5.5 does not match 5.50001.
        Criterion critWidth = Restrictions.eq("width", width);
        Criterion critHeight = Restrictions.eq("height", height);
        return findByCriteria(critType, critBinding, critWidth, critHeight);
    }

    public List<Layout> findByName(String name) {
        // The name is wrapped in % on both sides, so it matches anywhere in the size label.
        Criterion critName = Restrictions.like("bookSizeLabel", '%' + name + '%');
        return findByCriteria(critName);
    }
}
