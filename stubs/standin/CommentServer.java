/*
 * Stand-in for the server that receives comments and error reports (url.errors): appends each
 * posted form (email, name, message, trace, version, os ...) to comments.log in its folder.
 */
package standin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

public class CommentServer extends StandInServer {

    public CommentServer(File folder) {
        super(folder);
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(readBody(exchange), StandardCharsets.UTF_8));
        if (!form.containsKey("message")) {
            reply(exchange, "ERROR no message\n");
            return;
        }
        synchronized (this) {
            FileWriter log = new FileWriter(new File(folder, "comments.log"), true);
            log.write("--- " + new Date() + "\n");
            for (Map.Entry<String, String> field : form.entrySet()) {
                log.write(field.getKey() + ": " + field.getValue() + "\n");
            }
            log.close();
        }
        reply(exchange, "Received message " + form.get("message").length() + " characters\n");
    }
}
