package com.dorrorix.from4shared.aku;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.dorrorix.from4shared.R;

/**
 * Base of the app's screens: makes the shared ad manager before a subclass uses it, and holds
 * the Exit item of the options menu and the exit dialog.
 */
public class BaseActivity extends AppCompatActivity {

    private static final int MENU_EXIT = Menu.FIRST;

    protected AdsManager globalAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalAds = new AdsManager(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.exit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_EXIT) {
            exitApp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the exit dialog; its Exit button closes every screen of the app.
     */
    public void exitApp() {
        ExitDialogFragment exitDialog = new ExitDialogFragment();
        exitDialog.setGlobalAds(globalAds);
        exitDialog.onExit(new ExitDialogFragment.ExitListener() {
            @Override
            public void onExit() {
                finishAffinity();
            }
        });
        exitDialog.show(getFragmentManager(), "exit");
    }
}
