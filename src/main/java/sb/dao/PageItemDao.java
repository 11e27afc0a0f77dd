/*
 * Data access for page items, with lookup by page item code.
 */
package sb.dao;

import sb.model.PageItem;

public interface PageItemDao extends GenericDao<PageItem, Long> {

    PageItem findByPageItemCode(String pageItemCode);
}
