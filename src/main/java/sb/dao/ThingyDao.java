package sb.dao;

import java.util.List;

import sb.model.Thingy;
import sb.model.User;

public interface ThingyDao extends GenericDao<Thingy, Long> {

    List<Thingy> findByOwner(User owner);

    /** Deletes the stored data (blob_storage) that no thingy refers to any more. */
    void cleanHashCacheJdbc();
}
