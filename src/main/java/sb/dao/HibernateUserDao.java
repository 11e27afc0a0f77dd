/*
 * Looks up users by user code or email, and lists every SelnovikUser.
 */
package sb.dao;

import java.util.List;

import org.hibernate.criterion.Restrictions;

import sb.model.SelnovikUser;
import sb.model.User;

public class HibernateUserDao extends GenericHibernateDao<User, Long> implements UserDao {

    @SuppressWarnings("unchecked")
    public List<User> findAllRegisteredUsers() {
        // The criteria are built on SelnovikUser rather than User, so only users of that type are
        // returned.
        return getSession().createCriteria(SelnovikUser.class).list();
    }

    public boolean isUserCodeUsed(String userCode) {
        return findByUserCode(userCode) != null;
    }

    public User findByUserCode(String userCode) {
        return findUniqueByCriteria(Restrictions.eq("userCode", userCode));
    }

    public User findByEmail(String email) {
        List<User> users = findByCriteria(Restrictions.eq("email", email));
        // Email is not treated as unique: the first match is returned, or null when there is none.
        return users.isEmpty() ? null : users.get(0);
    }
}
