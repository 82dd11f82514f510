/*
 * Stand-in for the work of the native library NganjukSakti (see stubs/native/NganjukSakti.c,
 * which calls into this class): the config request's signature and a genuine OAuth 1.0a
 * HMAC-SHA1 Authorization header. The server stand-in checks both with the same code.
 */
package standin;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class NganjukSakti {

    private static final SecureRandom RANDOM = new SecureRandom();

    private NganjukSakti() {
    }

    /** The query string put before "&privateToken=": the time and a keyed digest of it. */
    public static String signature(String unixTime, String key) {
        return "time=" + unixTime + "&sign=" + hex(hmacSha1(key, unixTime));
    }

    /** True when {@code sign} is the digest of {@code time} under {@code key}. */
    public static boolean checkSignature(String time, String sign, String key) {
        return time != null && sign != null && hex(hmacSha1(key, time)).equals(sign);
    }

    /** The user's token and secret when given, else the private ones. */
    public static String authorization(String urlPath, String urlParam, String consumerKey,
                                       String consumerSecret, String pvtToken, String pvtTokenSecret,
                                       String token, String tokenSecret) {
        boolean user = token != null && tokenSecret != null;
        Map<String, String> oauth = new LinkedHashMap<>();
        oauth.put("oauth_consumer_key", consumerKey);
        oauth.put("oauth_nonce", Long.toHexString(RANDOM.nextLong()));
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        oauth.put("oauth_token", user ? token : pvtToken);
        oauth.put("oauth_version", "1.0");
        oauth.put("oauth_signature", sign("GET", urlPath, query(urlParam), oauth, consumerSecret,
                user ? tokenSecret : pvtTokenSecret));
        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (header.length() > 6) {
                header.append(", ");
            }
            header.append(e.getKey()).append("=\"").append(encode(e.getValue())).append('"');
        }
        return header.toString();
    }

    /** Parses an "OAuth k="v", ..." header into its decoded parameters. */
    public static Map<String, String> parseHeader(String header) {
        Map<String, String> out = new LinkedHashMap<>();
        if (header != null && header.startsWith("OAuth ")) {
            for (String part : header.substring(6).split(",")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2) {
                    out.put(kv[0], decode(kv[1].replace("\"", "")));
                }
            }
        }
        return out;
    }

    /** The HMAC-SHA1 signature over the method, the URL and every parameter but the signature. */
    public static String sign(String method, String urlPath, Map<String, String> query,
                              Map<String, String> oauth, String consumerSecret, String tokenSecret) {
        TreeMap<String, String> all = new TreeMap<>(query);
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!e.getKey().equals("oauth_signature")) {
                all.put(e.getKey(), e.getValue());
            }
        }
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : all.entrySet()) {
            pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
        }
        String base = method + "&" + encode(urlPath) + "&" + encode(String.join("&", pairs));
        String key = encode(consumerSecret) + "&" + encode(tokenSecret);
        return java.util.Base64.getEncoder().encodeToString(hmacSha1(key, base));
    }

    /** Splits an already decoded query string into its parameters. */
    public static Map<String, String> query(String urlParam) {
        Map<String, String> out = new TreeMap<>();
        if (urlParam != null && !urlParam.isEmpty()) {
            for (String part : urlParam.split("&")) {
                String[] kv = part.split("=", 2);
                out.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        return out;
    }

    public static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static byte[] hmacSha1(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((key == null ? "" : key).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
