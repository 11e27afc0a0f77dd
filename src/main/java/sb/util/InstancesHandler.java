package sb.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.BufferedReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sb.ui.editor.Editor;

/**
 * Second-instance handler: the running program listens on a loopback port (written to a file in
 * the application data folder); a second start connects to it, and the running editor comes to
 * the front.
 */
public class InstancesHandler extends Thread {

    protected static final File PORT_FILE = new File(Platform.getApplicationDataDir(), "instance.port");
    /**
     * Every handler ever created, so interuptAllHandlers can reach them all. Access is
     * synchronized on the list.
     */
    protected static final List<InstancesHandler> handlers = new LinkedList<InstancesHandler>();

    protected final boolean listen;
    protected Editor editor;
    protected ServerSocket server;

    /**
     * @param listen whether this handler answers second starts; without it the handler only waits
     *        to be interrupted.
     */
    public InstancesHandler(boolean listen) {
        super("InstancesHandler");
        // Daemon, so a handler blocked in accept does not keep the program from exiting.
        setDaemon(true);
        this.listen = listen;
        synchronized (handlers) {
            handlers.add(this);
        }
    }

    public void setEditor(Editor editor) {
        this.editor = editor;
    }

    public void run() {
        // A handler that doesn't listen ends here at once; it stays in handlers until
        // interuptAllHandlers.
        if (!listen) return;
        try {
            // Port 0 lets the system choose a free port, with a backlog of 1. It is bound to
            // loopback, so other machines cannot connect.
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            PORT_FILE.getParentFile().mkdirs();
            // The port file is written only after the bind, so a second start never reads a port
            // nobody holds.
            FileWriter out = new FileWriter(PORT_FILE);
            out.write(String.valueOf(server.getLocalPort()));
            out.close();
            while (!isInterrupted()) {
                // The connection carries no data: any connect means "show the editor". interrupt()
                // closes the server socket, which makes accept throw and ends the loop.
                Socket socket = server.accept();
                socket.close();
                // Swing calls go on the event thread. editor is null until setEditor runs, and
                // then the request is dropped.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        if (editor != null) {
                            editor.setVisible(true);
                            editor.toFront();
                        }
                    }
                });
            }
        } catch (IOException e) {
            Logger.getLogger(InstancesHandler.class).debug("instances handler stopped", e);
        }
    }

    public void interrupt() {
        super.interrupt();
        try {
            if (server != null) {
                server.close();
                // The port file is deleted only by a handler that opened a server.
                PORT_FILE.delete();
            }
        } catch (IOException e) {
            Logger.getLogger(InstancesHandler.class).debug("", e);
        }
    }

    /** Stops every handler started in this program. */
    public static void interuptAllHandlers() {
        synchronized (handlers) {
            for (InstancesHandler handler : handlers) {
                handler.interrupt();
            }
            handlers.clear();
        }
    }

    /**
     * @return true when a running program answered on the port it wrote down
     */
    public static boolean notifyRunningInstance() {
        if (!PORT_FILE.exists()) return false;
        try {
            BufferedReader in = new BufferedReader(new FileReader(PORT_FILE));
            // A missing, empty or non-numeric file, or a port nobody listens on, all give false.
            int port = Integer.parseInt(in.readLine().trim());
            in.close();
            // Connecting is the whole message; the running program acts on the accept.
            new Socket(InetAddress.getLoopbackAddress(), port).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
