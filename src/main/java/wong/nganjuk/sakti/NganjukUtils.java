/*
 * Thin Java wrapper around functions in the NganjukSakti native library. Each public method passes
 * the stored context and its own arguments to a matching private native method and returns that
 * method's result unchanged.
 */
package wong.nganjuk.sakti;

import android.content.Context;

public class NganjukUtils {

    /**
     * Handed to every native call along with its other arguments.
     */
    private final Context context;

    public NganjukUtils(Context context) {
        this.context = context;
    }

    public boolean appValidator(String nganjukKey) {
        return validator(context, nganjukKey);
    }

    public String smartAds(String ads) {
        return smartAd(context, ads);
    }

    public String getSignature(String unixTime, String nganjukKey) {
        return nganjukSignature(context, unixTime, nganjukKey);
    }

    /**
     * Forwards its arguments in the same order they arrive; that order has to match the native
     * declaration below.
     */
    public String getAuthorization(String nganjukKey, String urlPath, String urlParam,
                                   String consumerKey,
                                   String consumerScreet, String pvtToken, String pvtTokenScret,
                                   String token, String tokenSecret) {
        return Authorization(context, nganjukKey, urlPath, urlParam, consumerKey, consumerScreet,
                pvtToken, pvtTokenScret, token, tokenSecret);
    }

    static {
        // Loads the library once, when the class is first initialised; if it cannot be found,
        // class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("NganjukSakti");
    }

    private native boolean validator(Context context, String nganjukKey);

    private native String smartAd(Context ctx, String ads);

    private native String nganjukSignature(Context ctx, String unixTime, String nganjukKey);

    private native String Authorization(Context ctx, String nganjukKey, String urlPath, String urlParam,
                                        String consumerKey, String consumerScreet, String pvtToken, String pvtTokenScret,
                                        String token, String tokenSecret);
}
