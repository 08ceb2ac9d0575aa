package catalogue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Stand-in for the theme catalogue service of the launcher's maker (a cross-promotion server, not rebuilt here).
 * A small HTTP server on this machine over a folder: /catalogue answers the folder's catalogue.json in the shape
 * the app reads ("launcher" as Base64 of its JSON object, picture names as addresses on this server);
 * any other path answers that file of the folder.
 */
public class CatalogueServer {

    private final HttpServer server;

    public CatalogueServer(File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        String base = "http://localhost:" + port + "/";
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/catalogue")) {
                    answer(exchange, 200, catalogue(folder, base).getBytes(StandardCharsets.UTF_8));
                } else {
                    File file = new File(folder, new File(path).getName());
                    answer(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                }
            } catch (JSONException e) {
                answer(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    // The catalogue as served from base: the launcher entry encoded, pictures named by their address
    public static String catalogue(File folder, String base) throws IOException, JSONException {
        JSONObject object = new JSONObject(new String(Files.readAllBytes(new File(folder, "catalogue.json").toPath()), StandardCharsets.UTF_8));
        String launcher = object.getJSONObject("launcher").toString();
        object.put("launcher", Base64.getEncoder().encodeToString(launcher.getBytes(StandardCharsets.UTF_8)));
        JSONArray themes = object.getJSONArray("themes");
        for (int i = 0; i < themes.length(); i++) {
            JSONObject theme = themes.getJSONObject(i);
            theme.put("thumbnail", base + theme.getString("thumbnail"));
            JSONArray screenshots = theme.getJSONArray("screenshots");
            for (int j = 0; j < screenshots.length(); j++) {
                screenshots.put(j, base + screenshots.getString(j));
            }
        }
        return object.toString();
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
