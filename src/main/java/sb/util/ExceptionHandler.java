package sb.util;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sb.util.bundle.LocaleBundle;

/**
 * Reports errors: logs them and tells the user in a message box. {@link #getInstance()} also
 * makes it the handler of exceptions no code catches.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static ExceptionHandler instance;

    private ExceptionHandler() {
    }

    public static synchronized ExceptionHandler getInstance() {
        if (instance == null) {
            instance = new ExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
        return instance;
    }

    public void uncaughtException(Thread t, Throwable e) {
        handle("Uncaught exception in thread " + t.getName(), e);
    }

    public static void handle(Throwable t) {
        handle(null, t);
    }

    /**
     * Logs the message and the exception, and shows the user the error message
     * (on the event thread; not when there is no screen).
     */
    public static void handle(String message, final Throwable t) {
        Logger.getLogger(ExceptionHandler.class).error(message == null ? String.valueOf(t) : message, t);
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        Runnable show = new Runnable() {
            public void run() {
                String text = LocaleBundle.loadText("sb.util.ExceptionHandler.Message");
                String detail = t == null ? null : t.getLocalizedMessage();
                if (detail != null && detail.length() > 0) {
                    text = text + "\n" + detail;
                }
                JOptionPane.showMessageDialog(null, text,
                        LocaleBundle.loadText("sb.util.ExceptionHandler.Title"), JOptionPane.ERROR_MESSAGE);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }
}
