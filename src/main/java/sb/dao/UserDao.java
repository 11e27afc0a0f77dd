package sb.dao;

import java.util.List;

import sb.model.User;

public interface UserDao extends GenericDao<User, Long> {

    /** Every user of the program (all SelnovikUsers). */
    List<User> findAllRegisteredUsers();

    /**
     * True when some user already has this code.
     */
    boolean isUserCodeUsed(String userCode);

    User findByUserCode(String userCode);

    User findByEmail(String email);
}
