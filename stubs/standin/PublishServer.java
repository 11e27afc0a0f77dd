/*
 * Stand-in for the publishing server (url.publish): answers sb.biz.publish.OnlinePublisher's
 * password check and keeps each uploaded book as <book_id>.sef in its folder.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;

public class PublishServer extends StandInServer {
    /** What the client appends to the upload when the user cancels it. */
    static final byte[] CANCEL_FLAG = new byte[] {99, 43, 97, 43, 110, 43, 99, 43, 101, 43, 108};

    public PublishServer(File folder) {
        super(folder);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String command = exchange.getRequestHeaders().getFirst("do");
        byte[] body = readBody(exchange);
        if ("check".equals(command)) {
            reply(exchange, "confirmed\n");
        } else if ("upload".equals(command)) {
            String bookId = exchange.getRequestHeaders().getFirst("book_id");
            int end = body.length - CANCEL_FLAG.length;
            if (end >= 0 && Arrays.equals(Arrays.copyOfRange(body, end, body.length), CANCEL_FLAG)) {
                reply(exchange, "ERROR:\nUpload canceled\n");
            } else if (bookId == null || !bookId.matches("[\\w.-]+") || body.length == 0) {
                reply(exchange, "ERROR:\nMissing book\n");
            } else {
                Files.write(new File(folder, bookId + ".sef").toPath(), body);
                reply(exchange, "completed\n");
            }
        } else {
            reply(exchange, "ERROR:\nUnrecognozed request\n");
        }
    }
}
