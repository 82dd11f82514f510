/*
 * Drives the music screens under Robolectric against Host's servers, applying Host.config(0)
 * before each test. The paged list feeds the detail screen through a "json" extra, while the
 * detail screen can also fetch a file by "musicId". A download starts the uhyGtgdjFG34c service,
 * which the test creates and feeds start and stop intents by hand, with DownloadProgressDialog in
 * between. AudioPlayerActivity plays only data sources registered with ShadowMediaPlayer, so every
 * played URL goes through playable or addException first.
 */
package com.dorrorix.from4shared.aku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import com.dorrorix.from4shared.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Music list, detail, download and play. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    @BeforeClass
    public static void servers() throws Exception {
        Host.servers();
    }

    @Before
    public void config() throws Exception {
        Host.config(0);
    }

    /**
     * Covers the first music tab: three tabs, a first page of 20 files plus two ad rows, opening a
     * detail, paging on scroll, and a reset when the page's view is rebuilt.
     */
    @Test
    public void listHasThreeTabsPagesOf20WithAdRowsAndOpensTheDetail() throws Exception {
        MusicListActivity screen = Robolectric.buildActivity(MusicListActivity.class).setup().get();
        assertEquals(3, ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabCount());
        // Fragment 0 is the first tab.
        RecyclerView list = Host.list(screen.getSupportFragmentManager().getFragments().get(0));
        // 22 rows are 20 files plus two ad rows. This matches RulesTest, where eight files give
        // nine rows, so one ad row follows each eighth file (after the 8th and the 16th).
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 22);
        // Without a layout pass the RecyclerView has bound no view holders, and
        // findViewHolderForAdapterPosition would return null.
        Host.layout(list);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // time,desc: the newest upload first.
        assertEquals("Delta_Quartet_-_Sunny_Days.mp3", ((TextView) first.itemView.findViewById(R.id.title)).getText().toString());
        first.itemView.findViewById(R.id.cardView).performClick();
        // The card click hands the row's whole file JSON to the detail screen as the "json" extra.
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals("m024xx", new JSONObject(detail.getStringExtra("json")).getString("id"));

        // Reaching the end of the list loads the next page, which the adapter appends to the
        // existing rows.
        Host.scrollToEnd(list);
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 28);

        // The pager takes the page's view away and makes it again: the list starts over.
        Fragment page = screen.getSupportFragmentManager().getFragments().get(0);
        // commitNow runs both transactions at once, so the new view exists before Host.list reads
        // it.
        screen.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        screen.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        // The list is looked up again because the one from before the detach belongs to the
        // discarded view.
        RecyclerView again = Host.list(page);
        // Back to 22 rows, not 28, so the rebuilt view reloads page one instead of keeping the
        // appended rows.
        Host.waitUntil(() -> again.getAdapter().getItemCount() == 22);
    }

    /**
     * Waits until the screen has either filled its title or shown its error layout, the two ways a
     * detail load can end.
     */
    private MusicDetailActivity detail(Intent intent) throws Exception {
        MusicDetailActivity screen = Robolectric.buildActivity(MusicDetailActivity.class, intent).setup().get();
        Host.waitUntil(() -> ((TextView) screen.findViewById(R.id.title)).length() > 0
                || screen.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
        return screen;
    }

    @Test
    public void detailByIdShowsInfoAndId3Lines() throws Exception {
        // Only an id is passed, so the screen must fetch the file's info itself.
        MusicDetailActivity screen = detail(new Intent().putExtra("musicId", "m005xe"));
        assertEquals("Echo Valley - Silent Morning.mp3", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        String info = ((TextView) screen.findViewById(R.id.fileinfo)).getText().toString();
        assertTrue(info, info.contains("Size : 3.3 MB\nMime Type : audio/mpeg\n"));
        String id3 = ((TextView) screen.findViewById(R.id.exifContent)).getText().toString();
        // The Year line must be absent for this file, while the other ID3 lines are present.
        assertTrue(id3, id3.contains("Bitrate : 320 kbps\n") && id3.contains("Sample Rate : 44100\n")
                && id3.contains("Length : 00:03:28\n") && !id3.contains("Year"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.menuPlay).getVisibility());
    }

    @Test
    public void detailOfAFileThatIsNotMusicShowsItsError() throws Exception {
        // This id belongs to a file that is not music, so the error layout shows search_not_music.
        MusicDetailActivity screen = detail(new Intent().putExtra("musicId", "d026xz"));
        assertEquals(screen.getString(R.string.search_not_music),
                ((TextView) screen.findViewById(R.id.errorInfo)).getText().toString());
    }

    @Test
    public void downloadEnqueuesFollowsAndStops() throws Exception {
        // Follows a download from the detail screen through the service to a DownloadManager
        // request, then cancels it from the progress dialog.
        MusicDetailActivity screen = detail(new Intent().putExtra("musicId", "m002xb"));
        screen.findViewById(R.id.menuDownload).performClick();
        Intent start = null;
        long end = System.currentTimeMillis() + 10000;
        // The service intent is sent after background work finishes. Each pass lets pending work
        // run and checks again, for up to 10 seconds. If nothing arrives, start stays null and the
        // next line fails the test.
        while (start == null && System.currentTimeMillis() < end) {
            Host.waitUntil(() -> true);
            start = shadowOf(screen).getNextStartedService();
        }
        JSONObject data = new JSONObject(start.getStringExtra("data"));
        assertEquals("http://www.4shared.com/download/m002xb/Blue_Harbor_-_Midnight_Train.mp3", data.getString("url"));

        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The host's first id is 0, a device's 1; the dialog stops only a request with an id.
        dm.remove(dm.enqueue(new DownloadManager.Request(android.net.Uri.parse("http://localhost/"))));
        // Robolectric's create() runs only onCreate, so onStartCommand is called by hand, here
        // with start id 1.
        uhyGtgdjFG34c service = Robolectric.buildService(uhyGtgdjFG34c.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        // The query has no filter. The placeholder request was already removed, so the only row is
        // the one the service enqueued.
        Cursor c = dm.query(new DownloadManager.Query());
        assertTrue(c.moveToFirst());
        assertEquals("m002xb", c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)));
        // This request id is the one the cancel intent must carry.
        long reqid = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));

        DownloadProgressDialog dialog = (DownloadProgressDialog) ShadowDialog.getLatestDialog();
        // Lets the dialog's first status poll run before its text is read.
        Host.waitUntil(() -> true);
        TextView state = dialog.findViewById(R.id.textProgress);
        assertEquals(uhyGtgdjFG34c.STATUS_PENDING, state.getText().toString());

        // Cancel does not touch DownloadManager itself. It sends a DOWNLOAD_STOP intent to the
        // service.
        dialog.findViewById(R.id.cancel).performClick();
        Intent stop = shadowOf(screen).getNextStartedService();
        assertEquals(uhyGtgdjFG34c.DOWNLOAD_STOP, stop.getAction());
        assertEquals(reqid, stop.getLongExtra("reqid", 0));
        // Delivers the stop by hand as start id 2. The service removes the request, which leaves
        // the queue empty.
        service.onStartCommand(stop, 0, 2);
        assertEquals(0, dm.query(new DownloadManager.Query()).getCount());
        // The dialog is gone, and so is its listener: the stop's broadcast shows no toast.
        Host.waitUntil(() -> true);
        assertNull(ShadowToast.getLatestToast());
    }

    /**
     * Returns the controller rather than the activity, so a test can drive the later lifecycle
     * steps itself.
     */
    private ActivityController<AudioPlayerActivity> play(String url) {
        return Robolectric.buildActivity(AudioPlayerActivity.class, new Intent()
                .putExtra("audioUrl", url).putExtra("isUri", true).putExtra("audioTitle", "Song")).setup();
    }

    /**
     * Registers the URL's data source with a 200000 ms duration and no preparation delay, so
     * ShadowMediaPlayer can prepare it. Returns the URL so the call can be nested inside play.
     */
    private static String playable(String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(200000, 0));
        return url;
    }

    @Test
    public void playerStartsOncePreparedOrShowsItsErrors() throws Exception {
        ActivityController<AudioPlayerActivity> screen = play(playable("http://www.4shared.com/preview/m003xc.mp3"));
        AudioPlayerActivity player = screen.get();
        // Playback begins only after the shadow player reports prepared, so the test waits for it.
        Host.waitUntil(() -> player.isPlaying());
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");

        // An unknown error with IO as its extra code maps to the media_error_io toast and ends the
        // screen.
        player.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(player.getString(R.string.media_error_io), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
        // Running the rest of the lifecycle must release the player, which leaves the shadow in
        // END.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());

        // An empty URL fails before any player work, with a general_error toast reading "audioUrl
        // null".
        AudioPlayerActivity empty = play("").get();
        assertEquals(empty.getString(R.string.general_error, "audioUrl null"), ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());

        String unreachable = "http://www.4shared.com/preview/gone.mp3";
        // setDataSource on this source throws the IOException, and the screen reports it with the
        // same io message as a playback error.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.parse(unreachable)),
                new IOException("unreachable"));
        AudioPlayerActivity failed = play(unreachable).get();
        assertEquals(failed.getString(R.string.media_error_io), ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
    }

    @Test
    public void backWhileTheCoverLoadsOrFromTheControllerEndsCleanly() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // AsyncTasks are queued in held instead of run, so the cover load stays pending while back
        // is pressed.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        AudioPlayerActivity loading = Robolectric.buildActivity(AudioPlayerActivity.class, new Intent()
                .putExtra("audioUrl", playable("http://www.4shared.com/preview/m004xd.mp3")).putExtra("isUri", true)
                .putExtra("audioThumb", "http://www.4shared.com/thumb/m004xd.png")).setup().get();
        loading.onBackPressed();
        // The cover arrives after the player is let go: it must not be started again.
        held.forEach(Runnable::run);
        Host.waitUntil(() -> true);
        assertTrue(loading.isFinishing());

        // Restores normal AsyncTask execution for the rest of the test.
        ShadowPausedAsyncTask.reset();
        AudioPlayerActivity player = play(playable("http://www.4shared.com/preview/m003xc.mp3")).get();
        Host.waitUntil(() -> player.isPlaying());
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        // ASSERT makes any call on the player in a state that does not allow it throw, which fails
        // the test if back touches a released player.
        shadowOf(mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        MediaController controller = ReflectionHelpers.getField(player, "controller");
        // Sends the back key as a full down-and-up pair to the MediaController, whose handling
        // must finish the activity.
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
    }
}
