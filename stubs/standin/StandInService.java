// Stand-in for the online services the app's clients call (GIPHY, Tenor v1, the link-info API
// and the hosts of their media), answering from GIF and MP4 files it is given. Tests start it;
// the app never does.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS server on the loopback address, port 443 (the port the clients' https URLs imply),
 * serving every host below by the request's Host header. Clients reach it under the hosts the
 * code names through a hosts file that maps these names to 127.0.0.1 (-Djdk.net.hosts.file), and
 * trust it through its certificate (-Djavax.net.ssl.trustStore, the same PKCS12 file whose key
 * entry the server uses). The keystore was made with:
 * keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 -dname CN=standin
 * -ext SAN=dns:api.giphy.com,dns:media.giphy.com,dns:api.tenor.com,dns:media.tenor.com,
 * dns:info-a.downloads.example,dns:info-b.downloads.example,dns:media.downloads.example
 * -storetype PKCS12 -keystore standin.p12 -storepass standin
 * <ul>
 * <li>api.giphy.com: GET /v1/{gifs|stickers}/{trending|search}?api_key=&amp;q=&amp;limit=&amp;offset=
 * in the JSON the GIPHY SDK parses (data[] of media with images.original,
 * fixed_width_downsampled, downsized ..., pagination, meta); 401 without api_key.</li>
 * <li>api.tenor.com: GET /v1/{trending|search}?key=&amp;q=&amp;limit= as Tenor v1 answered it
 * (results[] of id and media[] of gif, mediumgif, tinygif with url and dims); 401 without key.</li>
 * <li>info-a./info-b.downloads.example: GET /api/info?url=&lt;page&gt; → {"info":{url,title,ext}}
 * for a page given by {@link #addVideo}; HTTP 500 for any other page (the extractor failed).</li>
 * <li>media.giphy.com/media/&lt;id&gt;/*, media.tenor.com/images/&lt;id&gt;/*,
 * media.downloads.example/videos/&lt;id&gt;.mp4: the files themselves.</li>
 * </ul>
 * Search matches the query's words against an item's id and tags. {@link #setStatus} makes every
 * API answer an error status instead (a service that is down).
 */
public class StandInService {

    public static final String GIPHY_API = "api.giphy.com";
    public static final String GIPHY_MEDIA = "media.giphy.com";
    public static final String TENOR_API = "api.tenor.com";
    public static final String TENOR_MEDIA = "media.tenor.com";
    public static final String VIDEO_MEDIA = "media.downloads.example";
    private static final int PORT = 443;

    private static final class Item {
        final String id;
        final File file;
        final boolean sticker;
        final List<String> tags;
        final int width;
        final int height;

        Item(String id, File file, boolean sticker, List<String> tags, int width, int height) {
            this.id = id;
            this.file = file;
            this.sticker = sticker;
            this.tags = tags;
            this.width = width;
            this.height = height;
        }
    }

    private final Map<String, Item> gifs = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String[]> videos = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, File> videoFiles = Collections.synchronizedMap(new HashMap<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile int status;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "standin");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Starts serving with the key in a PKCS12 keystore. A port still held by another run is
     * waited for (up to a minute); binding port 443 needs root or
     * net.ipv4.ip_unprivileged_port_start &lt;= 443.
     */
    public StandInService(File keyStore, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer bound = null;
        for (int attempt = 0; bound == null; attempt++) {
            try {
                bound = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            } catch (BindException e) {
                if (attempt >= 120 || !String.valueOf(e.getMessage()).contains("in use")) {
                    throw new IOException("cannot bind 127.0.0.1:" + PORT
                            + " (needs root or net.ipv4.ip_unprivileged_port_start<=" + PORT + ")", e);
                }
                Thread.sleep(500);
            }
        }
        server = bound;
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves a GIF under GIPHY (gifs) and Tenor; returns its id (the file name up to '.'). */
    public String addGif(File gif, String... tags) throws IOException {
        return add(gif, false, tags);
    }

    /** Serves a GIF as a GIPHY sticker; returns its id. */
    public String addSticker(File gif, String... tags) throws IOException {
        return add(gif, true, tags);
    }

    /** Lets the link-info API answer for a video page with this MP4, title and ext "mp4". */
    public void addVideo(String pageUrl, String title, File mp4) {
        String id = "v" + videoFiles.size();
        videoFiles.put(id, mp4);
        videos.put(pageUrl, new String[]{id, title});
    }

    /** The URL the stand-in gives for a GIF's original rendition on GIPHY. */
    public static String giphyUrl(String id) {
        return "https://" + GIPHY_MEDIA + "/media/" + id + "/giphy.gif";
    }

    /** 0 for normal answers, else the HTTP status every API request gets. */
    public void setStatus(int status) {
        this.status = status;
    }

    /** Every request so far as "host path?query", oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private String add(File gif, boolean sticker, String... tags) throws IOException {
        String id = gif.getName().replaceFirst("\\..*$", "").replaceAll("[^A-Za-z0-9]", "");
        byte[] header = new byte[10];
        try (RandomAccessFile in = new RandomAccessFile(gif, "r")) {
            in.readFully(header);
        }
        int width = (header[6] & 0xFF) | (header[7] & 0xFF) << 8;
        int height = (header[8] & 0xFF) | (header[9] & 0xFF) << 8;
        List<String> words = new ArrayList<>();
        for (String tag : tags) {
            words.add(tag.toLowerCase(Locale.ROOT));
        }
        gifs.put(id, new Item(id, gif, sticker, words, width, height));
        return id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(host + path + (query != null ? "?" + query : ""));
            Map<String, String> params = params(query);
            if (host.equals(GIPHY_API) || host.equals(TENOR_API) || host.matches("info-[ab]\\.downloads\\.example")) {
                if (status != 0) {
                    send(exchange, status, "application/json", "{\"message\":\"unavailable\"}");
                } else if (host.equals(GIPHY_API)) {
                    giphy(exchange, path, params);
                } else if (host.equals(TENOR_API)) {
                    tenor(exchange, path, params);
                } else {
                    info(exchange, path, params);
                }
            } else if (host.equals(GIPHY_MEDIA) && path.startsWith("/media/")
                    || host.equals(TENOR_MEDIA) && path.startsWith("/images/")) {
                Item item = gifs.get(path.split("/")[2]);
                file(exchange, item != null ? item.file : null, "image/gif");
            } else if (host.equals(VIDEO_MEDIA) && path.startsWith("/videos/")) {
                file(exchange, videoFiles.get(path.substring(8).replaceFirst("\\.mp4$", "")), "video/mp4");
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void giphy(HttpExchange exchange, String path, Map<String, String> params) throws IOException, JSONException {
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[1].equals("v1") || !parts[2].matches("gifs|stickers")
                || !parts[3].matches("trending|search")) {
            send(exchange, 404, "application/json", "{\"message\":\"not found\"}");
            return;
        }
        if (params.get("api_key") == null) {
            send(exchange, 401, "application/json", "{\"message\":\"No API key found in request.\"}");
            return;
        }
        List<Item> found = find(parts[2].equals("stickers"), parts[3].equals("search") ? params.get("q") : null,
                number(params.get("offset"), 0), number(params.get("limit"), 25));
        JSONArray data = new JSONArray();
        for (Item item : found) {
            JSONObject images = new JSONObject();
            String base = "https://" + GIPHY_MEDIA + "/media/" + item.id + "/";
            images.put("original", image(base + "giphy.gif", item.width, item.height, item.file.length()));
            images.put("downsized", image(base + "giphy-downsized.gif", item.width, item.height, item.file.length()));
            images.put("fixed_width", image(base + "200w.gif", item.width, item.height, item.file.length()));
            images.put("fixed_width_downsampled", image(base + "200w_d.gif", item.width, item.height, item.file.length()));
            images.put("fixed_height_small", image(base + "100.gif", item.width, item.height, item.file.length()));
            data.put(new JSONObject().put("type", item.sticker ? "sticker" : "gif").put("id", item.id)
                    .put("slug", item.id).put("url", "https://giphy.com/gifs/" + item.id)
                    .put("rating", "g").put("images", images));
        }
        JSONObject body = new JSONObject().put("data", data)
                .put("pagination", new JSONObject().put("total_count", data.length()).put("count", data.length())
                        .put("offset", number(params.get("offset"), 0)))
                .put("meta", new JSONObject().put("status", 200).put("msg", "OK").put("response_id", "standin"));
        send(exchange, 200, "application/json", body.toString());
    }

    private static JSONObject image(String url, int width, int height, long size) throws JSONException {
        return new JSONObject().put("url", url).put("width", String.valueOf(width))
                .put("height", String.valueOf(height)).put("size", String.valueOf(size));
    }

    private void tenor(HttpExchange exchange, String path, Map<String, String> params) throws IOException, JSONException {
        if (!path.equals("/v1/trending") && !path.equals("/v1/search")) {
            send(exchange, 404, "application/json", "{\"error\":\"not found\"}");
            return;
        }
        if (params.get("key") == null) {
            send(exchange, 401, "application/json", "{\"error\":\"Invalid key\"}");
            return;
        }
        JSONArray results = new JSONArray();
        for (Item item : find(false, path.endsWith("search") ? params.get("q") : null, 0, number(params.get("limit"), 20))) {
            JSONObject media = new JSONObject();
            for (String format : new String[]{"gif", "mediumgif", "tinygif"}) {
                media.put(format, new JSONObject()
                        .put("url", "https://" + TENOR_MEDIA + "/images/" + item.id + "/" + format + ".gif")
                        .put("dims", new JSONArray().put(item.width).put(item.height)).put("size", item.file.length()));
            }
            results.put(new JSONObject().put("id", item.id).put("title", "").put("media", new JSONArray().put(media)));
        }
        send(exchange, 200, "application/json", new JSONObject().put("results", results).put("next", "0").toString());
    }

    private void info(HttpExchange exchange, String path, Map<String, String> params) throws IOException, JSONException {
        String[] video = path.equals("/api/info") && params.get("url") != null ? videos.get(params.get("url")) : null;
        if (video == null) {
            send(exchange, 500, "application/json", "{\"error\":\"Unsupported URL\"}");
            return;
        }
        JSONObject info = new JSONObject().put("url", "https://" + VIDEO_MEDIA + "/videos/" + video[0] + ".mp4")
                .put("title", video[1]).put("ext", "mp4");
        send(exchange, 200, "application/json", new JSONObject().put("info", info).toString());
    }

    private List<Item> find(boolean stickers, String query, int offset, int limit) {
        List<Item> found = new ArrayList<>();
        synchronized (gifs) {
            for (Item item : gifs.values()) {
                if (item.sticker == stickers && (query == null || matches(item, query))) {
                    found.add(item);
                }
            }
        }
        int from = Math.min(Math.max(offset, 0), found.size());
        return new ArrayList<>(found.subList(from, Math.min(found.size(), from + Math.max(limit, 0))));
    }

    private static boolean matches(Item item, String query) {
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!word.isEmpty() && (item.id.toLowerCase(Locale.ROOT).contains(word) || item.tags.contains(word))) {
                return true;
            }
        }
        return false;
    }

    private static int number(String value, int otherwise) {
        try {
            return value != null ? Integer.parseInt(value) : otherwise;
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static Map<String, String> params(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void file(HttpExchange exchange, File file, String type) throws IOException {
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, file.length() > 0 ? file.length() : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
