/*
 * Stand-in for the servers the app calls, which can't be had here: api.example (the remote
 * config), api.4shared.com (ping, OAuth token, file info, download link), www.4shared.com (file
 * listing, previews, downloads, thumbnails) and www.googleapis.com (web search). It serves them
 * all on 127.0.0.1, ports 80 and 443, from the data set in stubs/data; the JVM is pointed at it by
 * -Djdk.net.hosts.file=stubs/hosts and trusts its certificate by -Djavax.net.ssl.trustStore.
 * It runs in a JVM of its own (Host.servers() in the tests starts it), outside Robolectric's sandbox.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the app's remote-config, 4shared API, 4shared web and web-search requests from the JSON
 * data set, so tests can run the app against canned responses. The constructor loads the settings
 * and the file and user lists, and main binds one shared handler to both an HTTP and an HTTPS
 * server. Requests are routed by Host header and path to config, api, web or search, which read
 * the loaded data, and each reply goes out through send. The tokens map is the only state that
 * changes while serving: /oauth/token adds to it, and signed reads it to accept later API calls.
 */
public final class Servers {

    /**
     * Holds the "config", "private_token" and "nganjuk_key" entries that config and signed read on
     * every request.
     */
    private final JSONObject settings;
    /**
     * Kept in the order of files.json, which is the order find, correct and file walk, and so the
     * tie order before sorting.
     */
    private final List<JSONObject> files = new ArrayList<>();
    /**
     * Login mapped to the plain password; a login listed twice keeps its last password.
     */
    private final Map<String, String> users = new HashMap<>();
    /** Tokens it issued (and the private one), each with its secret. */
    private final Map<String, String> tokens = new HashMap<>();

    /**
     * A missing file or a missing key ("files", "users", "private_token" and the fields inside
     * them) makes construction throw, so the servers never start on a partial data set.
     */
    private Servers(String dir) throws IOException, JSONException {
        settings = new JSONObject(read(dir + "/data/settings.json"));
        JSONObject data = new JSONObject(read(dir + "/data/files.json"));
        JSONArray list = data.getJSONArray("files");
        for (int i = 0; i < list.length(); i++) {
            files.add(list.getJSONObject(i));
        }
        JSONArray userList = data.getJSONArray("users");
        for (int i = 0; i < userList.length(); i++) {
            users.put(userList.getJSONObject(i).getString("login"), userList.getJSONObject(i).getString("password"));
        }
        JSONObject pvt = settings.getJSONObject("private_token");
        // Seeding the private token here lets API calls signed with it pass signed without any
        // /oauth/token exchange.
        tokens.put(pvt.getString("oauth_token"), pvt.getString("oauth_token_secret"));
    }

    /** Serves until the process ends: java -cp ... standin.Servers */
    public static void main(String[] args) throws Exception {
        // The data directory is taken from the stubs.dir property, "stubs" when unset.
        Servers servers = new Servers(System.getProperty("stubs.dir", "stubs"));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        // Both servers share this handler and this instance, so a token issued over one scheme is
        // accepted over the other.
        http.createContext("/", servers::handle);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", servers::handle);
        // start returns at once; main then ends, but the servers keep answering on their own
        // dispatcher threads.
        http.start();
        https.start();
        System.out.println("stand-in servers ready");
    }

    private static SSLContext sslContext() throws Exception {
        // The file named by javax.net.ssl.trustStore also serves as the key store, so it must hold
        // the server's private key as well as the certificate clients trust; that property must be
        // set or the FileInputStream below fails.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; no client certificate is
        // asked for.
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Drops a trailing port, so "api.4shared.com:443" and "api.4shared.com" route alike;
            // the scheme plays no part in routing.
            String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            // Parameters are URL-decoded once here, so every handler and the signature check see
            // decoded values.
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            if (host.equals("api.example") && path.equals("/4shared/4shared_Music.php")) {
                config(ex, q);
            } else if (host.equals("api.4shared.com")) {
                api(ex, path, q);
            } else if (host.equals("www.4shared.com")) {
                web(ex, path, q);
            } else if (host.equals("www.googleapis.com") && path.equals("/customsearch/v1element")) {
                search(ex, q);
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.getMessage());
        }
    }

    private void config(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        JSONObject out;
        // Any time value is accepted as long as sign is its keyed digest under nganjuk_key.
        if (NganjukSakti.checkSignature(q.get("time"), q.get("sign"), settings.getString("nganjuk_key"))) {
            // Copied through its text so adding "error" and the token fields leaves the stored
            // settings unchanged.
            out = new JSONObject(settings.getJSONObject("config").toString());
            out.put("error", false);
            // The private token is returned only when privateToken is exactly "true".
            if ("true".equals(q.get("privateToken"))) {
                JSONObject pvt = settings.getJSONObject("private_token");
                out.put("oauth_token", pvt.getString("oauth_token"));
                out.put("oauth_token_secret", pvt.getString("oauth_token_secret"));
            }
        } else {
            // A bad signature still answers 200; callers must read the "error" flag to tell.
            out = new JSONObject().put("error", true).put("message", "bad signature");
        }
        send(ex, 200, "application/json", out.toString());
    }

    private void api(HttpExchange ex, String path, Map<String, String> q) throws IOException, JSONException {
        // Ping needs no OAuth header; every other API path goes through signed first.
        if (path.equals("/dev/ping.jsp")) {
            send(ex, 200, "text/plain", "PONG");
            return;
        }
        if (!signed(ex, path, q)) {
            send(ex, 401, "text/plain", "invalid signature");
            return;
        }
        // The leading slash yields an empty first part: "/v1_1/files/abc" splits into "", "v1_1",
        // "files", "abc", so the id is parts[3] and a match needs exactly four parts.
        String[] parts = path.split("/");
        if (path.equals("/oauth/token")) {
            String password = users.get(q.get("sauth_login"));
            // The client must send the lowercase hex SHA-1 of the password, not the password
            // itself; an unknown login fails the same way.
            if (password == null || !sha1(password).equals(q.get("sauth_password"))) {
                send(ex, 401, "text/plain", "invalid login");
                return;
            }
            // The secret is derived from the new token and the password, and stored so signed
            // accepts later calls made with this pair; the reply is form-encoded, not JSON.
            String token = "t" + Long.toHexString(System.nanoTime());
            String secret = sha1(token + password);
            tokens.put(token, secret);
            send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret);
        } else if (parts.length == 4 && path.startsWith("/v1_1/files/") && file(parts[3]) != null) {
            send(ex, 200, "application/json", file(parts[3]).toString());
        } else if (parts.length == 5 && path.startsWith("/v1_2/files/") && parts[4].equals("download")
                && file(parts[3]) != null) {
            // The redirect lands on web(), whose "download" branch takes the id from the segment
            // after "/download/".
            ex.getResponseHeaders().set("Location", "http://www.4shared.com/download/" + parts[3] + "/"
                    + file(parts[3]).getString("name"));
            // An empty body is sent with length -1, meaning no body.
            send(ex, 302, "text/plain", "");
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    /** Checks the OAuth 1.0a header: the consumer, a token it issued and the HMAC-SHA1 signature. */
    private boolean signed(HttpExchange ex, String path, Map<String, String> q) throws JSONException {
        // A missing or non-OAuth header gives an empty map, so the token lookup below finds
        // nothing and the call is refused.
        Map<String, String> oauth = NganjukSakti.parseHeader(ex.getRequestHeaders().getFirst("Authorization"));
        JSONObject config = settings.getJSONObject("config");
        String secret = tokens.get(oauth.get("oauth_token"));
        if (secret == null || !config.getString("oauth_consumer_key").equals(oauth.get("oauth_consumer_key"))) {
            return false;
        }
        String expected = NganjukSakti.sign("GET", "https://api.4shared.com" + path, q, oauth,
                config.getString("oauth_consumer_screet"), secret);
        return expected.equals(oauth.get("oauth_signature"));
    }

    private void web(HttpExchange ex, String path, Map<String, String> q) throws IOException, JSONException {
        String[] parts = path.split("/");
        if (path.equals("/web/rest/v1_1/files.json")) {
            List<JSONObject> found = find(q.get("query"), q.get("type"));
            // Sort is "field,direction": "downloads_monthly" and "downloads" pick those counts,
            // any other field (the default "time" too) picks "modified".
            String[] sort = q.getOrDefault("sort", "time,desc").split(",");
            String key = sort[0].equals("downloads_monthly") ? "downloadsMonthly" : sort[0].equals("downloads") ? "downloads" : "modified";
            // Counts are zero-padded to twelve digits so text order matches numeric order (7
            // becomes "000000000007", before 42's "000000000042"); this holds only for
            // non-negative counts under twelve digits, while "modified" is compared as text.
            Comparator<JSONObject> order = Comparator.comparing(f -> key.equals("modified")
                    ? f.optString(key) : String.format("%012d", f.optLong(key)));
            // Descending unless the second part is exactly "asc", e.g. "downloads,asc".
            found.sort(sort.length > 1 && sort[1].equals("asc") ? order : order.reversed());
            send(ex, 200, "application/json", new JSONObject().put("files",
                    new JSONArray(page(found, q.get("offset"), q.get("limit")))).toString());
        } else if (parts.length >= 3 && (parts[1].equals("preview") || parts[1].equals("download"))
                && file(parts[2].replace(".mp3", "")) != null) {
            // The body is the file's "md5" field as text, whichever of /preview/id.mp3 or
            // /download/id/name was asked.
            send(ex, 200, "audio/mpeg", file(parts[2].replace(".mp3", "")).getString("md5"));
        } else if (parts.length == 3 && parts[1].equals("thumb") && file(parts[2].replace(".png", "")) != null) {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            // The colour comes from the hash of the "id.png" segment, so one id always gets the
            // same solid 48-by-48 square.
            Color color = new Color(Math.abs(parts[2].hashCode()) % 0xFFFFFF);
            for (int x = 0; x < 48; x++) {
                for (int y = 0; y < 48; y++) {
                    image.setRGB(x, y, color.getRGB());
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(ex, 200, "image/png", png.toByteArray());
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private void search(HttpExchange ex, Map<String, String> q) throws IOException, JSONException {
        // An absent q searches with no words, which find treats as matching every file.
        String query = q.getOrDefault("q", "");
        JSONObject out = new JSONObject();
        List<JSONObject> found = find(query, null);
        // Correction is tried only when the query matches nothing; the spelling block appears only
        // when a word was actually changed.
        if (found.isEmpty()) {
            String corrected = correct(query);
            if (corrected != null) {
                found = find(corrected, null);
                out.put("spelling", new JSONObject().put("correctedQuery", corrected));
            }
        }
        JSONArray results = new JSONArray();
        // start serves as a zero-based offset and num as the page size, both through page.
        for (JSONObject f : page(found, q.get("start"), q.get("num"))) {
            JSONObject result = new JSONObject();
            result.put("unescapedUrl", "https://www.4shared.com/mp3/" + f.getString("id") + "/" + f.getString("name") + ".html");
            result.put("titleNoFormatting", f.getString("name"));
            // A file without thumbnailUrl, or with it null, gets no richSnippet.
            if (!f.isNull("thumbnailUrl")) {
                result.put("richSnippet", new JSONObject().put("cseImage", new JSONObject().put("src", f.getString("thumbnailUrl"))));
            }
            results.put(result);
        }
        send(ex, 200, "application/json", out.put("results", results).toString());
    }

    /** Files whose name holds every word of the query (any case), of the type when given. */
    private List<JSONObject> find(String query, String type) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject f : files) {
            // Underscores count as spaces and matching is by substring, so the word "love" also
            // matches "lovely"; a query with no words keeps every file of the type.
            String name = f.optString("name").toLowerCase().replace('_', ' ');
            // The type is checked as the name's extension, case-insensitively.
            boolean match = type == null || name.endsWith("." + type.toLowerCase());
            for (String word : words(query)) {
                match &= name.contains(word);
            }
            if (match) {
                out.add(f);
            }
        }
        return out;
    }

    /** The query with each word that no name holds replaced by a name's word one or two edits away. */
    private String correct(String query) {
        List<String> known = new ArrayList<>();
        for (JSONObject f : files) {
            // Extensions are stripped first so "song.mp3" contributes "song" and not "mp3".
            known.addAll(words(f.optString("name").replace('_', ' ').replaceAll("\\.\\w+$", "")));
        }
        List<String> out = new ArrayList<>();
        boolean changed = false;
        for (String word : words(query)) {
            String best = word;
            // Known words stay; for others the closest candidate under distance 3 wins, and with
            // the strict comparison the first such candidate in file order wins ties; "lve"
            // becomes "love" at distance 1.
            if (!known.contains(word)) {
                int bestDistance = 3;
                for (String candidate : known) {
                    int d = distance(word, candidate);
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = candidate;
                    }
                }
            }
            changed |= !best.equals(word);
            out.add(best);
        }
        // Null, not the query, when nothing changed, so search adds no spelling block.
        return changed ? String.join(" ", out) : null;
    }

    private static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        // Splits on runs of anything but letters and digits: "Hello, World-2" gives hello, world,
        // 2; the empty piece from a leading separator is dropped.
        for (String w : (text == null ? "" : text.toLowerCase()).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) {
                out.add(w);
            }
        }
        return out;
    }

    /**
     * Edit distance (insert, delete, substitute, each costing 1) kept in two rows of length b+1;
     * distance("lve", "love") is 1.
     */
    private static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            prev[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int[] cur = new int[b.length() + 1];
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            }
            prev = cur;
        }
        return prev[b.length()];
    }

    private static List<JSONObject> page(List<JSONObject> all, String offset, String limit) {
        // An offset past the end clamps to an empty page; the limit defaults to 20, and text that
        // is not a number makes parseInt throw.
        int from = Math.min(all.size(), offset == null ? 0 : Integer.parseInt(offset));
        int to = Math.min(all.size(), from + (limit == null ? 20 : Integer.parseInt(limit)));
        return all.subList(from, to);
    }

    /**
     * Linear search; with duplicate ids the first in files.json wins.
     */
    private JSONObject file(String id) {
        for (JSONObject f : files) {
            if (f.optString("id").equals(id)) {
                return f;
            }
        }
        return null;
    }

    /**
     * A part without "=" maps to an empty value; a repeated key keeps its last value.
     */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new TreeMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                String[] kv = part.split("=", 2);
                out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return out;
    }

    /**
     * Lowercase hex, two digits per byte, the same form /oauth/token compares against.
     */
    static String sha1(String text) {
        try {
            return NganjukSakti.hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // HttpExchange takes -1 as "no body" and 0 as chunked, so an empty body must be sent as
        // -1.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
