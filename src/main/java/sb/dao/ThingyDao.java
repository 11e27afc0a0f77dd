package sb.dao;

import java.util.List;

import sb.model.Selnovik;
import sb.model.Thingy;
import sb.model.User;

public interface ThingyDao extends GenericDao<Thingy, Long> {

    /**
     * Thingies whose owner user code is the given user's; owner must not be null.
     */
    List<Thingy> findByOwner(User owner);

    /** Deletes the saved thingies taken off the book's pages that lie on no page now. */
    void deleteRemoved(Selnovik book);

    /** Deletes the stored data (blob_storage) that no thingy refers to any more. */
    void cleanHashCacheJdbc();
}
