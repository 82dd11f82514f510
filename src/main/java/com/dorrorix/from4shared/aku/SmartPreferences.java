/*
 * Stores the app's remote configuration and credentials in the private "configure"
 * SharedPreferences file. That covers ad unit IDs per network, random-draw settings, OAuth
 * consumer and token values, the client version, login flags and username/password. The
 * constructor seeds every missing key with a default, and updateConfig copies a server JSON object
 * into the file. The update methods write tokens and login state, while GoogleAds and
 * SignedRequestTask read through the typed getters. All writes go through one Editor and reach the
 * stored preferences only when apply() runs.
 */
package com.dorrorix.from4shared.aku;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartPreferences {

    private final SharedPreferences prefs;
    /**
     * One editor per instance; puts accumulate in it until apply(), so writes queued by one call
     * stay pending until some later apply on this instance.
     */
    private final SharedPreferences.Editor editor;

    public SmartPreferences(Context context) {
        this.prefs = context.getSharedPreferences("configure", Context.MODE_PRIVATE);
        this.editor = context.getSharedPreferences("configure", Context.MODE_PRIVATE).edit();
        // Set when any default was queued, so apply runs once and only if something was missing.
        Boolean apply = false;

        // Each key is written only when absent, so values saved earlier by updateConfig or the
        // update methods survive new instances.
        if (!prefs.contains("google_app_id")) {
            putString("google_app_id", "");
            apply=true;
        }
        if (!prefs.contains("google_banner_id")) {
            putString("google_banner_id", "");
            apply=true;
        }
        if (!prefs.contains("google_interstitial_id")) {
            putString("google_interstitial_id", "");
            apply=true;
        }
        if (!prefs.contains("google_native_id")) {
            putString("google_native_id", "");
            apply=true;
        }

        if (!prefs.contains("facebook_banner_id")) {
            putString("facebook_banner_id", "");
            apply=true;
        }
        if (!prefs.contains("facebook_interstitial_id")) {
            putString("facebook_interstitial_id", "");
            apply=true;
        }
        if (!prefs.contains("facebook_native_id")) {
            putString("facebook_native_id", "");
            apply=true;
        }

        if (!prefs.contains("stapp_id")) {
            putString("stapp_id", "");
            apply=true;
        }
        if (!prefs.contains("stapp_disableSplash")) {
            putBoolean("stapp_disableSplash", true);
            apply=true;
        }
        if (!prefs.contains("stapp_disableAutoInterstitial")) {
            putBoolean("stapp_disableAutoInterstitial", true);
            apply=true;
        }
        if (!prefs.contains("stapp_enableAutoAd")) {
            putBoolean("stapp_enableAutoAd", false);
            apply=true;
        }

        if (!prefs.contains("ad_active")) {
            putInt("ad_active", 0);
            apply=true;
        }
        // These three drive the interstitial draw in GoogleAds; with 1, 3 and 2, only a draw of 2
        // shows an ad.
        if (!prefs.contains("random_start")) {
            putInt("random_start", 1);
            apply=true;
        }
        if (!prefs.contains("random_finish")) {
            putInt("random_finish", 3);
            apply=true;
        }
        if (!prefs.contains("random_selected")) {
            putInt("random_selected", 2);
            apply=true;
        }

        if (!prefs.contains("consumer_key")) {
            putString("consumer_key", "");
            apply=true;
        }
        if (!prefs.contains("consumer_screet")) {
            putString("consumer_screet", "");
            apply=true;
        }
        if (!prefs.contains("pvt_token")) {
            putString("pvt_token", "");
            apply=true;
        }
        if (!prefs.contains("pvt_tokenScret")) {
            putString("pvt_tokenScret", "");
            apply=true;
        }

        if (!prefs.contains("token")) {
            putString("token", "");
            apply=true;
        }
        if (!prefs.contains("tokenScret")) {
            putString("tokenScret", "");
            apply=true;
        }

        if (!prefs.contains("xclient")) {
            putString("xclient", "");
            apply=true;
        }

        if (!prefs.contains("login")) {
            putBoolean("login", true);
            apply=true;
        }

        if (!prefs.contains("skipLogin")) {
            putBoolean("skipLogin", false);
            apply=true;
        }

        if (!prefs.contains("username")) {
            putString("username", "");
            apply=true;
        }
        if (!prefs.contains("password")) {
            putString("password", "");
            apply=true;
        }

        if (apply) {
            apply();
        }
    }

    private void putString(String key, String value) {
        editor.putString(key, value);
    }

    private void putBoolean(String key, Boolean value) {
        editor.putBoolean(key, value);
    }

    private void putLong(String key, Long value) {
        editor.putLong(key, value);
    }

    private void putInt(String key, int value) {
        editor.putInt(key, value);
    }

    /**
     * Editor.apply updates the in-memory preferences at once and writes to disk in the background.
     */
    private void apply() {
        editor.apply();
    }

    /**
     * Copies a config object: the admob, facebook and startapp sections are optional and skipped
     * when absent or null, while ad_active, the random trio, oauth_consumer_key,
     * oauth_consumer_screet, xclient and login must be present.
     */
    public void updateConfig(JSONObject object) {
        try {
            if (object.has("admob")) {
                if (!object.isNull("admob")) {
                    JSONObject admob = object.getJSONObject("admob");
                    putString("google_app_id", admob.getString("app_id"));
                    putString("google_banner_id", admob.getString("banner_id"));
                    putString("google_interstitial_id", admob.getString("interstitial_id"));
                    putString("google_native_id", admob.getString("native_id"));
                }
            }

            if (object.has("facebook")) {
                if (!object.isNull("facebook")) {
                    JSONObject fb = object.getJSONObject("facebook");
                    putString("facebook_banner_id", fb.getString("banner_id"));
                    putString("facebook_interstitial_id", fb.getString("interstitial_id"));
                    putString("facebook_native_id", fb.getString("native_id"));
                }
            }

            if (object.has("startapp")) {
                if (!object.isNull("startapp")) {
                    JSONObject startapp = object.getJSONObject("startapp");
                    putString("stapp_id", startapp.getString("stapp_id"));
                    putBoolean("stapp_disableSplash", startapp.getBoolean("stapp_disableSplash"));
                    putBoolean("stapp_disableAutoInterstitial", startapp.getBoolean("stapp_disableAutoInterstitial"));
                    putBoolean("stapp_enableAutoAd", startapp.getBoolean("stapp_enableAutoAd"));
                }
            }

            // These getters throw JSONException when a key is missing; the catch then skips apply,
            // but puts already made stay in the editor and are saved by the next apply on this
            // instance.
            putInt("ad_active",object.getInt("ad_active"));
            putInt("random_start",object.getInt("random_start"));
            putInt("random_finish",object.getInt("random_finish"));
            putInt("random_selected",object.getInt("random_selected"));

            putString("consumer_key", object.getString("oauth_consumer_key"));
            putString("consumer_screet", object.getString("oauth_consumer_screet"));
            putString("xclient", object.getString("xclient"));
            putBoolean("login", object.getBoolean("login"));

            // The server's oauth_token pair goes to pvt_token and pvt_tokenScret; the token and
            // tokenScret keys are set only through updateToken.
            if (object.has("oauth_token")) {
                if (!object.isNull("oauth_token")) {
                    putString("pvt_token", object.getString("oauth_token"));
                }
            }
            if (object.has("oauth_token_secret")) {
                if (!object.isNull("oauth_token_secret")) {
                    putString("pvt_tokenScret", object.getString("oauth_token_secret"));
                }
            }

            apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the token pair read by SignedRequestTask, where an empty value counts as no token.
     */
    public void updateToken(String token, String tokenScret) {
        putString("token", token);
        putString("tokenScret", tokenScret);
        apply();
    }

    /**
     * String getters default to null, but once the constructor has seeded the keys, unset values
     * come back as empty strings.
     */
    public String getGoogleAppId() {
        return prefs.getString("google_app_id", null);
    }

    public String getGoogleBannerId() {
        return prefs.getString("google_banner_id", null);
    }

    public String getGoogleInterstitialId() {
        return prefs.getString("google_interstitial_id", null);
    }

    public String getGoogleNativeId() {
        return prefs.getString("google_native_id", null);
    }

    public String getFbBannerId() {
        return prefs.getString("facebook_banner_id", null);
    }

    public String getFbInterstitialId() {
        return prefs.getString("facebook_interstitial_id", null);
    }

    public String getFbNativeId() {
        return prefs.getString("facebook_native_id", null);
    }

    public String getStappId() {
        return prefs.getString("stapp_id", null);
    }

    /**
     * The boolean and int defaults in these getters match those seeded in the constructor, so the
     * result is the same whether or not seeding ran.
     */
    public boolean getStappDisableSplash() {
        return prefs.getBoolean("stapp_disableSplash", true);
    }

    public boolean getStappDisableAutoInterstitial() {
        return prefs.getBoolean("stapp_disableAutoInterstitial", true);
    }

    public boolean getStappEnableAutoAd() {
        return prefs.getBoolean("stapp_enableAutoAd", false);
    }

    public int getAdActive() {
        return prefs.getInt("ad_active", 0);
    }

    public int getRandomStart() {
        return prefs.getInt("random_start", 1);
    }

    public int getRandomFinish() {
        return prefs.getInt("random_finish", 3);
    }

    public int getRandomSelected() {
        return prefs.getInt("random_selected", 2);
    }

    public String getConsumerKey() {
        return prefs.getString("consumer_key", null);
    }

    public String getConsumerScreet() {
        return prefs.getString("consumer_screet", null);
    }

    public String getPvtToken() {
        return prefs.getString("pvt_token", null);
    }

    public String getPvtTokenScret() {
        return prefs.getString("pvt_tokenScret", null);
    }

    public String getToken() {
        return prefs.getString("token", null);
    }

    public String getTokenScret() {
        return prefs.getString("tokenScret", null);
    }

    public String getXclient() {
        return prefs.getString("xclient", null);
    }

    /**
     * Defaults to true, the same value the constructor seeds.
     */
    public boolean getLogin() {
        return prefs.getBoolean("login", true);
    }

    public String getUsername() {
        return prefs.getString("username", null);
    }

    public String getPassword() {
        return prefs.getString("password", null);
    }

    /**
     * Writes both values and applies them together in one batch.
     */
    public void updateUserPwd(String username, String password) {
        putString("username", username);
        putString("password", password);
        apply();
    }

    public boolean getSkipLogin() {
        return prefs.getBoolean("skipLogin", false);
    }

    /**
     * Written and applied at once, so a later getSkipLogin on any instance sees it.
     */
    public void updateSkipLogin(boolean skip) {
        putBoolean("skipLogin", skip);
        apply();
    }

}
