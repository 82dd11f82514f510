/*
 * Runs one GET off the main thread as an AsyncTask. onStart fires on the UI thread before the
 * request, the fetch runs in the background, and onFinish then gets the body or null. The URL and
 * User-Agent are fixed at construction, so arguments passed to execute are not read.
 */
package com.dorrorix.from4shared.aku;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;

/**
 * Plain, unsigned GET. The body comes back on a 2xx answer, else null.
 */
public class PlainRequestTask extends AsyncTask<String, String, String> {

    private final String smartUrl;
    private final String ua;
    private final Response response;

    /**
     * @param userAgent the User-Agent header; null sends the app's own.
     */
    public PlainRequestTask(Context context, String url, String userAgent, Response response) {
        this.smartUrl = url;
        this.ua = userAgent != null ? userAgent : new GlobalUtils(context).getUA();
        this.response = response;
    }

    @Override
    protected void onPreExecute() {
        response.onStart();
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(smartUrl).openConnection();
            conn.setRequestProperty("User-Agent", ua);
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.connect();

            // The status is tested as text starting with "20". Codes such as 200 or 204 pass,
            // while 301 or 404 fall through to return null.
            if (StringUtils.startsWith(String.valueOf(conn.getResponseCode()), "20")) {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 8192);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line endings, so each line gets a '\n' back, and the returned
                    // body ends with one whenever any line was read.
                    sb.append(line).append('\n');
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
        // Reached on a non-matching status and after a caught IOException, so null covers both.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        response.onFinish(result);
    }

    public interface Response {
        void onStart();

        void onFinish(String data);
    }
}
