/*
 * Fetches a text body from a remote endpoint on a background thread and hands it to a
 * caller-supplied callback. The constructor computes the user agent and a signature once.
 * doInBackground sends the signature and the privateToken flag in the query string, with the user
 * agent and package name as headers. Response.onStart runs before the request and
 * Response.onFinish after it, receiving either the whole body or null.
 */
package com.dorrorix.from4shared.aku;

import android.content.Context;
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

public class MusicListTask extends AsyncTask<String, String, String> {
    private final Context context;
    private final Response response;
    private final Boolean privateToken;
    private final String ua;
    private final String signature;

    public MusicListTask(Context mContext, Boolean mPrivate, Response mResponse) {
        context = mContext;
        response = mResponse;
        privateToken = mPrivate;

        GlobalUtils globalUtils = new GlobalUtils(mContext);
        NganjukUtils nganjukUtils = new NganjukUtils(mContext);

        String unixTime = globalUtils.stringUnixTime();
        ua = globalUtils.getUA();
        String nganjukKey = mContext.getResources().getString(R.string.nganjuk_key);
        // The signature is built from the time read when the task is constructed, not when execute
        // later runs, so a task created long before it executes sends that earlier value.
        signature = nganjukUtils.getSignature(unixTime, nganjukKey);
    }

    @Override
    protected void onPreExecute() {
        response.onStart();
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            // String concatenation renders the Boolean flag as "true" or "false" in the query.
            URL url = new URL("http://api.example/4shared/4shared_Music.php?" + signature + "&privateToken=" + privateToken);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", ua);
            conn.setRequestProperty("X-Client-Name", context.getApplicationContext().getPackageName());
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            Charset UTF_8 = Charset.forName("UTF-8");
            // Both branches select UTF-8; the StandardCharsets constant is only used from KitKat
            // (API 19) up, where it exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                UTF_8 = StandardCharsets.UTF_8;
            }

            final int httpCode = conn.getResponseCode();
            // The status is compared as decimal text, so a code such as 200 or 204 is read, while
            // 304 or 404 skips the body and falls through to return null.
            if (StringUtils.startsWith(String.valueOf(httpCode), "20")) {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, UTF_8), 8192);

                String line;
                StringBuilder sb = new StringBuilder();

                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators, so each line gets "\n" back and a
                    // non-empty body always ends with a newline.
                    sb.append(line).append("\n");
                }
                is.close();

                return sb.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Releases the connection and its stream on every path.
            if (conn != null) conn.disconnect();
        }

        // Reached on a status outside the "20" prefix or on an IOException, so onFinish receives
        // null and callers must check for it.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        response.onFinish(result);
    }

    public interface Response {
        void onStart();

        void onFinish(String result);
    }
}
