package sb.ui.print;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterMakeAndModel;
import javax.print.attribute.standard.PrinterName;
import javax.print.attribute.standard.Sides;
import javax.print.event.PrintServiceAttributeListener;

import org.apache.log4j.Logger;

import sb.util.bundle.LocaleBundle;

/**
 * Utility class for printer items
 */
public class PrintServiceManager {

    /**
     * Substrings whose presence in a port value marks a real device port.
     */
    private static final List<String> ports = Arrays.asList("USB", "LPT", "COM", "DOT");
    private static final String FIELD_PORT = "port";
    /**
     * Matches values made only of "IP_" and then digits and dots.
     */
    private static final String PORT_PATTERN = "IP_[(\\d.)]+";

    private final PrintService[] services;
    private final PrintService defaultService;

    /**
     * @param listener
     */
    public PrintServiceManager(PrintServiceAttributeListener listener) {
        // Only services that can print Pageable documents are listed.
        services = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PAGEABLE, null);
	    for (PrintService service : services)
	        if(service != null)
	            service.addPrintServiceAttributeListener(listener);

	    defaultService = PrintServiceLookup.lookupDefaultPrintService();
    }

    /**
     * @return services
     */
    public PrintService[] getServices() {
        return services;
    }
    
    /** @return default printer name (empty string, if printer not found). */
    public String getDefaultServiceName() {
        for (PrintService service : services)
            if (service != null && service.equals(defaultService))
                return service.getName();
		// Empty when there is no default service or it is not among the listed services.
		return "";
    }   

    /**
     * @return default printer
     */
    public PrintService getDefaultService() {
      return defaultService;
    }

    /**
     * @param service 
     * @return status of printer
     */
    public static String getStatus(PrintService service) {
	    if (isReady(service))
		    return LocaleBundle.loadText("sb.ui.print.PrintDialog.status.ready"); 
	    else 
		    return LocaleBundle.loadText("sb.ui.print.PrintDialog.status.notReady");
	}

    /**
     * @param service 
     * @return <code>true</code>, if printer is ready
     */
    public static boolean isReady(PrintService service) {
        Attribute state = service.getAttributes().get(PrinterIsAcceptingJobs.class);
        // Not ready when the service does not report the attribute.
        return state != null && state.equals(PrinterIsAcceptingJobs.ACCEPTING_JOBS);
    }

    /**
     * @param name printer name
     * @return the printer with the given name, or <code>null</code>
     */
    public PrintService getService(String name) {
        for (PrintService service : services) {
            if(service.getName().equals(name)) {
                return service;
            }
        }
        return null;
    }

    /**
     * @param service 
     * @return printer type
     */
    public static String getPrinterType(PrintService service) {
	    Attribute state = service.getAttributes().get(PrinterMakeAndModel.class);
	    // Falls back to the printer name when make and model are absent; if both are absent this
	    // throws NullPointerException.
	    if(state == null) state = service.getAttributes().get(PrinterName.class);
	    return state.toString();
    }

    /**
     * @param service 
     * @return if printer accepts duplex printing
     */
    public static boolean checkDuplex(PrintService service){
        boolean supportDuplex = false;

	    // Print-to-file destinations always count as duplex capable.
	    if(isPrintToFile(service))
	        supportDuplex = true;


        AttributeSet aset = new HashPrintRequestAttributeSet();
	    aset.add(Sides.TWO_SIDED_LONG_EDGE);

	    // Asks for all services that accept two-sided long-edge printing, then checks whether this
	    // one is among them.
	    PrintService[] services = PrintServiceLookup.lookupPrintServices(null, aset);
	    for (PrintService printService : services) {
		    if (printService.equals(service)){
		    	supportDuplex = true;
	            break;
		    }
	    }
        return supportDuplex;
    }

    /**
     * @param service 
     * @return <code>true</code>, if printer is print-to-file
     */
    public static boolean isPrintToFile(PrintService service) {
    	if(service != null) {
    		try {
	    		// Reads a non-public "port" field through reflection; a service that has no such
	    		// field is treated as print-to-file.
	    		Object value = getFieldValue(service, FIELD_PORT);
	    		Logger.getLogger(PrintServiceManager.class).debug(service.getClass().getName() + ": " + service.getName() + ':' + value);
	    		if (value == null) return true;
				return !isPort(value.toString());
			} catch (Exception e) {
				Logger.getLogger(PrintServiceManager.class).debug("", e);
			}
    	}
		return true;
    }

    /**
     * @param port
     * @return if <code>port</code> seems to be a port.
     */
    private static boolean isPort(String port) {
        for (String value : ports) {
            if (port.contains(value))
                return true;
        }
        return port.matches(PORT_PATTERN);
    }

    /**
     * @param clazz
     * @param fieldName
     * @return the field with the given name
     */
    private static Field getField(Class<?> clazz, String fieldName) {
        Class<?> currClass = clazz;
        Field f = null;
        while(currClass != null) {
            try {
                // Searches up the class hierarchy, since the field may be declared in a
                // superclass.
                f = currClass.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f;
            } catch (Exception e) {
                // not declared here, try the superclass
            }
            currClass = currClass.getSuperclass();
        }

        // null once every class up to Object has been searched.
        return f;
    }

    /**
     * @param obj
     * @param fieldName
     * @return a value of a field of the given obj 
     */
    private static Object getFieldValue(Object obj, String fieldName) {

        try {
            Field f = getField(obj.getClass(), fieldName);
            if (f == null) return null;

            return f.get(obj);
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
