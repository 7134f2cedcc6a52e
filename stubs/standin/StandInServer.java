/*
 * Base of the stand-in servers (stubs/standin/...), which replace outside servers: an HTTP server
 * on 127.0.0.1 with an ephemeral port that hands every request to handle.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class StandInServer {
    private HttpServer server;
    protected String base;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return base;
    }

    protected abstract void handle(HttpExchange exchange) throws IOException;
}
