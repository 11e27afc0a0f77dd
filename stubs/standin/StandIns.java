/*
 * Starts every stand-in server of this folder on this machine, on the ports that the
 * selnovik-settings bundle's url.* addresses name, each keeping its files in a folder under the
 * one given (default: standin-data).  java -cp ... standin.StandIns [folder]
 */
package standin;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

public class StandIns {

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : "standin-data");
        ResourceBundle settings = ResourceBundle.getBundle("selnovik-settings");
        start(new UpdateServer(new File(root, "updates")), settings, "url.updates");
        start(new PublishServer(new File(root, "published")), settings, "url.publish");
        start(new CommentServer(new File(root, "comments")), settings, "url.errors");
        start(new LayoutsServer(new File(root, "layouts")), settings, "url.layouts");
        start(new KeyServer(new File(root, "keys")), settings, "url.keys");
    }

    static void start(StandInServer server, ResourceBundle settings, String key) throws Exception {
        URL url = new URL(settings.getString(key));
        server.start(url.getPort());
        System.out.println(key + " -> " + server.getClass().getSimpleName() + " on port " + server.getPort()
                + ", files in " + server.folder);
    }
}
