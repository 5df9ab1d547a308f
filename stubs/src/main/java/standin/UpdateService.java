// Stand-in (stubs/) for the mod's update-check and version-report service, on localhost. It answers
// every GET with the latest version given on its command line and prints every report posted to it.
// Usage: java -cp server.jar standin.UpdateService LATEST_VERSION [PORT]
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateService {
    public static void main(String[] args) throws IOException {
        byte[] latest = args[0].getBytes(StandardCharsets.UTF_8);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("GET")) {
                exchange.sendResponseHeaders(200, latest.length);
                exchange.getResponseBody().write(latest);
            } else {
                System.out.println("report: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(204, -1);
            }
            exchange.close();
        });
        http.start();
        System.out.println("Update service at http://localhost:" + http.getAddress().getPort() + "/");
    }
}
