// Stand-in for the update service (not Modrinth): on 127.0.0.1 it answers the versions request with one version.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

    /** java -cp stand-in.jar standin.UpdateServer PORT VERSION; runs until it is killed. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("update stand-in: http://127.0.0.1:" + server.getAddress().getPort()
                + "/v2/project/Tn5E8cbn/version answers version " + args[1]);
    }

    /**
     * Serves GET /v2/project/ID/version with a versions list (newest first) whose first
     * version_number is the given version; anything else is 404. Port 0 takes a free port.
     */
    public static HttpServer start(int port, String version) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/project/", exchange -> {
            boolean versions = exchange.getRequestMethod().equals("GET")
                    && exchange.getRequestURI().getPath().matches("/v2/project/[^/]+/version");
            byte[] body = (versions ? "[{\"version_number\":\"" + version + "\",\"version_type\":\"release\"}]"
                    : "{\"error\":\"not_found\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(versions ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
