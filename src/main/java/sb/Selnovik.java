package sb;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

import sb.biz.DrmManager;
import sb.biz.UserManager;
import sb.dao.DaoManager;
import sb.dao.Initializer;
import sb.dao.SystemParameterDao;
import sb.exim.LegacyDatabaseHandler;
import sb.model.SelnovikUser;
import sb.model.User;
import sb.ui.SplashScreen;
import sb.ui.editor.Editor;
import sb.ui.login.LimitFrame;
import sb.util.ExceptionHandler;
import sb.util.InstancesHandler;
import sb.util.Platform;
import sb.util.RegistrationInfo;
import sb.util.SettingsLoader;
import sb.util.db.Database;
import sb.util.db.H2Database;
import sb.util.logger.ProxyConfigurator;
import sb.util.updates.LayoutsListener;
import sb.util.updates.LayoutsManager;
import sb.util.updates.StartupUpdateListener;
import sb.util.updates.UpdateEvent;
import sb.util.updates.UpdateEvent.EventType;
import sb.util.updates.UpdateListener;
import sb.util.updates.UpdateSoftwareThread;

/**
 * The program's start: sets up the database, the registration and the active user, then opens the
 * editor. Also keeps the program-wide state the editor reads (registration, trial, work time).
 */
public class Selnovik {

    public static final String VERSION_AND_BUILD = "1.5 (build 1500)";

    /** Length of the trial, counted from the first run this installation recorded. */
    public static final int TRIAL_DAYS = 30;

    protected static final String PARAM_FIRST_RUN = "first_run";
    protected static final String PARAM_WORK_TIME = "work_time";
    /**
     * Milliseconds in a day: 86,400,000.
     */
    protected static final long DAY = 24L * 60 * 60 * 1000;

    private static long startTime;
    private static boolean firstTime;
    private static RegistrationInfo regInfo;
    private static boolean imageRenderFast;

    public static void main(String[] args) {
        startTime = System.currentTimeMillis();
        // Basic console logging is set up only when no configuration has added an appender.
        if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }
        ExceptionHandler.getInstance();
        // a running copy takes over: it comes to the front and this one ends
        if (InstancesHandler.notifyRunningInstance()) {
            System.exit(0);
        }
        Platform.loadPlatformHooks();
        // the stored proxy, before the first connection reads it
        ProxyConfigurator.configure();

        SplashScreen splash = new SplashScreen();
        splash.setVisible(true);
        if (LegacyDatabaseHandler.isMigrationPossible(splash)) {
            LegacyDatabaseHandler.importLegacyBooks(splash);
        }
        // recordRun and the user list both use the database installed here, so this call must come
        // first.
        setupDatabase(null);
        // firstTime is set only here; isFirstTime is false until this has run.
        recordRun();
        checkUpdates(splash);
        UserManager.loadUsersList();
        splash.dispose();

        SelnovikUser user = login();
        // The active user and the last login are written in one transaction. resetRegInfo then
        // drops the cached info, because getRegInfo builds it from the active user.
        DaoManager.startTransaction();
        UserManager.setActiveUser(user);
        DaoManager.getSystemParameterDao().set("last_login", user.getUserCode());
        DrmManager.setUser(user);
        DaoManager.commitTransaction();
        resetRegInfo();

        Editor.startInstancesHandler = true;
        final Editor editor = Editor.loadWithMessage();
        // The editor is loaded on the main thread and shown on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                editor.displayEditor();
            }
        });
    }

    /**
     * The user to work as: the only registered user, or, when the registration says first time or
     * trial or there are several users, the one chosen in the limit window (a reader when the user
     * chose to read).
     */
    protected static SelnovikUser login() {
        RegistrationInfo ri = getRegInfo();
        java.util.List<SelnovikUser> users = UserManager.getUsersList();
        User user = null;
        boolean reader = false;
        if (ri.isFirstTime() || ri.isTrial() || users.size() != 1) {
            final LimitFrame frame = new LimitFrame(false);
            // windowClosed fires only after the frame is disposed, so a frame that is only hidden
            // leaves this thread waiting. login must not run on the event thread, since waiting
            // there would block the frame.
            final CountDownLatch closed = new CountDownLatch(1);
            frame.addWindowListener(new java.awt.event.WindowAdapter() {
                public void windowClosed(java.awt.event.WindowEvent e) {
                    closed.countDown();
                }
            });
            if (users.size() > 1 && !ri.isFirstTime()) {
                frame.showLoginPanel();
            }
            frame.setVisible(true);
            try {
                closed.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            user = frame.getSelectedUser();
            reader = frame.isReader();
            // The window may have changed users or registration, so the cached info is dropped and
            // the list is read again below.
            resetRegInfo();
            if (user == null && !reader) {
                users = UserManager.getUsersList();
                // No user was chosen: it becomes a reader only when no users exist.
                reader = users.isEmpty();
            }
        } else {
            user = users.get(0);
        }
        // Reached only with a non-empty list: an empty list made reader true above, and the
        // single-user branch already picked a user.
        if (user == null && !reader) {
            user = UserManager.getUsersList().get(0);
        }
        if (user == null) {
            DaoManager.startTransaction();
            user = UserManager.createReaderUser();
            if (user == null) {
                user = DaoManager.getUserDao().findByUserCode("READERCODE");
                Initializer.initialize(user);
            }
            DaoManager.commitTransaction();
        }
        // Whatever UserManager or the DAO returns must be a SelnovikUser, or this cast fails.
        return (SelnovikUser) user;
    }

    /**
     * The layouts are refreshed, from the program's file and then from the layouts server, when
     * the update check ends; the check runs at start unless the user switched updates off.
     */
    protected static void checkUpdates(SplashScreen splash) {
        String updates = SettingsLoader.loader.get("updates");
        // Updates run unless the setting is present and not "Y"; a missing setting counts as on.
        if (updates == null || updates.equals("Y")) {
            UpdateSoftwareThread thread = new UpdateSoftwareThread(0);
            thread.addListener(new StartupUpdateListener(splash));
            thread.addListener(new LayoutsListener());
            // then the layouts the layouts server (url.layouts) adds
            thread.addListener(new UpdateListener() {
                public void updated(UpdateEvent evt) {
                    EventType type = evt.getType();
                    // Every way the check can end, failures included, refreshes the layouts; other
                    // events are ignored.
                    if (type == EventType.CANCELED || type == EventType.COMPLETED
                            || type == EventType.UP_TO_DATE || type == EventType.ERROR) {
                        LayoutsManager.updateLayouts();
                    }
                }
            });
            thread.start();
        } else {
            // With updates off, the layouts are still refreshed, on their own thread.
            new Thread(new LayoutsManager()).start();
        }
    }

    public static Database getDatabase(File dbPath) {
        return new H2Database(dbPath);
    }

    /**
     * Opens the database at the path Platform names (created with its schema on first use) and
     * makes it the one the DAOs work on.
     */
    public static Database setupDatabase(File libDir) {
        Database db = getDatabase(Platform.getDatabasePath());
        DaoManager.setDatabase(db);
        // Set to the path that was actually opened.
        System.setProperty("selnovik.db.path", db.getDbPath().getAbsolutePath());
        // An empty transaction makes the first use of the database happen here, at start.
        DaoManager.startTransaction();
        DaoManager.commitTransaction();
        Logger.getLogger(Selnovik.class).info("Database path: " + db.getConnectionUrl());
        return db;
    }

    /** Writes the first run's date when the database has none yet. */
    protected static void recordRun() {
        DaoManager.startTransaction();
        SystemParameterDao params = DaoManager.getSystemParameterDao();
        firstTime = params.get(PARAM_FIRST_RUN) == null;
        if (firstTime) {
            // Stored as epoch milliseconds in text; getTrialDaysLeft reads it back with
            // Long.parseLong.
            params.set(PARAM_FIRST_RUN, String.valueOf(System.currentTimeMillis()));
        }
        DaoManager.commitTransaction();
    }

    public static boolean isFirstTime() {
        return firstTime;
    }

    public static int getTrialDaysLeft() {
        boolean started = DaoManager.startTransaction();
        String firstRun = DaoManager.getSystemParameterDao().get(PARAM_FIRST_RUN);
        DaoManager.commitTransaction(started);
        // With no first-run date the trial counts as just started.
        long since = firstRun == null ? 0 : System.currentTimeMillis() - Long.parseLong(firstRun);
        // Only whole days count: 45 hours since the first run is 1 day, which leaves 29. The
        // result never drops below 0, but a clock set before the first run makes since negative
        // and gives more than 30.
        return Math.max(0, TRIAL_DAYS - (int) (since / DAY));
    }

    public static boolean isTrialExpired() {
        // Expired once 30 full days have passed since the first run.
        return getTrialDaysLeft() <= 0;
    }

    /**
     * Built once on first use and kept until resetRegInfo drops it.
     */
    public static synchronized RegistrationInfo getRegInfo() {
        if (regInfo == null) {
            regInfo = new RegistrationInfo(UserManager.getActiveUser());
        }
        return regInfo;
    }

    public static synchronized void resetRegInfo() {
        regInfo = null;
    }

    public static long getStartTime() {
        return startTime;
    }

    /** Adds to the total time worked with the program, kept in the database. */
    public static void addWorkTime(long millis) {
        boolean started = DaoManager.startTransaction();
        SystemParameterDao params = DaoManager.getSystemParameterDao();
        String total = params.get(PARAM_WORK_TIME);
        params.set(PARAM_WORK_TIME, String.valueOf((total == null ? 0 : Long.parseLong(total)) + millis));
        DaoManager.commitTransaction(started);
        // startTime restarts, so a caller passing the time since getStartTime never counts the
        // same stretch twice.
        startTime = System.currentTimeMillis();
    }

    public static boolean isRelease() {
        return true;
    }

    public static boolean isImageRenderFast() {
        return imageRenderFast;
    }

    public static void setImageRenderFast(boolean fast) {
        imageRenderFast = fast;
    }

    public static boolean isFullScreenEnabled() {
        return true;
    }

    public static boolean enableMedia() {
        return true;
    }

    public static boolean useLinkedTextboxes() {
        return true;
    }
}
