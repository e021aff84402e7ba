package ai.xpl.android.client;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the data API server, which can't be had here: on 127.0.0.1 it hands out upload resources that
 * point at itself, keeps files PUT there and serves them by GET, and keeps posted data points with their key.
 */
public class DataApiStandIn {

    public final String baseUrl;
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> dataPoints = new CopyOnWriteArrayList<>();
    public final List<String> apiKeys = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public DataApiStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/resources_for_upload", exchange -> {
            ResourceForUpload resource = new ResourceForUpload();
            resource.url = baseUrl + "files/" + UUID.randomUUID();
            resource.urlForUpload = resource.url;
            reply(exchange, 200, new Gson().toJson(resource).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("PUT")) {
                files.put(path, exchange.getRequestBody().readAllBytes());
                reply(exchange, 200, new byte[0]);
            } else {
                byte[] file = files.get(path);
                reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            }
        });
        server.createContext("/data_points", exchange -> {
            apiKeys.add(exchange.getRequestHeaders().getFirst(DataApiClient.API_KEY_HEADER));
            dataPoints.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
