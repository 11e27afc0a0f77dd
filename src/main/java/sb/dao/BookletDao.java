/*
 * Data access for Booklet entities with Long identifiers, adding no operations.
 */
package sb.dao;

import sb.model.Booklet;

public interface BookletDao extends GenericDao<Booklet, Long> {
}
