/*
 * A daemon thread that waits an optional delay, reads the server's update list, compares its build
 * with SoftwareUpdateManager.getCurrentBuild and downloads the modules the filter accepts.
 * Listeners get UpdateEvents on this thread: START and STATUS first, then UP_TO_DATE, or CONFIRM
 * followed by FILE and TRANSFER for each module and finally COMPLETED, or else CANCELED, NO_SERVER
 * or ERROR. A CONFIRM listener answers before fire returns, by calling cancelUpdate or setFilter.
 * The running flag is checked after the confirmation and after each buffer read.
 */
package sb.util.updates;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import sb.util.SelnovikConstants;
import sb.util.bundle.LocaleBundle;
import sb.util.updates.UpdateEvent.EventType;

/**
 * Checks the update server (url.updates) for a newer build and downloads its modules into
 * {@link SoftwareUpdateManager#DIR_UPDATES}. The server's list, update.properties, names the
 * build, the version and, per module, its file and size:
 * <pre>build=1600
 * version=1.6 (build 1600)
 * lib=lib-1600.zip:123456</pre>
 */
public class UpdateSoftwareThread extends Thread {

    protected static final String LIST = "update.properties";

    protected final int delay;
    protected final List<UpdateListener> listeners = new LinkedList<UpdateListener>();
    /**
     * volatile so that a cancelUpdate call from another thread is seen by the download loop in
     * run.
     */
    protected volatile boolean running;
    protected boolean updateNow;
    protected String filter;
    protected String version;
    /** module name to "file:size", of the modules the filter lets through */
    protected Map<String, String> available = new LinkedHashMap<String, String>();

    /**
     * @param delay seconds to wait before the check starts
     */
    public UpdateSoftwareThread(int delay) {
        super("UpdateSoftwareThread");
        setDaemon(true);
        this.delay = delay;
        running = true;
    }

    public void setUpdateNow(boolean updateNow) {
        this.updateNow = updateNow;
        if (updateNow) {
            // Registering makes the thread available through getUpdateNowThread; calling with
            // false does not undo an earlier registration.
            SoftwareUpdateManager.updateNowThread = this;
        }
    }

    /** @param filter the module names to look for, separated by ';' (all when null) */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }

    public String getVersion() {
        return version;
    }

    public void addListener(UpdateListener listener) {
        listeners.add(listener);
    }

    public boolean isRunning() {
        return running;
    }

    public void cancelUpdate() {
        running = false;
    }

    public void run() {
        try {
            if (delay > 0) {
                // delay is in seconds, so 30 becomes 30000 ms. An interrupt during the sleep ends
                // as CANCELED.
                Thread.sleep(delay * 1000L);
            }
            fire(EventType.START, null);
            fire(EventType.STATUS, LocaleBundle.getText("sb.ui.editor.updates.UpdatesPanel.Starting"));
            String base = SelnovikConstants.SETTINGS.getString("url.updates");
            Properties list = new Properties();
            InputStream in = open(base + LIST);
            try {
                list.load(in);
            } finally {
                in.close();
            }
            // A list without a build line reads as 0. getCurrentBuild is never below 0, so such a
            // list is always treated as up to date.
            int build = Integer.parseInt(list.getProperty("build", "0").trim());
            if (build <= SoftwareUpdateManager.getCurrentBuild()) {
                fire(EventType.UP_TO_DATE, null);
                return;
            }
            version = list.getProperty("version", String.valueOf(build));
            // Every key other than build and version is taken as a module. The order of available
            // follows stringPropertyNames, which Properties does not define.
            for (String module : list.stringPropertyNames()) {
                if (!module.equals("build") && !module.equals("version") && accepts(module)) {
                    available.put(module, list.getProperty(module).trim());
                }
            }
            if (available.isEmpty()) {
                fire(EventType.UP_TO_DATE, null);
                return;
            }
            // the listeners ask the user; the answer narrows the filter or cancels
            fire(EventType.CONFIRM, SoftwareUpdateManager.describe(available));
            // With no listener, nothing clears running, so all accepted modules are downloaded
            // without asking.
            if (!running) {
                fire(EventType.CANCELED, null);
                return;
            }
            SoftwareUpdateManager.DIR_UPDATES.mkdirs();
            for (Map.Entry<String, String> module : available.entrySet()) {
                // available was built under the old filter, and the confirmation may have narrowed
                // it, so each module is checked again here.
                if (!accepts(module.getKey())) continue;
                // A value of "lib-1600.zip:123456" gives the file name "lib-1600.zip". The size
                // after the last colon is used only by describe. A value with no colon makes
                // substring throw, which ends as ERROR.
                String file = module.getValue().substring(0, module.getValue().lastIndexOf(':'));
                fire(EventType.FILE, file);
                // The file is fetched from the same base address as the list and saved in
                // DIR_UPDATES under the server's name.
                if (!download(base + file, new File(SoftwareUpdateManager.DIR_UPDATES, file))) {
                    fire(EventType.CANCELED, null);
                    return;
                }
            }
            fire(EventType.COMPLETED, version);
        } catch (UnknownHostException e) {
            // The message of the exception is put into the localized HostUnreacheble text.
            fire(EventType.NO_SERVER, MessageFormat.format(
                LocaleBundle.getText("sb.util.updates.UpdateSoftwareThread.HostUnreacheble"), e.getMessage()));
        } catch (ConnectException e) {
            fire(EventType.NO_SERVER, e.getMessage());
        } catch (InterruptedException e) {
            fire(EventType.CANCELED, null);
        } catch (Exception e) {
            SoftwareUpdateManager.LOGGER.error("", e);
            fire(EventType.ERROR, String.valueOf(e.getMessage()));
        } finally {
            // running is false after every outcome, so isRunning reports the thread as finished.
            running = false;
        }
    }

    /**
     * Matching is exact: the filter "lib;help" accepts "lib" and "help" but not "lib2". A null
     * filter accepts every module.
     */
    protected boolean accepts(String module) {
        if (filter == null) return true;
        for (String part : filter.split(";")) {
            if (part.equals(module)) return true;
        }
        return false;
    }

    protected InputStream open(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        // Any status other than 200, such as 404, becomes an IOException and is reported as ERROR.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(address + ": " + connection.getResponseCode());
        }
        return connection.getInputStream();
    }

    /** @return false when the update was cancelled during the transfer */
    protected boolean download(String address, File target) throws IOException {
        InputStream in = open(address);
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Cancellation is checked after each read. On return the part of the file already
                // written stays in DIR_UPDATES, where wipeDownloaded can remove it as a zip.
                if (!running) return false;
                out.write(buffer, 0, len);
                // The value is the byte count of this chunk only, at most 8192, not a running
                // total, so a listener must add the values up itself.
                fire(EventType.TRANSFER, len);
            }
            return true;
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * Listeners are called one after another on the calling thread, which inside run is this
     * update thread and not the Swing event thread.
     */
    protected void fire(EventType type, Object value) {
        UpdateEvent event = new UpdateEvent(this, type, value);
        for (UpdateListener listener : listeners) {
            listener.updated(event);
        }
    }
}
