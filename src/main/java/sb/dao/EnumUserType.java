/*
 * Hibernate custom type that reads and writes an enum as its constant name. setParameterValues
 * must run first, because it resolves the enum class that returnedClass and nullSafeGet use.
 * Values are treated as immutable, so copying, caching and merging pass them through unchanged.
 */
package sb.dao;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;

/**
 * Stores an enum by its constant name in a VARCHAR column. The enum class comes from the
 * "enumClassName" parameter of the mapping.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class EnumUserType implements UserType, ParameterizedType {

    private Class<? extends Enum> enumClass;

    public void setParameterValues(Properties parameters) {
        String name = parameters.getProperty("enumClassName");
        try {
            // A missing class becomes a HibernateException. A class that is not an enum makes
            // asSubclass throw ClassCastException.
            enumClass = Class.forName(name).asSubclass(Enum.class);
        } catch (ClassNotFoundException e) {
            throw new HibernateException("Enum class not found: " + name, e);
        }
    }

    public int[] sqlTypes() {
        return new int[] {Types.VARCHAR};
    }

    public Class returnedClass() {
        return enumClass;
    }

    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        String name = rs.getString(names[0]);
        // A NULL column gives null. A stored name that matches no constant makes Enum.valueOf
        // throw IllegalArgumentException.
        return name == null ? null : Enum.valueOf(enumClass, name);
    }

    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.VARCHAR);
        } else {
            st.setString(index, ((Enum) value).name());
        }
    }

    public boolean equals(Object x, Object y) {
        // Identity comparison is enough because each enum constant exists as a single instance.
        return x == y;
    }

    public int hashCode(Object x) {
        return x.hashCode();
    }

    public Object deepCopy(Object value) {
        return value;
    }

    public boolean isMutable() {
        return false;
    }

    public Serializable disassemble(Object value) {
        return (Serializable) value;
    }

    public Object assemble(Serializable cached, Object owner) {
        return cached;
    }

    public Object replace(Object original, Object target, Object owner) {
        return original;
    }
}
