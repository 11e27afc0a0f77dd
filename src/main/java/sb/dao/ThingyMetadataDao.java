/*
 * Data access for thingy metadata, with only the generic DAO operations.
 */
package sb.dao;

import sb.model.ThingyMetadata;

public interface ThingyMetadataDao extends GenericDao<ThingyMetadata, Long> {
}
