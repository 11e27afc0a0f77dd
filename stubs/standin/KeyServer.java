/*
 * Stand-in for the key server (url.keys), a licence server: it always refuses, answering
 * com.selnovik.key.KeysUpdater with an ERROR line for the login it was asked about.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;

public class KeyServer extends StandInServer {

    public KeyServer(File folder) {
        super(folder);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(readBody(exchange), StandardCharsets.UTF_8);
        String login = parseForm(body).get("login");
        reply(exchange, "ERROR No keys can be issued for " + (login == null ? "this request" : login) + "\n");
    }
}
