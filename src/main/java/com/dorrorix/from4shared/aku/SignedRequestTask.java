/*
 * Performs one authorised HTTP GET off the main thread and reports back through the Response
 * callback. The constructor builds the Authorization header from the URL parts and the credentials
 * in SmartPreferences via NganjukUtils.getAuthorization, and doInBackground sends it. onPreExecute
 * and onPostExecute call onStart and onFinish. The result is the body for status codes starting
 * "20", the Location header for codes starting "30", and null for anything else or on an I/O
 * error.
 */
package com.dorrorix.from4shared.aku;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.dorrorix.from4shared.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

import wong.nganjuk.sakti.NganjukUtils;

public class SignedRequestTask extends AsyncTask<String, String, String> {

    private final String fourUrl;
    private final Response response;
    private final String Authorization;
    private final String xclient;
    private Charset utf8;

    public SignedRequestTask(Context context, String url, SignedRequestTask.Response response) {
        this.fourUrl = url;
        this.response = response;

        Resources res = context.getResources();
        SmartPreferences smartPreferences = new SmartPreferences(context);
        NganjukUtils nganjukUtils = new NganjukUtils(context);
        String nganjukKey = res.getString(R.string.nganjuk_key);
        Uri uriUrl = Uri.parse(fourUrl);
        String urlParam = uriUrl.getQuery();
        String urlPath = uriUrl.getScheme() + "://" + uriUrl.getHost() + uriUrl.getPath();
        String consumerKey = smartPreferences.getConsumerKey();
        String consumerScreet = smartPreferences.getConsumerScreet();
        String pvtToken = smartPreferences.getPvtToken();
        String pvtTokenScret = smartPreferences.getPvtTokenScret();
        String token = smartPreferences.getToken();
        // SmartPreferences seeds the token keys with empty strings, and an empty value is turned
        // into null before it is passed to getAuthorization.
        if (token.isEmpty()) {
            token = null;
        }
        String tokenSecret = smartPreferences.getTokenScret();
        if (tokenSecret.isEmpty()) {
            tokenSecret = null;
        }

        this.Authorization = nganjukUtils.getAuthorization(nganjukKey, urlPath, urlParam, consumerKey, consumerScreet, pvtToken, pvtTokenScret, token, tokenSecret);
        this.xclient = smartPreferences.getXclient();

        // StandardCharsets is available only from API 19 (KITKAT); older devices fall back to a
        // lookup by name.
        this.utf8 = Charset.forName("UTF-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.utf8 = StandardCharsets.UTF_8;
        }
    }

    protected void onPreExecute() {
        response.onStart();
    }

    /**
     * The varargs are ignored; the URL and headers all come from the constructor.
     */
    @Override
    protected String doInBackground(String... param) {

        HttpURLConnection conn = null;
        try {

            final URL url = new URL(fourUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Android");
            conn.setRequestProperty("X-Client-Version", xclient);
            conn.setRequestProperty("Authorization", Authorization);
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            // Redirects are disabled so a 3xx response reaches the branch below instead of being
            // followed.
            conn.setInstanceFollowRedirects(false);
            conn.connect();

            int httpCode = conn.getResponseCode();
            // Matches on the decimal text, so 200 or 204 read the body, 302 takes the next branch,
            // and a code such as 404 falls through to null.
            if (StringUtils.startsWith(String.valueOf(httpCode), "20")) {
                final InputStream is = conn.getInputStream();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(is, utf8), 8192);
                final StringBuilder sb = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so each line gets '\n' back, and a non-empty
                    // result ends with a newline.
                    sb.append(line + '\n');
                }

                is.close();
                return sb.toString();

            } else if (StringUtils.startsWith(String.valueOf(httpCode), "30")) {
                // Redirects are not followed; the target is returned instead
                return conn.getHeaderField("Location");
            }

        } catch (IOException e) {
            // The stack trace is printed and the task ends with null, which onFinish receives.
            e.printStackTrace();
        } finally {
            // Releases the connection and its stream on every path.
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    protected void onPostExecute(String result) {
        response.onFinish(result);
    }

    /**
     * Callback pair run on the UI thread: onStart before the request, then onFinish with the body,
     * the redirect target or null.
     */
    public interface Response {
        void onStart();

        void onFinish(String response);
    }
}
