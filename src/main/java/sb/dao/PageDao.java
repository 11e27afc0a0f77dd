/*
 * Data access for pages, with only the generic DAO operations.
 */
package sb.dao;

import sb.model.Page;

public interface PageDao extends GenericDao<Page, Long> {
}
