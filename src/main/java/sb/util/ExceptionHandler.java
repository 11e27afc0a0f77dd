/*
 * Logs errors and shows them to the user, and can post an error report to the server set under
 * url.errors. Any failure reaches handle, either from callers or, once getInstance has run, from
 * threads with no handler of their own through uncaughtException. handle logs first, then builds a
 * dialog on the event thread. When the user picks Send, sendReport runs on a new thread, encodes
 * the report as form fields and posts it, returning the server's answer or null.
 */
package sb.util;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sb.Selnovik;
import sb.biz.UserManager;
import sb.model.User;
import sb.util.bundle.LocaleBundle;

/**
 * Reports errors: logs them and tells the user in a message box, which offers to send an error
 * report to the url.errors server. {@link #getInstance()} also
 * makes it the handler of exceptions no code catches.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static ExceptionHandler instance;

    private ExceptionHandler() {
    }

    /**
     * Synchronized so the instance is made, and installed as the default handler, only once.
     */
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
    public static void handle(final String message, final Throwable t) {
        // Without a message the exception's own string is logged, so the log line is never empty.
        Logger.getLogger(ExceptionHandler.class).error(message == null ? String.valueOf(t) : message, t);
        // With no screen the error is only logged: no dialog can show and no report is offered.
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
                Object[] options = {LocaleBundle.loadText("sb.util.ExceptionHandler.Send"),
                        LocaleBundle.loadText("sb.util.ExceptionHandler.Close")};
                // Choice 0 is the first option, Send; Close gives 1 and closing the window gives
                // -1, so only Send posts a report.
                int choice = JOptionPane.showOptionDialog(null, text + "\n\n" + LocaleBundle.loadText("sb.util.ExceptionHandler.SendQuestion"),
                        LocaleBundle.loadText("sb.util.ExceptionHandler.Title"), JOptionPane.YES_NO_OPTION,
                        JOptionPane.ERROR_MESSAGE, null, options, options[0]);
                if (choice == 0) {
                    // The report falls back to the exception's string in the same way as the log
                    // line.
                    final String report = message == null ? String.valueOf(t) : message;
                    // The report goes on its own thread so the event thread does not wait on the
                    // network.
                    new Thread("Error report") {
                        public void run() {
                            sendReport(report, t);
                        }
                    }.start();
                }
            }
        };
        // Swing components must be used on the event thread; from any other thread the dialog is
        // queued there.
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }

    /**
     * Posts the error report to url.errors as the comment form does (email, name, message, trace,
     * count, version, revision, os). Returns the server's answer.
     */
    public static String sendReport(String message, Throwable t) {
        try {
            StringWriter trace = new StringWriter();
            if (t != null) {
                t.printStackTrace(new PrintWriter(trace));
            }
            User user = UserManager.getActiveUser();
            String email = user == null || user.getEmail() == null ? "" : user.getEmail();
            // The fields are URL-encoded as a form body; the name field also gets the email, and
            // both are empty when no user is signed in.
            String content = "email=" + URLEncoder.encode(email, "UTF-8")
                    + "&name=" + URLEncoder.encode(email, "UTF-8")
                    + "&message=" + URLEncoder.encode(message, "UTF-8")
                    + "&trace=" + URLEncoder.encode(trace.toString(), "UTF-8")
                    + "&count=1"
                    + "&version=" + URLEncoder.encode(Selnovik.VERSION_AND_BUILD, "UTF-8")
                    + "&revision=" + URLEncoder.encode(RevisionHandler.getRevision(), "UTF-8")
                    + "&os=" + URLEncoder.encode(System.getProperty("os.name"), "UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    SelnovikConstants.SETTINGS.getString("url.errors")).openConnection();
            // Turning on output makes the connection send the body as a POST.
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            OutputStream out = connection.getOutputStream();
            out.write(content.getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            String answer = new String(in.readAllBytes(), "UTF-8");
            in.close();
            Logger.getLogger(ExceptionHandler.class).info(answer.trim());
            return answer;
        } catch (IOException e) {
            Logger.getLogger(ExceptionHandler.class).warn("Unable to send the error report", e);
            return null;
        }
    }
}
