/*
 * Stand-in for the app's story server (the real one can't be had here): a small HTTP server on
 * 127.0.0.1 that serves the stories of stubs/server/data/stories.json, their files, the help pages,
 * and takes push registrations. Run: StoryServer <port> [data folder].
 */
package standin;

import com.evvano.biblestoryforchildren.utils.Encoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoryServer {

    private final HttpServer server;
    private final File dataDir;
    private final JSONObject stories;
    /** Every request's method and path, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The push tokens registered so far. */
    public final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());

    public StoryServer(int port, File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        this.stories = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "stories.json").toPath()),
                StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        StoryServer s = new StoryServer(Integer.parseInt(args[0]),
                new File(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("Story server on " + s.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
        String[] parts = path.split("/");

        if (path.equals("/api/book")) {
            if (!md5(q.get("device_id") + q.get("timestamp") + "YOUR_TOKEN_KEY").equals(q.get("token"))) {
                send(exchange, 401, "text/plain", new byte[0]);
                return;
            }
            JSONArray data = new JSONArray();
            JSONArray list = stories.optJSONArray(String.valueOf(q.get("lang")));
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject story = list.getJSONObject(i);
                JSONObject out = new JSONObject()
                        .put("id", story.getInt("id"))
                        .put("title", story.getString("title"))
                        .put("description", story.getString("description"))
                        .put("image_url", story.getString("cover"))
                        .put("background_music", story.getString("music"))
                        .put("base_url", baseUrl(q.get("lang"), story));
                if (story.getBoolean("inline")) {
                    out.put("contents", pages(story));
                }
                data.put(out);
            }
            json(exchange, new JSONObject().put("total", data.length()).put("data", data));
        } else if (path.equals("/api/detail")) {
            if (!md5(q.get("device_id") + q.get("timestamp") + q.get("id") + "YOUR_TOKEN_SALT").equals(q.get("token"))) {
                send(exchange, 401, "text/plain", new byte[0]);
                return;
            }
            JSONObject story = find(q.get("lang"), q.get("id"));
            if (story == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            json(exchange, new JSONObject().put("base_url", baseUrl(q.get("lang"), story)).put("data", pages(story)));
        } else if (path.equals("/api/register") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = params(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (form.get("token") == null || form.get("token").isEmpty()) {
                send(exchange, 400, "text/plain", new byte[0]);
                return;
            }
            tokens.add(form.get("token"));
            json(exchange, new JSONObject().put("status", "ok"));
        } else if (parts.length == 5 && parts[1].equals("stories") && files(find(parts[2], parts[3])).contains(parts[4])) {
            File file = new File(new File(dataDir, "files"), parts[4]);
            send(exchange, 200, parts[4].endsWith(".png") ? "image/png" : "audio/wav", Files.readAllBytes(file.toPath()));
        } else if (parts.length == 3 && parts[1].equals("help")) {
            html(exchange, "<h1>Help</h1><p>Swipe to turn the pages. Questions? Call "
                    + "<a href=\"tel:+620000000\">+62 000 000</a>.</p><p><a href=\"" + url() + path
                    + "/more\">More help</a></p>");
        } else if (parts.length == 4 && parts[1].equals("help") && parts[3].equals("more")) {
            html(exchange, "<h1>More help</h1><p>Autoplay turns the pages for you.</p>");
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private String baseUrl(String lang, JSONObject story) throws Exception {
        return url() + "/stories/" + lang + "/" + story.getInt("id");
    }

    /** Pages as the app receives them: slide and sound names go out encoded by the app's Encoder. */
    private JSONArray pages(JSONObject story) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray pages = story.getJSONArray("pages");
        for (int i = 0; i < pages.length(); i++) {
            JSONObject page = pages.getJSONObject(i);
            String sound = page.getString("sound");
            out.put(new JSONObject()
                    .put("page", i + 1)
                    .put("slide", Encoder.Encrypt(page.getString("slide")))
                    .put("sound", sound.isEmpty() ? "" : Encoder.Encrypt(sound)));
        }
        return out;
    }

    /** The names of a story's cover, music, slides and sounds: the files under its base_url. */
    private static List<String> files(JSONObject story) throws Exception {
        List<String> names = new ArrayList<>();
        if (story != null) {
            names.add(story.getString("cover"));
            names.add(story.getString("music"));
            JSONArray pages = story.getJSONArray("pages");
            for (int i = 0; i < pages.length(); i++) {
                names.add(pages.getJSONObject(i).getString("slide"));
                names.add(pages.getJSONObject(i).getString("sound"));
            }
        }
        return names;
    }

    private JSONObject find(String lang, String id) throws Exception {
        JSONArray list = stories.optJSONArray(String.valueOf(lang));
        for (int i = 0; list != null && i < list.length(); i++) {
            if (String.valueOf(list.getJSONObject(i).getInt("id")).equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static Map<String, String> params(String query) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange exchange, JSONObject body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/html; charset=utf-8",
                ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
