/*
 * Stand-in for the layouts server (url.layouts): answers with the layout INSERT statements of
 * the layouts.sql file in its folder, as sb.util.updates.LayoutsManager.updateLayouts reads them.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;

public class LayoutsServer extends StandInServer {

    public LayoutsServer(File folder) {
        super(folder);
    }

    public void handle(HttpExchange exchange) throws IOException {
        readBody(exchange);
        File layouts = new File(folder, "layouts.sql");
        StringBuilder out = new StringBuilder();
        if (layouts.isFile()) {
            for (String line : Files.readAllLines(layouts.toPath())) {
                if (line.toUpperCase().contains("INSERT") || line.toUpperCase().contains("VALUES")) {
                    out.append(line).append('\n');
                }
            }
        } else {
            out.append("ERROR no layouts\n");
        }
        reply(exchange, out.toString());
    }
}
