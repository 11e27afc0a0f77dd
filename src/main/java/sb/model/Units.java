package sb.model;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import sb.util.bundle.LocaleBundle;

/**
 * Measuring units
 */
public enum Units {

    INCH, 
    CM;
        
    public static final String PATTERN = "#,##0.##;-#,##0.##";
    /**
     * The float literal is widened to double, so the value is not exactly 2.54. Conversions carry
     * a tiny error that formatting rounds away.
     */
    public static final double CM_PER_INCH = 2.54f;
    private static final String INCH_SUFFIX_ID = "lbl.Measure.Inches";
    private static final String CM_SUFFIX_ID = "lbl.StatusBar.Cms";
    private static final String X = " x ";

        
    public double getStepSize() {
        if (this== INCH ) {
            return 0.02;
        } else {
            return 0.1;
        }
    }
       
    /**
     * Return multiply value to convert from from to toUnits
     */
    public static double getConversionFactor(Units from, Units to) {
        if (from == INCH && to == CM) {
            return CM_PER_INCH;
        } else if (from == CM && to == INCH) {
            // CM to INCH divides: 10 cm times 1/2.54 gives about 3.937 inches.
            return 1 / CM_PER_INCH;
        }  else if (from == to) {
            return 1;
        } else {
            // This is reachable only through a null argument, because with two enum constants
            // every non-null pair is covered above.
            throw new UnsupportedOperationException("Conversion Unknown");
        }
    }
         
    /**
     * Multiply this unit to by factor to convert to 'to' Units.
     */
    public double toFactor(Units to) {
        return getConversionFactor(this, to);
    }
         
    /**
     * Convert specified units to specified destination units.
     */
    public static double convert(Units fromUnits, double fromValue, Units toUnits) {
        double factor = getConversionFactor(fromUnits, toUnits);
        return fromValue * factor;
    }
            
    /**
     * Denote conversion from this to destination units
     */
    public double to(Units toUnit, double value) {
        if (toUnit == this) {
            return value;
        } else {
            return convert(this, value, toUnit);    
        }
    }
        
    public String getUnitId() {
        if (this == CM) {
            return CM_SUFFIX_ID;
        } 
        return INCH_SUFFIX_ID;
    }

    public String getFormatPattern() {
     return addUnitSuffixToPattern(PATTERN);
    }

    public String getUnitSuffix() {
    	return LocaleBundle.getText(getUnitId());
    }

    /**
    * When there is two patterns, the suffix is appended to every pattern
    *
    * @param pattern The pattern
    * @return The adjusted pattern with suffix added
    */
    private String addUnitSuffixToPattern(final String pattern) {
        final String suffix = LocaleBundle.getText(getUnitId());
        // For the positive;negative pattern "#,##0.##;-#,##0.##", the localized suffix is added to
        // both halves, so negative values also show the unit.
        String [] parts = pattern.split(";");
        StringBuffer buf = new StringBuffer();
        buf.append(parts[0]);
        buf.append(suffix);
        if (parts.length > 1) {
                buf.append(';');
                buf.append(parts[1]);
                buf.append(suffix);
        }

        return buf.toString();
    }

    /**
     * Convert the inches to metric, if isMetric. Apply inches-to-metric conversion and format
     * value.
     *
     * @param width The width to format
     * @param height The height to format
     * @param isMetric True to show the size in centimeters, false for inches
     * @return value applied conversion
     */
    public static String getSizeRepresentation(boolean isMetric, double width, double height) {
        NumberFormat format ;
        if (isMetric) {
                // The input is always in inches. The float cast trims precision before formatting:
                // 8.5 in becomes "21.59" followed by the cm suffix.
                width = (float) INCH.to(CM, width);
                height = (float) INCH.to(CM, height);
                format = new DecimalFormat(CM.getFormatPattern());
        } else { // using inch
                format = new DecimalFormat(INCH.getFormatPattern());
        }
        // With at most two decimals and grouping, a width of 1234.567 formats as "1,234.57"
        // followed by the suffix.
        String sWidth = format.format(width);
        String sHeight = format.format(height);
        return sWidth + X + sHeight;
    }
}
