/*
 * JPA entity holding one installation-wide setting as a name and value row, keyed by the name.
 */
package sb.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A named setting of the installation, not of a user (read through SystemParameterDao).
 */
@Entity
@Table(name = "system_parameter")
public class SystemParameter {

    @Id
    @Column(name = "name")
    private String name;

    /**
     * Holds up to 4000 characters. The name is fixed at construction and only the value can
     * change.
     */
    @Column(name = "param_value", length = 4000)
    private String value;

    protected SystemParameter() {
    }

    public SystemParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
