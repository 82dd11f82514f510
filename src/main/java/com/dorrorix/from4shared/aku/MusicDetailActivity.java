/*
 * Shows the details of one audio file and lets the user play or download it. The file's JSON comes
 * from the "json" extra or, failing that, is fetched by the "musicId" extra through
 * SignedRequestTask. Either way it goes to parseJsonData, which checks the MIME type, fills the
 * views and wires up the play and download buttons. setThumb then loads the thumbnail, expands the
 * app bar and hands the bitmap to setPalette to colour the system bars. Both buttons call
 * checkDownload, which looks in DownloadManager for a finished copy of this file and sets fileUri
 * when one still exists.
 */
package com.dorrorix.from4shared.aku;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dorrorix.from4shared.R;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.http.util.TextUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicDetailActivity extends BaseActivity {

    private CoordinatorLayout coordinatorLayout;
    private AppBarLayout appbarLayout;
    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private ImageView thumb;
    private LinearLayout layoutError;
    private TextView errorInfo;
    private NestedScrollView nestedScroll;
    private LinearLayout adSmall;
    private TextView txtTitle;
    private TextView fileinfo;
    private LinearLayout exifInfo;
    private TextView exifContent;
    private LinearLayout adLarge;
    private FloatingActionButton menuPlay;
    private FloatingActionButton menuDownload;
    private CircularProgressBar progressBar;

    private Context context;
    private Resources res;
    private GlobalUtils globalUtils;
    private String titleName;
    private String mime;
    private String id;
    /**
     * Stays null when the JSON has no previewUrl, and in that case the play button is never shown.
     */
    private String previewUrl;
    private String fileName;
    /**
     * Set by getDownloadLink only when the response looks like a URL, and read only by
     * requestDownload.
     */
    private String downloadLinnk;
    /**
     * Starts as an empty string, so the audioThumb extra and the dialogs get a string even when
     * the JSON has no thumbnail, and the isEmpty check skips loading.
     */
    private String thumbnailUrl = "";
    /**
     * Written only by checkDownload: the local URI of a matching download whose file exists, or
     * null after a stale match.
     */
    private String fileUri;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below expects its id in this layout; a missing id gives null and a
        // crash at first use.
        setContentView(R.layout.cintakudgtac);
        context = this;
        res = getResources();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.view_music_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        globalUtils = new GlobalUtils(this);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        appbarLayout = findViewById(R.id.appbarLayout);
        // The app bar starts collapsed without animation and stays that way until setThumb gets a
        // bitmap and expands it.
        appbarLayout.setExpanded(false, false);
        collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        // Turned off so the toolbar title shows; setThumb turns it back on once an image is in the
        // header.
        collapsingToolbarLayout.setTitleEnabled(false);
        thumb = findViewById(R.id.thumb);
        LinearLayout noinet = findViewById(R.id.noinet);
        layoutError = findViewById(R.id.layoutError);
        errorInfo = findViewById(R.id.errorInfo);

        nestedScroll = findViewById(R.id.nestedScroll);
        txtTitle = findViewById(R.id.title);
        adSmall = findViewById(R.id.adSmall);
        fileinfo = findViewById(R.id.fileinfo);
        exifInfo = findViewById(R.id.exifInfo);
        exifContent = findViewById(R.id.exifContent);
        adLarge = findViewById(R.id.adLarge);
        menuPlay = findViewById(R.id.menuPlay);
        menuDownload = findViewById(R.id.menuDownload);
        LinearLayout adView = findViewById(R.id.adView);
        progressBar = findViewById(R.id.progressBar);

        // When offline, only the noinet panel is shown: no ads are requested and no file data is
        // read or fetched.
        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            globalAds.banner50(adView);
            globalAds.loadInterstitial();
            globalAds.requestNative();
            Intent intent = getIntent();
            String jsonData = intent.getStringExtra("json");
            String musicId = intent.getStringExtra("musicId");
            // The JSON passed in is preferred over a network lookup, and musicId is only used when
            // that extra is null or empty.
            if (jsonData != null && !jsonData.isEmpty()) {
                parseJsonData(jsonData);
            } else {
                if (musicId != null && !musicId.isEmpty()) {
                    getFileData(musicId);
                } else {
                    setError(res.getString(R.string.general_error, "Json Null Or Empty"));
                }
            }
        }
    }

    private void getFileData(String musicId) {
        // Asks the v1_1 files endpoint for the file's metadata; the response body is expected to
        // be the same JSON shape that may come in the "json" extra.
        String fourUrl = "https://api.4shared.com/v1_1/files/" + musicId + "?locale=en-US";
        new SignedRequestTask(MusicDetailActivity.this, fourUrl, new SignedRequestTask.Response() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish(String data) {
                progressBar.setVisibility(View.GONE);
                // A null or empty response shows the view_copyright message rather than a general
                // error.
                if (data != null && !data.isEmpty()) {
                    parseJsonData(data);
                } else {
                    setError(res.getString(R.string.view_copyright));
                }
            }
        }).execute();
    }

    private void parseJsonData(String data) {
        try {
            JSONObject json = new JSONObject(data);
            // A missing or null id gives the "Invalid Json Data" error. Any required field below
            // that is missing throws JSONException, which the catch at the end turns into an error
            // screen.
            if (json.has("id") && !json.isNull("id")) {
                mime = json.getString("mimeType");
                // StringUtils.equals is null-safe, and only the exact type "audio/mpeg" gets past
                // here.
                if (!StringUtils.equals(mime, "audio/mpeg")) {
                    setError(res.getString(R.string.search_not_music));
                } else {
                    nestedScroll.setVisibility(View.VISIBLE);

                    String name = json.getString("name");
                    // The display title only swaps underscores for spaces, so "my_song.mp3" shows
                    // as "my song.mp3".
                    titleName = name.replace("_", " ");
                    // Each of | ? * < " : > + [ ] / and ' becomes an underscore for the saved file
                    // name, so "a:b?.mp3" becomes "a_b_.mp3".
                    fileName = name.replaceAll("[|?*<\":>+\\[\\]/']", "_");
                    // Long names keep their first 100 characters, and ".mp3" is added because the
                    // real extension may have been cut off; a 150-character name becomes 104
                    // characters.
                    if (fileName.length() > 100) {
                        fileName = fileName.substring(0, 100) + ".mp3";
                    }
                    id = json.getString("id");
                    String md5 = json.getString("md5");
                    String modified = json.getString("modified");
                    if (json.has("previewUrl") && !json.isNull("previewUrl"))
                        previewUrl = json.getString("previewUrl");
                    if (json.has("thumbnailUrl") && !json.isNull("thumbnailUrl"))
                        thumbnailUrl = json.getString("thumbnailUrl");
                    Long size = json.getLong("size");

                    toolbar.setTitle(titleName);

                    txtTitle.setText(titleName);

//====FILEINFO==
                    DateTimeZone timeZone = globalUtils.timeZone();
                    final DateTimeFormatter formatter = globalUtils.formatter(timeZone);
                    // Joda parses the modified string as an ISO date-time and shows it in the zone
                    // from globalUtils, using that class's formatter.
                    DateTime datetime = new DateTime(modified, timeZone);
                    String dateoutput = formatter.print(datetime);
                    final String filesize = globalUtils.readableFileSize(size);

                    String infoFile = "";
                    infoFile += "Date : " + dateoutput + "\n";
                    infoFile += "Size : " + filesize + "\n";
                    infoFile += "Mime Type : " + mime + "\n";
                    infoFile += "Md5 : " + md5 + "\n";
                    // The description, when present, is added as a plain line with no label after
                    // the fixed fields.
                    if (json.has("description") && !json.isNull("description")) {
                        infoFile += json.getString("description") + "\n";
                    }
                    fileinfo.setText(infoFile);

                    adSmall.setVisibility(View.VISIBLE);
                    globalAds.fbBanner(adSmall, com.google.android.gms.ads.AdSize.BANNER, com.facebook.ads.AdSize.BANNER_HEIGHT_50);

//====ID3 INFO==
                    if (json.has("id3") && !json.isNull("id3")) {
                        JSONObject dataID3 = json.getJSONObject("id3");
                        exifInfo.setVisibility(View.VISIBLE);
                        String exifinfo = "";
                        for (Iterator<?> keys = dataID3.keys(); keys.hasNext(); ) {
                            String currentDynamicKey = (String) keys.next();
                            String currentDynamicValue = dataID3.getString(currentDynamicKey);
                            if (currentDynamicValue.length() == 0) continue;
                            String currentKey = WordUtils.capitalize(currentDynamicKey);
                            String currentValue = currentDynamicValue;

                            // For example, a bitrate of "320" is shown as "320 kbps".
                            if ("bitrate".equals(currentDynamicKey)) {
                                currentValue += " kbps";
                            }
                            // Years shorter than four characters, such as "0", are blanked here
                            // and then dropped by the isEmpty check below.
                            if (("year".equals(currentDynamicKey)) && currentDynamicValue.length() < 4)
                                currentValue = "";
                            if ("samplerate".equals(currentDynamicKey)) currentKey = "Sample Rate";
                            // The value is read as a whole number of seconds, for example "245",
                            // and formatted through ConvertSecondToHHMMString with the HH:mm:ss
                            // pattern.
                            if ("length".equals(currentDynamicKey))
                                currentValue = globalUtils.ConvertSecondToHHMMString(Integer.parseInt(currentValue), "HH:mm:ss");
                            if (!TextUtils.isEmpty(currentValue)) {
                                exifinfo += currentKey + " : " + currentValue + "\n";
                            }
                        }
                        exifContent.setText(exifinfo);
                    }

                    if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
                        setThumb(thumbnailUrl);
                    }

//====Play Button
                    if (previewUrl != null) {
                        menuPlay.setVisibility(View.VISIBLE);
                        menuPlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // When an interstitial is shown, this click does nothing else; the
                                // player only opens on a click where no ad appears.
                                if (!globalAds.showInterstitial()) {
                                    Intent intent = new Intent(context, AudioPlayerActivity.class);
                                    // A finished local copy is played in place of the streamed
                                    // preview. checkDownload must run first because it is what
                                    // sets fileUri.
                                    if (checkDownload()) {
                                        intent.putExtra("audioUrl", fileUri);
                                        intent.putExtra("isUri", true);
                                    } else {
                                        intent.putExtra("audioUrl", previewUrl);
                                        intent.putExtra("isUri", true);
                                    }
                                    intent.putExtra("audioTitle", titleName);
                                    intent.putExtra("audioThumb", thumbnailUrl);
                                    context.startActivity(intent);
                                }
                            }
                        });
                    }

//====Download Button
                    menuDownload.setVisibility(View.VISIBLE);
                    // With no usable local copy, a download link is requested. Otherwise the
                    // progress dialog opens with true, the size and the local URI, where
                    // requestDownload passes false and two nulls.
                    menuDownload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!globalAds.showInterstitial()) {
                                if (!checkDownload()) {
                                    getDownloadLink();
                                } else {
                                    DownloadProgressDialog dlProgress =
                                            new DownloadProgressDialog(context, id, titleName, thumbnailUrl, true, filesize, fileUri);
                                    dlProgress.show();
                                }
                            }
                        }
                    });

//====ADLARGE DISPLAY
                    adLarge.setVisibility(View.VISIBLE);
                    globalAds.fbBanner(adLarge, com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE, com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
                }
            } else {
                setError(res.getString(R.string.general_error, "Invalid Json Data"));
            }
        } catch (JSONException e) {
            setError(res.getString(R.string.general_error, e.getMessage()));
        }
    }

    private void getDownloadLink() {
        // Asks the v1_2 download endpoint for this file's id; the response body itself is taken to
        // be the link.
        String fourUrl = "https://api.4shared.com/v1_2/files/" + id + "/download?locale=en-US";
        new SignedRequestTask(MusicDetailActivity.this, fourUrl, new SignedRequestTask.Response() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish(String data) {
                progressBar.setVisibility(View.GONE);
                // A response that is null, empty or does not start with "http" is dropped with no
                // message, and only the spinner is hidden.
                if (data != null && !data.isEmpty() && StringUtils.startsWith(data, "http")) {
                    downloadLinnk = data;
                    requestDownload();
                }
            }
        }).execute();
    }

    /**
     * Packs the title, link, MIME type and cleaned file name into a JSON string. It is sent with
     * the file id as "dlid" to uhyGtgdjFG34c under DOWNLOAD_START, and the progress dialog then
     * opens for the same id.
     */
    private void requestDownload() {
        try {
            JSONObject json = new JSONObject();
            json.put("title", titleName);
            json.put("url", downloadLinnk);
            json.put("mime", mime);
            json.put("filename", fileName);

            Intent intent = new Intent(context, uhyGtgdjFG34c.class);
            intent.setAction(uhyGtgdjFG34c.DOWNLOAD_START);
            intent.putExtra("dlid", id);
            intent.putExtra("data", json.toString());
            startService(intent);
            DownloadProgressDialog dlProgress = new DownloadProgressDialog(this, id, titleName, thumbnailUrl, false, null, null);
            dlProgress.show();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the thumbnail as a bitmap with Glide, using the disk cache for both source and result.
     * The listener places the image, expands the header and starts the palette work. Both
     * callbacks return false, so Glide's own handling into thumb still runs.
     */
    private void setThumb(String thumbnailUrl) {
        Glide.with(context)
                .load(thumbnailUrl)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap bitmap, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // KitKat and later use the bitmap as loaded; older versions first scale it
                        // with BitmapScaler.matchWidth and then use the scaled copy.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                            thumb.setImageBitmap(bitmap);
                            collapsingToolbarLayout.setTitleEnabled(true);
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            // For a portrait or square image the app bar offset is adjusted in a
                            // posted Runnable, so it runs after the app bar has been laid out.
                            if (width <= height) {
                                appbarLayout.post(new Runnable() {
                                    public void run() {
                                        globalUtils.setAppBarOffset(coordinatorLayout, appbarLayout);
                                    }
                                });
                            }
                            appbarLayout.setExpanded(true, true);
                        } else {
                            BitmapScaler bitmapResizer = new BitmapScaler(context);
                            Bitmap newbitmap = bitmapResizer.matchWidth(bitmap);
                            thumb.setImageBitmap(newbitmap);
                            collapsingToolbarLayout.setTitleEnabled(true);
                            int width = newbitmap.getWidth();
                            int height = newbitmap.getHeight();
                            if (width <= height) {
                                appbarLayout.post(new Runnable() {
                                    public void run() {
                                        globalUtils.setAppBarOffset(coordinatorLayout, appbarLayout);
                                    }
                                });
                            }
                            appbarLayout.setExpanded(true, true);
                        }
                        // The palette is built from the original bitmap even when a scaled copy
                        // was displayed.
                        setPalette(bitmap);
                        return false;
                    }

                })
                .into(thumb);
    }

    /**
     * Builds the palette off the main thread and falls back to black when the image has no muted
     * colour. The status and navigation bars then take the muted colour on Lollipop and later.
     */
    private void setPalette(Bitmap bitmap) {
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            public void onGenerated(Palette palette) {
                int defaultColor = ContextCompat.getColor(context, android.R.color.black);
                final int muted = palette.getMutedColor(defaultColor);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(muted);
                    getWindow().setNavigationBarColor(muted);
                }

                // A new listener is added each time this runs. It switches the title and the bar
                // colours as the header collapses.
                appbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                    int scrollRange = -1;

                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        // The total scroll range is read at the first offset change, once the
                        // layout exists, and kept for all later calls.
                        if (scrollRange == -1) {
                            scrollRange = appBarLayout.getTotalScrollRange();
                        }
                        // verticalOffset runs from 0 when expanded to minus the range when
                        // collapsed. With a range of 500, an offset of -400 leaves 100, which is
                        // below 160, so the title and the primaryDark bars are shown; an offset of
                        // -200 leaves 300, so the muted colour and a blank title return.
                        if (scrollRange + verticalOffset < 160) {
                            collapsingToolbarLayout.setTitle(titleName);
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                getWindow().setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                                getWindow().setNavigationBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                            }
                        } else {
                            collapsingToolbarLayout.setTitle(" ");
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                getWindow().setStatusBarColor(muted);
                                getWindow().setNavigationBarColor(muted);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * An unfiltered query returns every DownloadManager row, and rows match when their description
     * contains this file's id, ignoring case and null-safe. The first match whose local file
     * exists returns true with fileUri set. Matches whose file is gone clear fileUri, send
     * DOWNLOAD_STOP with the file id and the row id, and the scan goes on. The cursor is closed on
     * both return paths.
     */
    private boolean checkDownload() {
        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor c = downloadManager.query(query);
        if (c != null && c.moveToFirst()) {
            while (!c.isAfterLast()) {
                int idIndex = c.getColumnIndex(DownloadManager.COLUMN_ID);
                long idDl = c.getLong(idIndex);
                int descIndex = c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION);
                String desc = c.getString(descIndex);
                if (StringUtils.containsIgnoreCase(desc, id)) {
                    int uriIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    fileUri = c.getString(uriIndex);
                    Uri uriFile = Uri.parse(fileUri);
                    File file = new File(uriFile.getPath());
                    if (file.exists()) {
                        c.close();
                        return true;
                    } else {
                        fileUri = null;
                        Intent intent = new Intent(context, uhyGtgdjFG34c.class);
                        intent.setAction(uhyGtgdjFG34c.DOWNLOAD_STOP);
                        intent.putExtra("dlid", id);
                        intent.putExtra("reqid", idDl);
                        startService(intent);
                    }
                }
                c.moveToNext();
            }
        }
        if (c != null) c.close();
        return false;
    }

    /**
     * For the home button the interstitial comes first, and the screen only closes when no ad was
     * shown; the event is consumed either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!globalAds.showInterstitial()) finish();
                retval = true;
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    @Override
    protected void onDestroy() {
        // The ad objects are released before the activity's own teardown.
        globalAds.fbDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back only closes the screen when no interstitial was shown.
        if (!globalAds.showInterstitial()) finish();
    }

    /**
     * Hides the content and shows the message in the error panel. It is reached from parsing
     * errors, a bad MIME type and an empty network response.
     */
    private void setError(String msg) {
        nestedScroll.setVisibility(View.GONE);
        layoutError.setVisibility(View.VISIBLE);
        errorInfo.setText(msg);
    }
}
