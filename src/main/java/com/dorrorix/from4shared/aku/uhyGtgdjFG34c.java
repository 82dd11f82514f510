/*
 * Queues downloads with the system DownloadManager and polls their rows once a second on the main
 * looper, sending an app-scoped broadcast for each start, progress step, stop and end. The watched
 * map links each DownloadManager id to the caller's dlid. start adds entries, while report and the
 * stop command remove them. The poll stops the service once the map is empty, and every call to
 * onStartCommand restarts the poll.
 */
package com.dorrorix.from4shared.aku;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands downloads to the system DownloadManager and reports their progress by broadcasts, which
 * DownloadProgressDialog reads. It stops when it has nothing left to watch.
 */
public class uhyGtgdjFG34c extends Service {

    /**
     * These strings travel as the "state" extra, in place of DownloadManager's numeric status
     * codes.
     */
    public static final String STATUS_PENDING = "Downloading";
    public static final String STATUS_SUCCESSFUL = "Finished";
    public static final String STATUS_FAILED = "Failed";

    public static final String DOWNLOAD_START = "com.dorrorix.from4shared.DOWNLOAD_START";
    public static final String DOWNLOAD_STOP = "com.dorrorix.from4shared.DOWNLOAD_STOP";
    public static final String DOWNLOAD_UPDATE = "com.dorrorix.from4shared.DOWNLOAD_UPDATE";
    public static final String DOWNLOAD_FINISH = "com.dorrorix.from4shared.DOWNLOAD_FINISH";

    private static final long POLL_MS = 1000;

    /**
     * Only touched on the main thread, since onStartCommand and the poll both run there.
     */
    private final Map<Long, String> watched = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DownloadManager downloadManager;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // Loops over a copy of the keys because report removes ended ids, and removing while
            // iterating the live key set would throw ConcurrentModificationException.
            for (Long reqid : watched.keySet().toArray(new Long[0])) {
                report(reqid);
            }
            if (watched.isEmpty()) {
                stopSelf();
            } else {
                handler.postDelayed(this, POLL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action skips both branches but still restarts the poll
        // below.
        if (intent != null && DOWNLOAD_START.equals(intent.getAction())) {
            start(intent.getStringExtra("dlid"), intent.getStringExtra("data"));
        } else if (intent != null && DOWNLOAD_STOP.equals(intent.getAction())) {
            // A missing reqid extra reads as 0.
            long reqid = intent.getLongExtra("reqid", 0);
            downloadManager.remove(reqid);
            watched.remove(reqid);
            broadcast(DOWNLOAD_STOP, intent.getStringExtra("dlid"), reqid, STATUS_FAILED, "Download stopped", 0, 0, null);
        }
        // Removing first keeps repeated commands from stacking several poll loops.
        handler.removeCallbacks(poll);
        handler.post(poll);
        return START_NOT_STICKY;
    }

    private void start(String dlid, String data) {
        try {
            // The data must hold url, title, mime and filename. A missing key throws JSONException
            // and ends in the catch.
            JSONObject json = new JSONObject(data);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(json.getString("url")));
            request.setTitle(json.getString("title"));
            // checkDownload finds the file again by this description.
            request.setDescription(dlid);
            request.setMimeType(json.getString("mime"));
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, json.getString("filename"));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            long reqid = downloadManager.enqueue(request);
            watched.put(reqid, dlid);
            broadcast(DOWNLOAD_START, dlid, reqid, STATUS_PENDING, null, 0, 0, null);
        } catch (JSONException | IllegalArgumentException | IllegalStateException e) {
            // A failed start has no DownloadManager id, so reqid is sent as 0.
            broadcast(DOWNLOAD_FINISH, dlid, 0, STATUS_FAILED, e.getMessage(), 0, 0, null);
        }
    }

    private void report(long reqid) {
        String dlid = watched.get(reqid);
        Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(reqid));
        // No row for the id means the download is gone from DownloadManager, so it stops being
        // watched and is reported as failed.
        if (c == null || !c.moveToFirst()) {
            if (c != null) c.close();
            watched.remove(reqid);
            broadcast(DOWNLOAD_FINISH, dlid, reqid, STATUS_FAILED, "Download removed", 0, 0, null);
            return;
        }
        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        long size = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        long finished = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        // Success reports size as both total and done, so percent comes out as 100.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            watched.remove(reqid);
            String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            broadcast(DOWNLOAD_FINISH, dlid, reqid, STATUS_SUCCESSFUL, null, size, size, uri);
        } else if (status == DownloadManager.STATUS_FAILED) {
            watched.remove(reqid);
            String reason = "reason " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
            broadcast(DOWNLOAD_FINISH, dlid, reqid, STATUS_FAILED, reason, size, finished, null);
        } else {
            // Pending, running and paused downloads all land here as progress.
            broadcast(DOWNLOAD_UPDATE, dlid, reqid, STATUS_PENDING, null, size, finished, null);
        }
        c.close();
    }

    private void broadcast(String action, String dlid, long reqid, String state, String msg, long size,
                           long finished, String uri) {
        Intent intent = new Intent(action);
        // setPackage keeps the broadcast inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("dlid", dlid);
        intent.putExtra("reqid", reqid);
        intent.putExtra("state", state);
        intent.putExtra("msg", msg);
        intent.putExtra("size", size);
        intent.putExtra("finished", finished);
        // Percent is 0 while the total is unknown or zero. Otherwise 2,500,000 of 10,000,000 bytes
        // gives 25, computed in long so large files do not overflow.
        intent.putExtra("percent", size > 0 ? (int) (finished * 100 / size) : 0);
        intent.putExtra("uri", uri);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
