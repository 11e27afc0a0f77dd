/*
 * JPA entity that persists, as one row of print_settings, the choices made in the print dialog for
 * a book, so they can be shown again next time. Every column has a plain getter and setter with no
 * checks.
 */
package sb.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The print dialog choices last used for one book.
 */
@Entity
@Table(name = "print_settings")
public class PrintSettings {

    /**
     * The key has no getter or setter; the persistence provider assigns it when the row is first
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "print_settings_id")
    private Long id;

    /**
     * Null until a printer name is set.
     */
    @Column(name = "printer_name")
    private String printerName;

    /**
     * Manual and automatic duplex are two independent columns, and this class does not relate them
     * to each other.
     */
    @Column(name = "manual_duplex")
    private boolean manualDuplex;

    @Column(name = "automatic_duplex")
    private boolean automaticDuplex;

    /** index in the dialog's "print what" list */
    @Column(name = "print_what")
    private int printWhat;

    @Column(name = "include_covers")
    private boolean includeCovers;

    /**
     * A newly built record starts at one copy. A row loaded from the database replaces this with
     * the stored column, and the setter accepts any int.
     */
    @Column(name = "number_of_copies")
    private int numberOfCopies = 1;

    /** index in the dialog's binding list */
    @Column(name = "binding")
    private int binding;

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public boolean isManualDuplex() {
        return manualDuplex;
    }

    public void setManualDuplex(boolean manualDuplex) {
        this.manualDuplex = manualDuplex;
    }

    public boolean isAutomaticDuplex() {
        return automaticDuplex;
    }

    public void setAutomaticDuplex(boolean automaticDuplex) {
        this.automaticDuplex = automaticDuplex;
    }

    public int getPrintWhat() {
        return printWhat;
    }

    public void setPrintWhat(int printWhat) {
        this.printWhat = printWhat;
    }

    public boolean isIncludeCovers() {
        return includeCovers;
    }

    public void setIncludeCovers(boolean includeCovers) {
        this.includeCovers = includeCovers;
    }

    public int getNumberOfCopies() {
        return numberOfCopies;
    }

    public void setNumberOfCopies(int numberOfCopies) {
        this.numberOfCopies = numberOfCopies;
    }

    public int getBinding() {
        return binding;
    }

    public void setBinding(int binding) {
        this.binding = binding;
    }
}
