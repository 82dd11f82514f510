package com.dorrorix.from4shared.aku;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.Servers;

/** Test helpers: the stand-in servers, the stored config, and waiting on the app's tasks. */
final class Host {

    private Host() {
    }

    private static Process servers;

    /** Starts the stand-in servers in a JVM of their own, once, unless they already answer. */
    static synchronized void servers() throws Exception {
        if (servers != null || answers()) {
            return;
        }
        servers = new ProcessBuilder("java", "-cp", System.getProperty("surefire.test.class.path"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                Servers.class.getName()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(servers::destroy));
        long end = System.currentTimeMillis() + 20000;
        while (!answers() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Waits, running the main looper, until the condition holds (10 s at most). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Stores the stand-in's config as SplashActivity does, with ad_active set. */
    static void config(int adActive) throws Exception {
        JSONObject settings = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("stubs/data/settings.json")), "UTF-8"));
        JSONObject config = settings.getJSONObject("config").put("ad_active", adActive);
        JSONObject pvt = settings.getJSONObject("private_token");
        config.put("oauth_token", pvt.getString("oauth_token")).put("oauth_token_secret", pvt.getString("oauth_token_secret"));
        new SmartPreferences(RuntimeEnvironment.getApplication()).updateConfig(config);
    }

    /** Scrolls a list to its end and lets it settle, as a user's fling does. */
    @SuppressWarnings("unchecked")
    static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        layout(list);
        for (RecyclerView.OnScrollListener l : (List<RecyclerView.OnScrollListener>) ReflectionHelpers.getField(list, "mScrollListeners")) {
            l.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        }
    }

    /** Lays a list out on a phone-sized screen, so its rows exist. */
    static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** The list of a pager's fragment, once the view is made. */
    static RecyclerView list(Fragment fragment) {
        return (RecyclerView) fragment.getView().findViewById(com.dorrorix.from4shared.R.id.recyclerView);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("configure", Context.MODE_PRIVATE);
    }
}
