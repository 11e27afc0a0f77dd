/*
 * Migrates books from the legacy database by running this same class in a child JVM.
 * importLegacyBooks builds a command line with the lib directory's jars on the class path plus the
 * -export and -file arguments, and main in the child runs a MassExportTask that writes all.sef.
 * Two threads drain the child's standard output into the progress indicator and its error output
 * into the static exportFailed flag. When the child exits cleanly, a MassImportTask in the parent
 * reads all.sef, and any invalid books are listed in a warning dialog. isMigrationPossible asks
 * the user beforehand whether migration should run.
 */
package sb.exim;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import sb.dao.DaoManager;
import sb.exim.mass.LegacyTask;
import sb.exim.mass.MassExportTask;
import sb.exim.mass.MassImportTask;
import sb.ui.SplashScreen;
import sb.util.InterruptListener;
import sb.util.Platform;
import sb.util.ProgressIndicator;
import sb.util.ProgressListener;
import sb.util.Streams;
import sb.util.bundle.LocaleBundle;

/**
 * This class handles mass import of the books stored in the legacy database.
 * <p>
 * Steps of mass import:
 * <ol>
 *   <li>calls a selnovik subprocess which exports the legacy books to an all.sef file</li>
 *   <li> selnovik imports the books from all.sef</li>
 *   <li> removes all.sef file</li>
 * </ol>
 *
 * @see MassExportTask
 * @see MassImportTask
 */
public class LegacyDatabaseHandler {
  /**
   * Name of a lib entry that getClassPath copies to MASSEXIM_JAR in the application data directory
   * before adding it to the class path.
   */
  protected static final String MASSEXIM = "massexim";
  protected static final String MASSEXIM_JAR = "massexim.jar";
  protected static final String SELNOVIK_JAR = "Selnovik.jar";
  /**
   * Appended to the java.home property to locate the child JVM's launcher.
   */
  protected static final String JAVA_EXE = "/bin/java";
  /**
   * Command-line flags read by main through isImport, getFile and getLibDir; importLegacyBooks
   * itself passes only PARAM_EXPORT and PARAM_FILE.
   */
  protected static final String PARAM_IMPORT = "-import";
  protected static final String PARAM_EXPORT = "-export";
  protected static final String PARAM_FILE = "-file";
  protected static final String PARAM_LIB = "-lib";

  /**
   * Prefix of a child output line carrying the task size; handleOutput parses the integer after
   * it, so "task_length:25" sets the indicator maximum to 100.
   */
  public static final String PARAM_TASK_LENGTH = "task_length:";
  /**
   * Resolved from the user.dir property once, when the class is loaded.
   */
  protected static final String LIB_PATH = System.getProperty("user.dir") + File.separator + "lib";
  /**
   * Export target of the child and import source of the parent; both sides receive this same path.
   */
  protected static final String ALL_SEF_PATH = Platform.getApplicationDataDir() + File.separator + "all.sef";

  protected static final Logger LOGGER = Logger.getLogger(LegacyDatabaseHandler.class);
  /**
   * Set by handleErrors on any stderr line from the child, reset at the start of each
   * importLegacyBooks, and read only after the error thread has been joined.
   */
  protected static boolean exportFailed;

  /**
   * Prefixes of child output lines that handleOutput sends to the debug log instead of the
   * progress indicator.
   */
  protected static final String[] ignore = {"Database path:", "MLog clients using log4j logging.",
    "Initializing c3p0", "Exporting to", "XML Resolver:", "Total time to export", "Initializing book", "Done Initializing book"};

  /**
   * Runs the export in a child process and, if it succeeds, the import in this process, blocking
   * the caller until both finish; IO and interrupt failures are only logged, and the finally block
   * still schedules cleanup and reports invalid books.
   */
  public static void importLegacyBooks(SplashScreen parent) {
    boolean done = false;
    exportFailed = false;

    /* Keep track of invalid books gracefully */
    List<String> invalidBooks = null;

    File allSefFile = new File(ALL_SEF_PATH);
    try {
      // The indicator stays indeterminate until the child prints a task_length line, when
      // handleOutput switches it to a fixed maximum.
      ProgressIndicator indicator = new ProgressIndicator(parent, 0, false);
      indicator.setIndeterminate(true);
      indicator.getProgressDialog().setSize(500, indicator.getProgressDialog().getHeight());
      indicator.setStringLength(200);

      indicator.setText(LocaleBundle.getText("sb.exim.LegacyDatabaseHandler.initializing"));
      indicator.setTitle(LocaleBundle.getText("sb.exim.LegacyDatabaseHandler.ProgressTitle"));
      indicator.getProgressDialog().setLocationRelativeTo(parent);
      indicator.show();

      Collection<String> args = new LinkedList<String>();
      args.add(getJvmPath());
      // Passes the location from Platform.getInstalledDBPath(14) to the child as a system
      // property.
      args.add("-Dselnovik.db.path=" + Platform.getInstalledDBPath(14).getAbsolutePath());
      args.add("-cp");
      // Built by getClassPath, which may also copy massexim into the application data directory as
      // a side effect.
      args.add(getClassPath(LIB_PATH));
      // The child's main class is this class, so main below is its entry point.
      args.add("sb.exim.LegacyDatabaseHandler");
      args.add(PARAM_EXPORT);
      args.add(PARAM_FILE);
      args.add(ALL_SEF_PATH);
      String[] argArray = new String[args.size()];
      args.toArray(argArray);

      // exec with an array passes each argument as-is without shell splitting, so paths containing
      // spaces stay intact.
      final Process process = Runtime.getRuntime().exec(argArray);

      // Both streams are drained on their own threads so the child cannot stall on a full pipe
      // while this thread waits for it to exit.
      Thread errorThread = new Thread("Errors") {
        @Override
        public void run() {
          handleErrors(process, indicator);
        }
      };
      Thread resultThread = new Thread("Output") {
        @Override
        public void run() {
          handleOutput(process, indicator);
        }
      };

      errorThread.start();
      resultThread.start();
      int res = process.waitFor();
      // Joining the error thread guarantees every stderr line has already set exportFailed before
      // the flag is read below.
      errorThread.join();

      // Only a zero exit code with no error output, together with an existing all.sef, starts the import step.
      done = res == 0 && !exportFailed;
      if (done && allSefFile.exists()) {
        // The import runs in this process with no lib directory and reports progress on the same
        // indicator.
        MassImportTask importTask = new MassImportTask(allSefFile, null, indicator);
        importTask.run();
        invalidBooks = importTask.getInvalidBooks();
      }

      // Fills the bar whether or not the import step ran.
      indicator.setValue(indicator.getMaximum());
    } catch (InterruptedException e) {
      LOGGER.error("", e);
    } catch (IOException e) {
      LOGGER.error("", e);
    } finally {
      // Schedules the copied massexim.jar for deletion when this JVM exits.
      cleanClassPath();

      // print invalid books if any have occurred
      if (invalidBooks != null && invalidBooks.size() > 0) {

        String title = LocaleBundle.getText("sb.exim.LegacyDatabaseHandler.ProgressTitle");
        String message = LocaleBundle.getText("sb.exim.LegacyDatabaseHandler.InvalidBooksConvert");
        StringBuffer books = new StringBuffer();
        // Each title becomes an HTML list item, so titles A and B give "<li>A</li><li>B</li>".
        for (Iterator i = invalidBooks.iterator(); i.hasNext();) {
          String bookTitle = (String)i.next();
          books.append("<li>").append(bookTitle).append("</li>");          
        }

        // The item list fills placeholder {0} and the all.sef path fills {1} of the localized
        // message.
        message = MessageFormat.format(message, books, ALL_SEF_PATH);

        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);

      }
      // all.sef is deleted by MassImportTask.finished only when every book was imported.
    }
  }

  /**
   * Builds a path-separator-joined list of every .jar or .zip in libPath except Selnovik.jar,
   * with a trailing separator. The result is empty when the directory does not exist.
   */
  protected static String getClassPath(String libPath) {
    StringBuffer classpath = new StringBuffer();

    File root = new File(libPath);
    if (root.exists()) {
      File[] jars = root.listFiles();
      for (File jar : jars) {
        if (!jar.getName().equals(SELNOVIK_JAR)) {
          // A lib entry named exactly massexim, with no extension, is copied as massexim.jar and
          // added only if the copy succeeds.
          if (jar.getName().equals(MASSEXIM)) {
            File massexim = new File(Platform.getApplicationDataDir(), MASSEXIM_JAR);
            if (Streams.copy(jar, massexim)) {
              classpath.append(massexim.getAbsolutePath());
              classpath.append(File.pathSeparator);
            }
          } else {
            String path = jar.getAbsolutePath();
            // Any other entry is added only when it ends in .jar or .zip.
            if (path.endsWith(".jar") || path.endsWith(".zip")) {
              classpath.append(path);
              classpath.append(File.pathSeparator);
            }
          }
        }
      }
    }

    return classpath.toString();
  }

  /**
   * Uses deleteOnExit instead of deleting at once, so the file is removed when this JVM exits.
   */
  protected static void cleanClassPath() {
    File jar = new File(Platform.getApplicationDataDir(), MASSEXIM_JAR);
    if (jar.exists()) {
      jar.deleteOnExit();
    }
  }


  /**
   * gets absolute path to java executable.
   */
  private static String getJvmPath() {
    StringBuffer jrePath = new StringBuffer();
    String javaPath = System.getProperty("java.home");
    // For a java.home of "/opt/jre" this gives "/opt/jre/bin/java".
    jrePath.append(javaPath).append(JAVA_EXE);
    return jrePath.toString();
  }

  /**
   * Reads the output of the mass exim subprocess and displays its status on the progress indicator.
   */
  public static void handleOutput(Process process, ProgressIndicator indicator) {

    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line = reader.readLine();

      while (line != null) {
        if (line.startsWith(PARAM_TASK_LENGTH)) {
          String value = line.substring(PARAM_TASK_LENGTH.length(), line.length());
          if (indicator != null) {
            indicator.setIndeterminate(false);
            indicator.setMaximum(Integer.parseInt(value) * 4);
          }
        } else {
          // Without an indicator every line is only logged; with one, lines matching an ignore
          // prefix are logged and the rest are shown through progress.
          if (indicator == null) {
            LOGGER.debug(line);
          } else if (isIgnore(line)) {
            LOGGER.debug(line);
          } else {
            indicator.progress(line);
          }
        }
        line = reader.readLine();
      }
      reader.close();
    } catch (IOException e) {
      LOGGER.error("", e);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          LOGGER.error("", e);
        }
      }
    }
  }

  /**
   * Reads the error output of the mass exim subprocess and reports each line as an error.
   */
  public static void handleErrors(Process process, ProgressIndicator indicator) {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
      String line = reader.readLine();
      while (line != null) {
        // Any stderr line at all, even a warning, marks the export as failed.
        exportFailed = true;

        if (indicator == null) {
          LOGGER.error(line);
        } else {
          indicator.error(line);
        }
        line = reader.readLine();
      }

      reader.close();
    } catch (IOException e) {
      LOGGER.error("", e);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          LOGGER.error("", e);
        }
      }
    }
  }


  /**
   * sets necessary logging preferences, parses execution parameters and executes the task
   *
   * @param args invoke arguments
   */
  public static void main(String[] args) {

    // Entry point of the child process: runs an import when -import appears among the arguments
    // and an export otherwise, and prints any failure to stderr, where handleErrors in the parent
    // treats it as failure.
    LegacyTask task;
    try {
      DaoManager.setDatabase(null);

      // Replaces every root appender with a single console appender, so log output goes to stdout,
      // where the parent's handleOutput reads it.
      Logger.getRootLogger().removeAllAppenders();
      Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout()));

      // If -file is absent, getFile returns null and new File throws NullPointerException, which
      // the catch below prints.
      File destFile = new File(getFile(args));

      // the listener just sends the messages to the standard output streams
      if (isImport(args)) {
        task = new MassImportTask(destFile, new File(getLibDir(args)), new ConsoleListener());
      } else {
        task = new MassExportTask(destFile, new ConsoleListener());
      }

      task.run();
    } catch (Exception e) {
      System.err.println(LegacyTask.formatException(e));
    }

  }

  /**
   * Returns the argument that follows the first -lib, or null when none is given.
   */
  private static String getLibDir(String[] args) {
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals(PARAM_LIB)) {
        return args[i + 1];
      }
    }
    return null;
  }

  protected static boolean isImport(String[] args) {
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals(PARAM_IMPORT)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the argument that follows the first -file, or null when none is given.
   */
  protected static String getFile(String[] args) {
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals(PARAM_FILE)) {
        return args[i + 1];
      }
    }
    return null;
  }

  /**
   * Returns true only when Platform.getInstalledDBDir(15) is missing, getInstalledDBDir(14) exists
   * and the user picks the first option; any other choice, or closing the dialog, returns false.
   */
  public static boolean isMigrationPossible(SplashScreen parent) {
    File dbPath = Platform.getInstalledDBDir(15);
    if (!dbPath.exists()) {
      File prevDBPath = Platform.getInstalledDBDir(14);
      if (prevDBPath.exists()) {
        Object[] options = {LocaleBundle.getText("sb.exim.LegacyDatabaseHandler.Migrate"),
          LocaleBundle.getText("sb.exim.LegacyDatabaseHandler.Empty")};

        String title = LocaleBundle.getText("sb.exim.LegacyDatabaseHandler.ImportTitle");
        String message = LocaleBundle.getText("sb.exim.LegacyDatabaseHandler.ImportSuggestMessage");

        int result = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        // YES_OPTION is 0, the index of options[0], the Migrate label.
        if (result == JOptionPane.YES_OPTION) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Prefix match against each ignore entry, so "Exporting to x" is ignored while "x Exporting to"
   * is not.
   */
  private static boolean isIgnore(String line) {
    for (int i = 0; i < ignore.length; i++) {
      if (line.startsWith(ignore[i])) {
        return true;
      }
    }

    return false;
  }


  /**
   * ProgressListener which directs the outputs of mass import task to appropriate streams.
   */
  private static class ConsoleListener implements ProgressListener {
    public void addInterruptListener(InterruptListener listener) {
    }

    public void removeInterruptListener(InterruptListener listener) {
    }

    public void started() {
      System.out.println("Started...");
    }

    public void progress(String message) {
      System.out.println(message);
    }

    public void error(String message) {
      System.err.println(message);
    }

    public void finished(boolean canceled) {
      if (canceled) {
        System.out.println("...Canceled");
      } else {
        System.out.println("...Completed");
      }
    }
  }
}
