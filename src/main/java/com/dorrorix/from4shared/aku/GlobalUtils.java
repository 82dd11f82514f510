/*
 * Stateless helpers over the Context given at construction: network state, time and size text,
 * random draws, the keyboard and the app bar. Each call reads fresh platform state, so one
 * instance serves any number of calls.
 */
package com.dorrorix.from4shared.aku;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Utilities shared by the screens, tasks and ad wrappers.
 */
public class GlobalUtils {

    private final Context context;

    public GlobalUtils(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        // False both when the connectivity service is missing and when there is no active network.
        return networkInfo != null && networkInfo.isConnected();
    }

    public String stringUnixTime() {
        // Integer division drops the milliseconds, so 1700000000999 ms gives "1700000000".
        return String.valueOf(System.currentTimeMillis() / 1000L);
    }

    public String getUA() {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /** A draw from min to max, both included. */
    public int randInt(int min, int max) {
        // The bound max - min + 1 lets max itself come up: randInt(1, 5) adds 1 to a draw of 0 to
        // 4. If min exceeds max, the bound is not positive and nextInt throws
        // IllegalArgumentException.
        return new Random().nextInt((max - min) + 1) + min;
    }

    public void HideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public DateTimeZone timeZone() {
        return DateTimeZone.forTimeZone(TimeZone.getDefault());
    }

    public DateTimeFormatter formatter(DateTimeZone timeZone) {
        return DateTimeFormat.forPattern("dd MMM yyyy HH:mm").withZone(timeZone);
    }

    /** 1536 gives "1.5 KB". */
    public String readableFileSize(long size) {
        // log10 of zero or less gives no usable group, so such sizes return early.
        if (size <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // 5000 gives a log ratio near 1.23, so group 1, and 5000 / 1024 = 4.88 prints as "4.9 KB".
        // The min keeps sizes past TB in TB.
        int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
    }

    public String getLocal() {
        return Locale.getDefault().getLanguage();
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public String ConvertSecondToHHMMString(int seconds, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // UTC stops the device zone from shifting the count: 3725 with "HH:mm:ss" prints
        // "01:02:05", and the hour wraps after a day. The 1000L keeps the product in long.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000L));
    }

    /** Scrolls the app bar up by half its range, so a tall thumbnail does not fill the screen. */
    public void setAppBarOffset(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
        if (behavior != null) {
            behavior.setTopAndBottomOffset(-appBarLayout.getTotalScrollRange() / 2);
            coordinatorLayout.requestLayout();
        }
    }
}
