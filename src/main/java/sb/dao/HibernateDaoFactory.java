/*
 * Creates the Hibernate DAOs that DaoManager hands out. Every getter reflectively instantiates a
 * fresh DAO through instantiateDAO and gives it the session factory's current session. Nothing is
 * cached, so two calls return distinct DAO objects. Several DAOs that need no extra queries are
 * declared here as nested classes and inherit all their behaviour from GenericHibernateDao.
 */
package sb.dao;

import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import sb.model.Booklet;
import sb.model.Page;
import sb.model.PageItem;
import sb.model.ThingyMetadata;
import sb.util.db.HibernateUtil;

/**
 * Hibernate specific factory for the DAOs.
 */
public class HibernateDaoFactory {

	/**
	 * Needs a public no-argument constructor, which the nested DAO classes get by being public
	 * static. Any reflection or session failure is rethrown as an unchecked exception that names
	 * the class.
	 */
	private GenericHibernateDao instantiateDAO(Class daoClass) {
		try {
			GenericHibernateDao dao = (GenericHibernateDao) daoClass
			.newInstance();
			// The session is set once, at creation, from whatever the current session is at that
			// moment.
			dao.setSession(getCurrentSession());
			return dao;
		} catch (Exception ex) {
			throw new RuntimeException("Can not instantiate DAO: " + daoClass,
					ex);
		}
	}

	protected Session getCurrentSession() {
		// getCurrentSession returns the session bound to Hibernate's configured current-session
		// context, so DAOs created within the same context share one session.
		return HibernateUtil.getSessionFactory().getCurrentSession();				
	}

	public SelnovikDao getBookDao() {
		// The book DAO is the Selnovik DAO.
		return (SelnovikDao) instantiateDAO(HibernateSelnovikDao.class);
	}

	public UserDao getUserDao() {
		return (UserDao) instantiateDAO(HibernateUserDao.class);
	}

	public LocaleDao getLocaleDao() {
		return (LocaleDao) instantiateDAO(HibernateLocaleDao.class);
	}

	public SystemParameterDao getSystemParameterDao() {
		return (SystemParameterDao) instantiateDAO(
				HibernateSystemParameterDao.class);
	}

	public BookMetadataDao getBookMetadataDao() {
		return (BookMetadataDao) instantiateDAO(HibernateBookMetadataDao.class);
	}

	public ThingyDao getThingyDao() {
		return (ThingyDao) instantiateDAO(HibernateThingyDao.class);
	}

	public CountryDao getCountryDao() {
		return (CountryDao) instantiateDAO(HibernateCountryDao.class);
	}

	public LanguageCodeDao getLanguageCodeDao() {
		return (LanguageCodeDao) instantiateDAO(HibernateLanguageCodeDao.class);
	}

	public LanguageIndexDao getLanguageIndexDao() {
		return (LanguageIndexDao) instantiateDAO(HibernateLanguageIndexDao.class);
	}

	public LanguageInfoDao getLanguageInfoDao() {
		return (LanguageInfoDao) instantiateDAO(HibernateLanguageInfoDao.class);
	}

	public KeyDao getKeyDao() {
		return (KeyDao) instantiateDAO(HibernateKeyDao.class);
	}
	
	public BookletDao getBookletDao() {
	    return (BookletDao) instantiateDAO(HibernateBookletDao.class);
	}
	
	public ThingyMetadataDao getThingyMetadataDao() {
	    return (ThingyMetadataDao) instantiateDAO(HibernateThingyMetadataDao.class);
	}

	/**
     * Hibernate based BookletDao implementation
     */
    public static class HibernateBookletDao extends GenericHibernateDao<Booklet, Long> 
            implements BookletDao {
    }

    /**
     * Hibernate based ThingyMetadataDao implementation
     */
    public static class HibernateThingyMetadataDao extends GenericHibernateDao<ThingyMetadata, Long> 
            implements ThingyMetadataDao {
    }
    
    public PageDao getPageDao() {
        return (PageDao)instantiateDAO(HibernatePageDao.class);
    }
    
    /**
     * Hibernate based PageDao implementation
     */
    public static class HibernatePageDao extends GenericHibernateDao<Page, Long> 
            implements PageDao {
    }
    
    public PageItemDao getPageItemDao() {
        return (PageItemDao)instantiateDAO(HibernatePageItemDao.class);
    }	

    /**
     * Hibernate based PageItemDao implementation
     */
    public static class HibernatePageItemDao extends GenericHibernateDao<PageItem, Long> 
            implements PageItemDao {
        /**
         * Looks up by the primeThingyCode property and passes through whatever
         * findUniqueByCriteria returns, including when nothing matches.
         */
        public PageItem findByPageItemCode(String piCode) {
            PageItem pi = findUniqueByCriteria(Restrictions.eq("primeThingyCode",
                    piCode));
            return pi;
        }
    }
    
    public LayoutDao getLayoutDao() {
        return (LayoutDao)instantiateDAO(HibernateLayoutDao.class);
    }
}
