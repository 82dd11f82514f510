/*
 * Startup screen that runs a chain of checks before opening the main part of the app: network
 * reachability, an app key check through NganjukUtils, storage permission, a ping to a remote
 * endpoint and a config download. Each step starts the next one only on success, and the async
 * tasks call back into this activity. On failure it stops the progress animation and shows a
 * dialog whose retry button reruns just that step, or whose exit button calls exitApp. Once the
 * config is saved to SmartPreferences, it opens SearchActivity or LoginActivity according to the
 * stored skip-login flag and finishes itself.
 */
package com.dorrorix.from4shared.aku;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dorrorix.from4shared.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import wong.nganjuk.sakti.NganjukUtils;

public class SplashActivity extends BaseActivity {

    private SmartPreferences smartPreferences;

    private Resources res;

    private SmoothProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the progressBar and appVer views looked up below.
        setContentView(R.layout.ncjiskohjscg);

        res = getResources();
        GlobalUtils globalUtils = new GlobalUtils(this);
        smartPreferences = new SmartPreferences(this);
        NganjukUtils nganjukUtils = new NganjukUtils(this);
        String nganjukKey = res.getString(R.string.nganjuk_key);

        progressBar = findViewById(R.id.progressBar);

        TextView appVer = findViewById(R.id.appVer);
        String versionName = "1.0";
        // Displays the app name plus " v1.0", since versionName is a literal here rather than read
        // from the package.
        appVer.setText(res.getString(R.string.app_name) + " v" + versionName);

        String token = smartPreferences.getToken();
        String tokenScret = smartPreferences.getTokenScret();
        // privateToken starts true from its field initializer and becomes false only when both
        // token and secret are stored. getConfig passes it to MusicListTask.
        if (token != null && !token.isEmpty() && tokenScret != null && !tokenScret.isEmpty()) {
            privateToken = false;
        }

        // The offline and unauthorized dialogs offer only exit, so once either check fails the
        // later steps never start.
        if (!globalUtils.isOnline()) {
            dialogNotOnline();
        } else if (!nganjukUtils.appValidator(nganjukKey)) {
            dialogUnauthorized();
        } else {
            getPermittion();
        }
    }

    private void goToMainPage() {
        boolean skipLogin = smartPreferences.getSkipLogin();
        Intent main = null;

        if (skipLogin) {
            main = new Intent(this, SearchActivity.class);
        } else {
            main = new Intent(this, LoginActivity.class);
        }

        startActivity(main);
        overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
        // Finishing removes the splash from the back stack, so Back on the next screen does not
        // return here.
        finish();
    }

    private void checkBlocked() {
        String smartUrl = "https://api.4shared.com/dev/ping.jsp";

        new PlainRequestTask(this, smartUrl, null, new PlainRequestTask.Response() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(String data) {
                // The endpoint counts as reachable only when the body contains "PONG"; a null,
                // empty or different body opens dialogBlocked, whose retry repeats checkBlocked.
                if (data == null || data.isEmpty() || !StringUtils.contains(data, "PONG")) {
                    dialogBlocked();
                } else {
                    getConfig();
                }
            }
        }).execute();
    }

    private void dialogBlocked() {
        progressBar.setIndeterminate(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.shared_blocked));
        builder.setPositiveButton(res.getString(R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                checkBlocked();
            }
        });
        builder.setNeutralButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                exitApp();
            }
        });
        AlertDialog alert = builder.create();
        // The network callback may arrive after the user has left, and showing a dialog on a
        // destroyed or finishing activity fails with a window error, so it is skipped then.
        if (!this.isDestroyed() && !this.isFinishing()) {
            alert.show();
        }
    }

    private void getConfig() {
        new MusicListTask(this, privateToken, new MusicListTask.Response() {
            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(String data) {
                try {
                    if (data == null || data.isEmpty()) {
                        dialogGetConfig();
                    } else {
                        JSONObject json = new JSONObject(data);
                        // Success needs a non-null "error" key whose value is false. Example:
                        // {"error":false,...} is stored and the app moves on; {"error":true}, {},
                        // empty data or unparsable text all open dialogGetConfig, and so does a
                        // value getBoolean cannot read, which throws JSONException.
                        if (json.has("error") && !json.isNull("error")) {
                            boolean error = json.getBoolean("error");

                            if (!error) {
                                smartPreferences.updateConfig(json);

                                goToMainPage();
                            } else {
                                dialogGetConfig();
                            }
                        } else {
                            dialogGetConfig();
                        }
                    }
                } catch (JSONException e) {
                    dialogGetConfig();
                }
            }
        }).execute();
    }

    private void dialogGetConfig() {
        // Stops the indeterminate animation while the dialog waits for the user; retrying does not
        // turn it back on.
        progressBar.setIndeterminate(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.config_failed));
        builder.setPositiveButton(res.getString(R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                getConfig();
            }
        });
        builder.setNeutralButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                exitApp();
            }
        });
        AlertDialog alert = builder.create();
        if (!this.isDestroyed() && !this.isFinishing()) {
            alert.show();
        }
    }

    private void dialogNotOnline() {
        progressBar.setIndeterminate(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.noinet));
        builder.setPositiveButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                exitApp();
            }
        });
        AlertDialog alert = builder.create();
        // Neither Back nor an outside touch can dismiss it, leaving exit as the only choice;
        // dialogBlocked, dialogGetConfig and dialogPermittion keep the default cancelable
        // behaviour.
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        if (!this.isDestroyed() && !this.isFinishing()) {
            alert.show();
        }
    }

    private void dialogUnauthorized() {
        progressBar.setIndeterminate(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.unauthorized));
        builder.setPositiveButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                exitApp();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        if (!this.isDestroyed() && !this.isFinishing()) {
            alert.show();
        }
    }


    /**
     * Request code that onRequestPermissionsResult matches against; any value works as long as
     * both uses agree.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Set only on M and later; below that it is never read for the decision.
     */
    private boolean hasPermission = false;

    private boolean privateToken = true;

    private void getPermittion() {
        // Below M the permission is granted at install. hasPermission stays false there, but the
        // else branch still proceeds to checkBlocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!hasPermission)) {
            requestPermition();
        } else {
            checkBlocked();
        }
    }

    private void requestPermition() {
        // Asks for read as well as write, and the result handler requires every entry to be
        // granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Example: grants {GRANTED, DENIED} stop at the denial and show dialogPermittion with no
        // ping. An empty grantResults array or an unknown request code leaves this false and
        // continues to checkBlocked.
        boolean permittion_error = false;
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                if (grantResults.length > 0) {
                    for (int grant : grantResults) {
                        if (grant == PackageManager.PERMISSION_DENIED) {
                            dialogPermittion();

                            permittion_error = true;
                            break;
                        }
                    }
                }

                break;
        }

        if (!permittion_error) {
            checkBlocked();
        }
    }

    private void dialogPermittion() {
        progressBar.setIndeterminate(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setMessage(res.getString(R.string.permittionerror));
        builder.setPositiveButton(res.getString(R.string.retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // Asks again through the system; if the user chose not to be asked again, the
                // system denies at once and this dialog returns.
                requestPermition();
            }
        });
        builder.setNeutralButton(res.getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                exitApp();
            }
        });
        AlertDialog alert = builder.create();
        if (!this.isDestroyed() && !this.isFinishing()) {
            alert.show();
        }
    }
}
