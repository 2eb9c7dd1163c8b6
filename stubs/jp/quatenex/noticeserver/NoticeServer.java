package jp.quatenex.noticeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the notice server, which can't be had here. It is not that server: a small JDK
 * HTTP server on 127.0.0.1 that loads its documents from a JSON data file (notice-data.json beside
 * this file) at start and computes each answer from the request and that data, in the envelope the
 * client parses ({"result": {...}}; errors {"error": "..."} with an HTTP error status). Point the
 * client at it with LineNoticeConfig.setHost(getHost()).
 * <p/>
 * Routes, below /v1/&lt;appId&gt;/android/ (another app id than the data's gives 404):
 * <ul>
 * <li>&lt;board&gt;/documents?nextSeq=&amp;categories= : a page of the board's documents, newest
 * seq first, those with seq &lt;= nextSeq when nextSeq &gt; 0, only the given categories when any</li>
 * <li>&lt;board&gt;/documents/newCount?timestamp=&amp;categories= : how many were published after
 * timestamp</li>
 * <li>&lt;board&gt;/document/&lt;id&gt; : one document, with its body</li>
 * <li>log/&lt;subCategory&gt;/&lt;id&gt;?userHash= : records a statistic log and tells how many the
 * same subCategory and id now have</li>
 * <li>&lt;board&gt;/board[/&lt;id, or pc|mobile for help&gt;]?documentId=|contentId=|size= :
 * the plain HTML page the board screen shows, one document or the list</li>
 * <li>notification/list : the notices, each banner's "image" given as an "imageUrl" on this server</li>
 * <li>banner/&lt;image&gt; : a banner image, the PNG the data file holds in base64</li>
 * </ul>
 * A new route is one {@link #route} call in the constructor.
 * <p/>
 * Start: main([port [data file]]), port 0 (the default) takes a free one.
 */
public class NoticeServer {

    public static final String DEFAULT_DATA = "stubs/jp/quatenex/noticeserver/notice-data.json";

    /** Answers one matched request; path groups are the route's regex groups. */
    public interface Route {
        void answer(HttpExchange exchange, Matcher path, Map<String, String> query) throws IOException, JSONException;
    }

    private final HttpServer server;
    private final JSONObject data;
    private final Map<Pattern, Route> routes = new LinkedHashMap<>();
    /** Every statistic log received, in order: subCategory, id, userHash. */
    public final List<String[]> logs = Collections.synchronizedList(new ArrayList<String[]>());

    public NoticeServer(int port, String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        route("([^/]+)/documents", this::documents);
        route("([^/]+)/documents/newCount", this::newCount);
        route("([^/]+)/document/([^/]+)", this::document);
        route("log/([^/]+)/([^/]+)", this::log);
        route("([^/]+)/board(?:/([^/]+))?", this::boardPage);
        route("notification/list", this::notifications);
        route("banner/([^/]+)", this::bannerImage);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        server.start();
    }

    public static NoticeServer start() throws IOException, JSONException {
        return new NoticeServer(0, DEFAULT_DATA);
    }

    /** "http://127.0.0.1:&lt;port&gt;", what LineNoticeConfig.setHost takes. */
    public String getHost() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void route(String regex, Route route) {
        routes.put(Pattern.compile("/v1/([^/]+)/android/" + regex), route);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            for (Map.Entry<Pattern, Route> entry : routes.entrySet()) {
                Matcher matcher = entry.getKey().matcher(path);
                if (matcher.matches()) {
                    if (!data.getString("appId").equals(matcher.group(1))) {
                        sendError(exchange, 404, "unknown app id " + matcher.group(1));
                    } else {
                        entry.getValue().answer(exchange, matcher, query(exchange.getRequestURI().getRawQuery()));
                    }
                    return;
                }
            }
            sendError(exchange, 404, "no route " + path);
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void documents(HttpExchange exchange, Matcher path, Map<String, String> query) throws IOException, JSONException {
        long nextSeq = Long.parseLong(query.getOrDefault("nextSeq", "0"));
        int pageSize = data.getInt("pageSize");
        JSONArray page = new JSONArray();
        long next = 0;
        for (JSONObject document : boardDocuments(path.group(2), query.get("categories"))) {
            if (nextSeq > 0 && document.getLong("seq") > nextSeq) {
                continue;
            }
            if (page.length() == pageSize) {
                next = document.getLong("seq");
                break;
            }
            JSONObject item = new JSONObject(document.toString());
            item.remove("body");
            page.put(item);
        }
        sendResult(exchange, new JSONObject().put("documents", page).put("nextSeq", next).put("hasNext", next > 0));
    }

    private void newCount(HttpExchange exchange, Matcher path, Map<String, String> query) throws IOException, JSONException {
        long since = Long.parseLong(query.getOrDefault("timestamp", "0"));
        int count = 0;
        for (JSONObject document : boardDocuments(path.group(2), query.get("categories"))) {
            if (document.getLong("timestamp") > since) {
                count++;
            }
        }
        sendResult(exchange, new JSONObject().put("count", count));
    }

    private void document(HttpExchange exchange, Matcher path, Map<String, String> query) throws IOException, JSONException {
        for (JSONObject document : boardDocuments(path.group(2), null)) {
            if (String.valueOf(document.getLong("id")).equals(path.group(3))) {
                sendResult(exchange, document);
                return;
            }
        }
        sendError(exchange, 404, "no document " + path.group(3) + " in " + path.group(2));
    }

    private void log(HttpExchange exchange, Matcher path, Map<String, String> query) throws IOException, JSONException {
        String subCategory = path.group(2);
        String id = path.group(3);
        int count = 0;
        synchronized (logs) {
            logs.add(new String[]{subCategory, id, query.getOrDefault("userHash", "")});
            for (String[] log : logs) {
                if (log[0].equals(subCategory) && log[1].equals(id)) {
                    count++;
                }
            }
        }
        sendResult(exchange, new JSONObject().put("subCategory", subCategory).put("id", id).put("count", count));
    }

    private void notifications(HttpExchange exchange, Matcher path, Map<String, String> query) throws IOException, JSONException {
        JSONArray notifications = new JSONArray(data.getJSONArray("notifications").toString());
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject notice = notifications.getJSONObject(i);
            if (notice.has("image")) {
                notice.put("imageUrl", getHost() + "/v1/" + path.group(1) + "/android/banner/" + notice.remove("image"));
            }
        }
        sendResult(exchange, new JSONObject().put("notifications", notifications).put("count", notifications.length()));
    }

    private void bannerImage(HttpExchange exchange, Matcher path, Map<String, String> query) throws IOException, JSONException {
        String image = data.getJSONObject("bannerImages").optString(path.group(2), null);
        if (image == null) {
            sendError(exchange, 404, "no banner image " + path.group(2));
        } else {
            send(exchange, 200, "image/png", Base64.getDecoder().decode(image));
        }
    }

    /**
     * The document named by the terms path, documentId or contentId with its body; else the first
     * "size" titles.
     */
    private void boardPage(HttpExchange exchange, Matcher path, Map<String, String> query) throws IOException, JSONException {
        String id = "terms".equals(path.group(2)) ? path.group(3) : query.getOrDefault("documentId", query.get("contentId"));
        int size = Integer.parseInt(query.getOrDefault("size", "20"));
        StringBuilder html = new StringBuilder("<html><body><h1>" + path.group(2) + "</h1>");
        for (JSONObject document : boardDocuments(path.group(2), null)) {
            if (id == null ? size-- > 0 : id.equals(String.valueOf(document.getLong("id")))) {
                html.append("<h2>").append(document.getString("title")).append("</h2>").append(id == null ? "" : document.getString("body"));
            }
        }
        send(exchange, 200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The documents of one board, newest seq first, of the given comma-separated categories only
     * when that is not empty.
     */
    private List<JSONObject> boardDocuments(String board, String categories) throws JSONException {
        List<String> wanted = categories == null || categories.isEmpty() ? null : Arrays.asList(categories.split(","));
        List<JSONObject> found = new ArrayList<>();
        JSONArray documents = data.getJSONArray("documents");
        for (int i = 0; i < documents.length(); i++) {
            JSONObject document = documents.getJSONObject(i);
            if (document.getString("board").equals(board)
                    && (wanted == null || wanted.contains(document.getString("category")))) {
                found.add(document);
            }
        }
        found.sort((a, b) -> Long.compare(b.optLong("seq"), a.optLong("seq")));
        return found;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    public static void sendResult(HttpExchange exchange, JSONObject result) throws IOException, JSONException {
        send(exchange, 200, "application/json; charset=utf-8", new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void sendError(HttpExchange exchange, int status, String message) throws IOException, JSONException {
        send(exchange, status, "application/json; charset=utf-8", new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException, JSONException {
        NoticeServer server = new NoticeServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("Notice server stand-in at " + server.getHost() + " (Ctrl-C stops it)");
    }
}
