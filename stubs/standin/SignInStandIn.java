/*
 * Stand-in for the HTTP sign-in service that AuthRequest calls (http://www.cmpassport.com/openapi/authlogin).
 * The real service can't be had; this one listens on 127.0.0.1 port 80 (the hosts file points the name here),
 * records the Authorization header of every request it gets and answers in the form MobileKeyCallback reads:
 * {"resultcode":"000","mobilenumber":...}, the number made from the imsi in that header ("1" + its last 10 digits).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SignInStandIn {

    private static final Pattern IMSI = Pattern.compile("imsi=(\\d{10,})");

    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** The mobile number this stand-in gives a SIM with this imsi. */
    public static String numberFor(String imsi) {
        return "1" + imsi.substring(imsi.length() - 10);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/openapi/authlogin", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            requests.add(String.valueOf(auth));
            Matcher m = IMSI.matcher(auth == null ? "" : auth);
            String body = m.find()
                    ? "{\"resultcode\":\"000\",\"mobilenumber\":\"" + numberFor(m.group(1)) + "\"}"
                    : "{\"resultcode\":\"103\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Authorization headers of the requests received so far. */
    public List<String> requests() {
        return requests;
    }
}
