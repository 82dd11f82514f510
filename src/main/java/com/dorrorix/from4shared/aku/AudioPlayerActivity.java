/*
 * Plays a single audio stream named by intent extras, behind a MediaController bound to this
 * activity and a background built from a thumbnail bitmap. onCreate reads the extras, shows the
 * track title, then setThumb either waits for a BitmapDownloadTask or goes straight to
 * preparePlayer, which sets the data source and calls prepareAsync; onPrepared starts playback and
 * attaches the controller. The MediaPlayerControl methods forward to the shared mediaPlayer field,
 * which finishPlaying stops, releases and sets to null. Back, up and completion first offer an
 * interstitial through AdsManager, and finish the activity only when none is shown.
 */
package com.dorrorix.from4shared.aku;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrorix.from4shared.R;

import java.io.IOException;

public class AudioPlayerActivity extends AppCompatActivity implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaController.MediaPlayerControl {

    private ActionBar actionBar;
    private MediaController controller;
    private ProgressBar progressBar;
    private ImageView backgroundImage;
    private LinearLayout mediaContent;
    private ImageView trackImage;
    private TextView trackName;

    private MediaPlayer mediaPlayer;
    /**
     * Last percentage passed to onBufferingUpdate, handed to the controller through
     * getBufferPercentage; it stays 0 until the first buffering callback.
     */
    private int bufferupdate = 0;
    /**
     * Set only in onPrepared, after playback starts; finishPlaying and showAds check it before
     * calling isPlaying, stop or pause, so before preparation completes they skip those calls.
     */
    private boolean isPrepared = false;

    private String audioUrl;
    /**
     * Chooses the data source in preparePlayer: true parses audioUrl into a Uri resolved with this
     * context, false passes the string itself as a path or URL.
     */
    private boolean isUri;

    private Context context;
    private Resources res;

    private AdsManager globalAds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.makanhatikso);

        context = this;
        res = getResources();

        globalAds = new AdsManager(this);
        globalAds.loadInterstitial();

        backgroundImage = findViewById(R.id.backgroundImage);
        mediaContent = findViewById(R.id.mediaContent);
        trackImage = findViewById(R.id.trackImage);
        trackName = findViewById(R.id.trackName);

        LinearLayout adView = findViewById(R.id.adView);

        progressBar = findViewById(R.id.progressBar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // All four listeners are registered before any data source is set, so prepare, buffering,
        // completion and error callbacks all reach this activity.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        // Back presses that reach the controller are handled here, once each, on the key's release.
        // This path stops the player and finishes without offering the interstitial that
        // onBackPressed may show.
        controller = new MediaController(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {

                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (controller != null && controller.isShowing()) {
                        controller.hide();
                    }
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                    }
                    finish();
                }

                return super.dispatchKeyEvent(event);
            }
        };

        globalAds.banner50(adView);

        Intent intent = getIntent();
        if (intent != null) {

            audioUrl = intent.getStringExtra("audioUrl");

            if (audioUrl != null && !audioUrl.isEmpty()) {

                // The bundled logo fills the background and track image until setThumb replaces it
                // with the downloaded thumbnail.
                setUI(getBitmapLogo());
                // Defaults to false when the extra is missing, so the URL is then passed to
                // setDataSource as a plain string.
                isUri = intent.getBooleanExtra("isUri", false);
                String audioThumb = intent.getStringExtra("audioThumb");
                String audioTitle = intent.getStringExtra("audioTitle");

                setInfo(audioTitle);
                setThumb(audioThumb);

            } else {
                playerError(res.getString(R.string.general_error, "audioUrl null"));
            }

        } else {
            playerError(res.getString(R.string.general_error, "intent null"));
        }
    }

    /**
     * A missing or empty title hides the track name and leaves the action bar title unchanged.
     */
    private void setInfo(String title) {
        if (title != null && !title.isEmpty()) {
            trackName.setText(title);
            actionBar.setTitle(title);

        } else {
            trackName.setVisibility(View.GONE);
        }
    }

    private void setThumb(String thumbUrl) {

        if (thumbUrl != null && !thumbUrl.isEmpty()) {

            setUI(getBitmapLogo());

            // Playback starts only from this callback, whether the bitmap loaded or not. A
            // thumbnail URL therefore delays playback until the load finishes, unless
            // finishPlaying has let the player go meanwhile.
            BitmapDownloadTask smartBitmap = new BitmapDownloadTask(context, thumbUrl, new BitmapDownloadTask.BitmapResponse() {
                @Override
                public void onBitmapComplete(Bitmap bitmap, String errorMsg) {

                    if (bitmap != null) {
                        setUI(bitmap);
                    }
                    if (mediaPlayer != null) {
                        preparePlayer();
                    }
                }
            });

            smartBitmap.execute();

        } else {

            setUI(getBitmapLogo());
            preparePlayer();
        }
    }

    /**
     * Must run once per player, since a MediaPlayer that already has a data source rejects a
     * second one. Only IOException is caught here; it shows the I/O error toast and finishes,
     * while failures reported later during prepareAsync arrive through onError.
     */
    private void preparePlayer() {

        try {
            if (isUri) {
                mediaPlayer.setDataSource(this, Uri.parse(audioUrl));
            } else {
                mediaPlayer.setDataSource(audioUrl);
            }

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            playerError(res.getString(R.string.media_error_io));
        }
    }

    /**
     * Any touch not consumed by a child view shows the controller with timeout 0, so it stays
     * visible until hidden explicitly. An exception from show is printed and the touch still
     * counts as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            controller.show(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return bufferupdate;
    }

    /**
     * All three capability methods return true, so the controller always enables its pause, rewind
     * and fast-forward buttons.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferupdate = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // An interstitial being shown keeps the activity and player alive; when showInterstitial
        // returns false the player is released and the activity closes.
        if (!globalAds.showInterstitial()) {
            finishPlaying();
            finish();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Example: what = MEDIA_ERROR_UNKNOWN with extra = MEDIA_ERROR_IO yields the I/O message,
        // because the extra branches come before the what branches.
        String msg = null;
        // The extra code is checked first, then the what code. Codes not listed leave msg null, so
        // the error produces no message and the activity stays open.
        if (extra == MediaPlayer.MEDIA_ERROR_IO) {
            msg = res.getString(R.string.media_error_io);
        } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            msg = res.getString(R.string.media_error_malformed);
        } else if (extra == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            msg = res.getString(R.string.media_error_not_valid_for_progressive_playback);
        } else if (extra == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            msg = res.getString(R.string.media_error_server_died);
        } else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            msg = res.getString(R.string.media_error_timed_out);
        } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            msg = res.getString(R.string.media_error_unsupported);
        } else if (extra == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            msg = res.getString(R.string.media_error_unknown);
        } else if (extra == MediaPlayer.MEDIA_ERROR_SYSTEM) {
            msg = res.getString(R.string.media_error_2147483648);
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            msg = res.getString(R.string.media_error_server_died);
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            msg = res.getString(R.string.media_error_unknown);
        }

        if (msg != null) {
            playerError(msg);
        }

        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion for it.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        progressBar.setVisibility(View.GONE);
        // The controller is attached only now, so its buttons call start, pause and seekTo on a
        // player that is already prepared.
        controller.setMediaPlayer(this);
        controller.setAnchorView(mediaContent);
        controller.setEnabled(true);
        mp.start();
        isPrepared = true;
        try {
            controller.show(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // showAds returns false whenever nothing is playing, so a paused or unprepared player
        // always leads straight to release and finish.
        if (!showAds()) {
            finishPlaying();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {

            // The action bar's up button follows the same path as onBackPressed.
            case android.R.id.home:
                if (!showAds()) {
                    finishPlaying();
                    finish();
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Every fatal path ends here: a long toast with the message, then finish, which in turn
     * reaches onDestroy and releases the player.
     */
    public void playerError(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Called with the logo and again with any downloaded thumbnail, so the background, track image
     * and bar colours are rebuilt each time.
     */
    public void setUI(Bitmap bitmap) {

        // ScriptIntrinsicBlur's largest allowed radius is 25, so 25f gives the strongest blur;
        // below KitKat the bitmap is shown unblurred.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Bitmap backgroundBitmap = blurImage(bitmap, 25f);
            backgroundImage.setImageBitmap(backgroundBitmap);
        } else {
            backgroundImage.setImageBitmap(bitmap);
        }

        // The background fades from full to half opacity over 1000 ms, and setFillAfter keeps it
        // at half once the animation ends.
        AlphaAnimation alpha = new AlphaAnimation(1F, 0.5F);
        alpha.setDuration(1000);
        alpha.setFillAfter(true);
        backgroundImage.startAnimation(alpha);

        trackImage.setImageBitmap(circleCroop(bitmap));

        // Palette generation runs asynchronously, so the bar and text colours change after setUI
        // has returned.
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {

                int color = palette.getMutedColor(ContextCompat.getColor(context, android.R.color.black));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    trackName.setTextAppearance(android.R.style.TextAppearance_Material_Large_Inverse);
                } else {
                    trackName.setTextAppearance(context, android.R.style.TextAppearance_Large_Inverse);
                }

                // Keeps 90% of the muted colour's alpha: an opaque colour, alpha 255, gives
                // round(229.5) = 230 for the status and navigation bars, while the action bar gets
                // the full colour.
                int alphaColor = Color.argb(Math.round(Color.alpha(color) * 0.9f), Color.red(color), Color.green(color), Color.blue(color));
                actionBar.setBackgroundDrawable(new ColorDrawable(color));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(alphaColor);
                    getWindow().setNavigationBarColor(alphaColor);
                }
            }
        });
    }

    public Bitmap getBitmapLogo() {

        return BitmapFactory.decodeResource(res, R.drawable.asdtwyhcdk);
    }

    /**
     * Produces a new ARGB_8888 bitmap of the source's size; the U8_4 element matches that
     * four-byte pixel layout. A fresh RenderScript context is created for each call and destroyed
     * after copyTo has written the result.
     */
    private Bitmap blurImage(Bitmap src, float radius) {

        Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        RenderScript renderScript = RenderScript.create(this);
        Allocation blurInput = Allocation.createFromBitmap(renderScript, src);
        Allocation blurOutput = Allocation.createFromBitmap(renderScript, bitmap);

        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        blur.setInput(blurInput);
        blur.setRadius(radius);
        blur.forEach(blurOutput);

        blurOutput.copyTo(bitmap);
        renderScript.destroy();

        return bitmap;
    }

    /**
     * The canvas is cleared to transparent, an opaque circle is drawn, and SRC_IN then keeps
     * bitmap pixels only inside it. The radius is half the width: a 200x100 bitmap gives centre
     * (100, 50) and radius 100, so the circle is cut off at the top and bottom edges.
     */
    public Bitmap circleCroop(Bitmap bitmap) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Hides the controller, then stops and resets only a prepared, playing player before releasing
     * it. Setting the field to null makes later calls skip the player, and makes the thumbnail
     * callback skip preparePlayer.
     */
    private void finishPlaying() {

        if (controller != null && controller.isShowing()) {
            controller.hide();
        }

        if (mediaPlayer != null) {

            if (isPrepared && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }

            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Pauses playback only when an interstitial is actually shown, and returns true only then, so
     * callers keep the activity open exactly in that case.
     */
    private boolean showAds() {

        boolean result = false;

        if (mediaPlayer != null && isPrepared && mediaPlayer.isPlaying()) {

            if (globalAds.showInterstitial()) {
                mediaPlayer.pause();
                result = true;
            }
        }

        return result;
    }

    @Override
    protected void onDestroy() {
        // After an earlier finishPlaying the field is already null, so this call leaves the player
        // alone and only hides the controller.
        finishPlaying();
        globalAds.fbDestroy();
        super.onDestroy();
    }
}
