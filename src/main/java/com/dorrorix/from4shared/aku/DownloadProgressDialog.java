/*
 * Shows a dialog that tracks one download, identified by dlid, by listening for broadcasts while
 * the dialog is started and updating a progress bar, byte counts and a status line from each
 * matching broadcast. The receiver is registered in onStart and unregistered in onStop, so updates
 * reach the views only between those calls. One button serves two roles chosen by state: before
 * success it asks the uhyGtgdjFG34c service to stop the download, and once state is
 * STATUS_SUCCESSFUL it opens the file in AudioPlayerActivity. With hasFinish true the dialog
 * starts already successful, using fileSize and fileUri.
 */
package com.dorrorix.from4shared.aku;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrorix.from4shared.R;

import org.apache.commons.lang3.StringUtils;

public class DownloadProgressDialog extends Dialog {
    private final Context context;
    private final String dlid;
    private final String title;
    private final String thumbnailUrl;
    private final boolean hasFinish;
    private final String fileSize;
    private final String fileUri;
    /**
     * Location of the finished file handed to the player. It is set from fileUri when hasFinish is
     * true, or from a broadcast's uri extra on success, and is null until then.
     */
    private String uri;
    /**
     * Starts as pending and is overwritten by every matching broadcast. openCancel compares it
     * with STATUS_SUCCESSFUL to choose between opening and stopping.
     */
    private String state = uhyGtgdjFG34c.STATUS_PENDING;
    /**
     * Request id reported by the service. 0 means none has arrived yet, and openCancel sends no
     * stop request in that case.
     */
    private long reqid = 0;
    private GlobalUtils globalUtils;
    private Resources res;
    private ProgressBar progress;
    private TextView textFinished;
    private TextView textPercent;
    private TextView textSize;
    private TextView textProgress;
    private Button cancel;

    public DownloadProgressDialog(@NonNull Context context, String dlid, String title, String thumbnailUrl, boolean hasFinish, String fileSize, String fileUri) {
        super(context);
        this.context = context;
        this.dlid = dlid;
        this.title = title;
        this.thumbnailUrl = thumbnailUrl;
        this.hasFinish = hasFinish;
        this.fileSize = fileSize;
        this.fileUri = fileUri;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.klfrdsdrbdd);

        res = context.getResources();
        globalUtils = new GlobalUtils(context);
        progress = findViewById(R.id.progress);
        textFinished = findViewById(R.id.textFinished);
        textPercent = findViewById(R.id.textPercent);
        textSize = findViewById(R.id.textSize);
        textProgress = findViewById(R.id.textProgress);
        // Hide only closes the dialog and sends nothing to the service, so the download keeps
        // running.
        Button hide = findViewById(R.id.hide);
        cancel = findViewById(R.id.cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                openCancel();
            }
        });

        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView tvTitle = findViewById(R.id.title);
        tvTitle.setText(title);

        // The already-downloaded case skips the service entirely: the bar is full, both size texts
        // show fileSize, and the button turns into Open with uri ready. textPercent is left
        // untouched.
        if (hasFinish) {
            //Cek if file already downloaded
            state = uhyGtgdjFG34c.STATUS_SUCCESSFUL;
            progress.setProgress(100);
            textSize.setText(fileSize);
            textFinished.setText(fileSize);
            cancel.setText(res.getString(R.string.open));
            uri = fileUri;
        } else {
            progress.setProgress(0);
        }

        // Shows the raw state string, either pending or successful here.
        textProgress.setText(state);
    }


    @Override
    protected void onStart() {
        super.onStart();
        initBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        // Unregisters from the same outer context that initBroadcastReceiver registered on,
        // pairing with the registration in onStart.
        context.unregisterReceiver(broadcastReceiver);
        super.onStop();
    }

    private void openCancel() {
        if (StringUtils.equals(state, uhyGtgdjFG34c.STATUS_SUCCESSFUL)) {
            //OPEN
            Intent intent = new Intent(context, AudioPlayerActivity.class);
            intent.putExtra("audioUrl", uri);
            intent.putExtra("isUri", true);
            intent.putExtra("audioTitle", title);
            intent.putExtra("audioThumb", thumbnailUrl);
            context.startActivity(intent);
        } else {
            //STOP
            if (reqid != 0) {
                Intent intent = new Intent(context, uhyGtgdjFG34c.class);
                intent.setAction(uhyGtgdjFG34c.DOWNLOAD_STOP);
                intent.putExtra("dlid", dlid);
                intent.putExtra("reqid", reqid);
                context.startService(intent);
            }
        }
    }


    /*
    ################### BROADCAST ACTION DOWNLOAD UPDATE #############
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction() != null) {
                    // All four registered actions are handled alike: only the dlid extra decides
                    // whether the broadcast belongs to this dialog.
                    String dwlid = intent.getStringExtra("dlid");
                    if (StringUtils.equals(dlid, dwlid)) {

                        // Missing extras fall back to 0, and a missing state becomes null, which
                        // matches neither success nor failure below. For example, percent 45 sets
                        // the bar to 45 and the text to "45%".
                        reqid = intent.getLongExtra("reqid", 0);
                        state = intent.getStringExtra("state");
                        String msg = intent.getStringExtra("msg");
                        Long size = intent.getLongExtra("size", 0);
                        Long finished = intent.getLongExtra("finished", 0);
                        int percent = intent.getIntExtra("percent", 0);

                        progress.setProgress(percent);
                        textSize.setText(globalUtils.readableFileSize(size));
                        textProgress.setText(state);
                        textPercent.setText(percent + "%");
                        textFinished.setText(globalUtils.readableFileSize(finished));

                        if (StringUtils.equals(state, uhyGtgdjFG34c.STATUS_SUCCESSFUL)) {
                            cancel.setText(res.getString(R.string.open));
                            // uri is read only on success, so the Open action always uses the
                            // location from the successful broadcast.
                            uri = intent.getStringExtra("uri");
                        }

                        if (StringUtils.equals(state, uhyGtgdjFG34c.STATUS_FAILED)) {
                            // The service's msg is inserted into the general_error string for the
                            // toast.
                            Toast.makeText(context, res.getString(R.string.general_error, msg), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    };

    /**
     * Registered on the context passed to the constructor, not on the dialog, so onStop must
     * unregister it there.
     */
    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(uhyGtgdjFG34c.DOWNLOAD_UPDATE);
        intentFilter.addAction(uhyGtgdjFG34c.DOWNLOAD_STOP);
        intentFilter.addAction(uhyGtgdjFG34c.DOWNLOAD_START);
        intentFilter.addAction(uhyGtgdjFG34c.DOWNLOAD_FINISH);
        context.registerReceiver(broadcastReceiver, intentFilter);
    }
}
