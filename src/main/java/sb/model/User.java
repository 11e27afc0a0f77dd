package sb.model;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.MapKey;

/**
 * A person known to the program by a user code, with named string parameters (preferences).
 */
@Entity
@Table(name = "sb_user")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "user_type")
@DiscriminatorValue("U")
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "user_id")
    private Long id;

    @Column(name = "user_code", unique = true)
    private String userCode;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "last_name")
    private String lastName;

    @Column(name = "email")
    private String email;

    @Column(name = "user_password")
    private String userPassword;

    /** ISO language code of the user's interface */
    @Column(name = "language", length = 10)
    private String language;

    @Column(name = "country", length = 10)
    private String country;

    /** default layout for new books */
    @ManyToOne
    @JoinColumn(name = "layout_id")
    private Layout layout;

    @CollectionOfElements(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "user_parameter", joinColumns = @JoinColumn(name = "user_id"))
    @MapKey(columns = @Column(name = "name"))
    @Column(name = "param_value", length = 4000)
    private Map<String, String> userParameters = new HashMap<String, String>();

    public User() {
    }

    public User(String userCode) {
        this.userCode = userCode;
    }

    public boolean codeEquals(String code) {
        return userCode != null && userCode.equals(code);
    }

    public String getParameter(String name) {
        return userParameters.get(name);
    }

    public void setParameter(String name, String value) {
        userParameters.put(name, value);
    }

    public void removeParameter(String name) {
        userParameters.remove(name);
    }

    public Map<String, String> getUserParameters() {
        return userParameters;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    /** Users are the same person when their user codes match. */
    @Override
    public boolean equals(Object other) {
        return other instanceof User && codeEquals(((User) other).getUserCode());
    }

    @Override
    public int hashCode() {
        return userCode == null ? 0 : userCode.hashCode();
    }
}
