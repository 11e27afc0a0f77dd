package sb.dao;

import sb.model.SystemParameter;

public interface SystemParameterDao extends GenericDao<SystemParameter, String> {

    /** The value of the named parameter, or null when it is not set. */
    String get(String name);

    /**
     * Creates the parameter when absent, otherwise overwrites its value.
     */
    void set(String name, String value);
}
