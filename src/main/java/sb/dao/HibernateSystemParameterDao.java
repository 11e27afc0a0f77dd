/*
 * Reads and writes named string parameters, stored as entities keyed by their name.
 */
package sb.dao;

import sb.model.SystemParameter;

public class HibernateSystemParameterDao extends GenericHibernateDao<SystemParameter, String> implements SystemParameterDao {

    public String get(String name) {
        SystemParameter parameter = findById(name);
        return parameter == null ? null : parameter.getValue();
    }

    public void set(String name, String value) {
        SystemParameter parameter = findById(name);
        if (parameter == null) {
            makePersistent(new SystemParameter(name, value));
        } else {
            // The parameter is already managed by the session, so the new value is written at its
            // next flush without a save call.
            parameter.setValue(value);
        }
    }
}
