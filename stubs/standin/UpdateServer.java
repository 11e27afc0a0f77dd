/*
 * Stand-in for the update server (url.updates): serves the update list, update.properties, and
 * the module files from a folder, as sb.util.updates.UpdateSoftwareThread reads them.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;

public class UpdateServer extends StandInServer {

    public UpdateServer(File folder) {
        super(folder);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File file = new File(folder, name);
        if (name.isEmpty() || !file.isFile()) {
            reply(exchange, 404, new byte[0]);
        } else {
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }
}
