/*
 * Downloads one image over HTTP on a background thread and hands the decoded Bitmap, or null, to a
 * BitmapResponse callback on the UI thread. The constructor stores the link and callback and
 * fetches a user-agent string from GlobalUtils. doInBackground sends that string, decodes only a
 * 200 response, and records a numbered reason in errorMsg on each failure path. onPostExecute
 * passes the result on with the class name prepended to that reason.
 */
package com.dorrorix.from4shared.aku;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class BitmapDownloadTask extends AsyncTask<Bitmap, Void, Bitmap> {

    private String TAG = getClass().getSimpleName();

    private Context context;
    private String link;

    /**
     * Last failure reason; it stays null on success, so the callback then receives the class name
     * followed by "null".
     */
    private String errorMsg;
    private BitmapResponse bitmapResponse;
    private String ua;

    public BitmapDownloadTask(Context context, String link, BitmapResponse bitmapResponse) {
        this.context = context;
        this.link = link;

        this.bitmapResponse = bitmapResponse;

        // get UA
        GlobalUtils globalUtils = new GlobalUtils(context);
        ua = globalUtils.getUA();

        // error
        if (context == null || link == null || link.isEmpty()) {
            // Only recorded here; doInBackground repeats the same check and skips the request, so
            // the callback gets a null bitmap with this #1 text.
            errorMsg = "#1 context or link null";
        }
    }

    @Override
    protected Bitmap doInBackground(Bitmap... params) {
        Bitmap output = null;

        if (context != null && link != null && !link.isEmpty()) {

            HttpURLConnection conn = null;
            try {
                URL url = new URL(link);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("User-Agent", ua);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.connect();
                int status = conn.getResponseCode();
                // For error statuses HttpURLConnection usually throws here instead, so those end
                // in the #4 branch rather than #2.
                InputStream in = conn.getInputStream();
                if (status == HttpURLConnection.HTTP_OK && in != null) {
                    // decodeStream returns null for bytes it cannot decode as an image, and
                    // errorMsg is left unset in that case.
                    output = BitmapFactory.decodeStream(in);
                } else {
                    // error stream null or status not 200
                    errorMsg = "#2 stream null or status " + status;
                }
            } catch (MalformedURLException e) {
                errorMsg = "#3 " + e.getMessage();
            } catch (IOException e) {
                errorMsg = "#4 " + e.getMessage();
            } finally {
                // Releases the connection and its stream on every path.
                if (conn != null) conn.disconnect();
            }

        }

        return output;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        bitmapResponse.onBitmapComplete(result, TAG + " " + errorMsg);
    }

    public interface BitmapResponse {
        void onBitmapComplete(Bitmap result, String errorMsg);
    }

}
