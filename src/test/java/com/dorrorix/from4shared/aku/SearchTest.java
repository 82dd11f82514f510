/*
 * Tests the search flow under Robolectric against Host's servers, applying Host.config(0) before
 * each test. SearchActivity opens the results screen wtnjtnvdsergt with the query as an extra.
 * That screen holds two tabs: SearchMusicFragment lists matching files and pages on scroll, and
 * SearchResultsFragment lists web results with a spelling suggestion. A web result opens
 * MusicDetailActivity by id, and a link that is not a file opens nothing.
 */
package com.dorrorix.from4shared.aku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrorix.from4shared.R;
import com.dorrorix.from4shared.kamu.SearchMusicFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @BeforeClass
    public static void servers() throws Exception {
        Host.servers();
    }

    @Before
    public void config() throws Exception {
        Host.config(0);
    }

    @Test
    public void mainScreenOpensTheResultsForAQueryOnly() {
        SearchActivity main = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Searching with an empty box starts nothing and shows a general_error toast instead.
        main.findViewById(R.id.buttonSearch).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.general_error, "Please check your keyword"), ShadowToast.getTextOfLatestToast());

        EditText box = main.findViewById(R.id.editText_search);
        box.setText("summer rain");
        // The keyboard's search action starts the same results screen as the button.
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        Intent results = shadowOf(main).getNextStartedActivity();
        assertEquals(wtnjtnvdsergt.class.getName(), results.getComponent().getClassName());
        assertEquals("summer rain", results.getStringExtra("query"));

        main.findViewById(R.id.buttonListMusic).performClick();
        assertEquals(MusicListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private wtnjtnvdsergt results(String query) {
        return Robolectric.buildActivity(wtnjtnvdsergt.class, new Intent().putExtra("query", query)).setup().get();
    }

    /**
     * Finds a tab by its fragment type. If none matches, it throws AssertionError so the test
     * fails with the missing type named.
     */
    private Fragment tab(wtnjtnvdsergt screen, Class<?> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no tab " + type);
    }

    @Test
    public void fileTabListsMatchesAndPagesOn() throws Exception {
        wtnjtnvdsergt screen = results("a");
        RecyclerView list = Host.list(tab(screen, SearchMusicFragment.class));
        // 20 files plus two ad rows. Only growth past 22 is checked after scrolling, not an exact
        // count.
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 22);
        Host.scrollToEnd(list);
        Host.waitUntil(() -> list.getAdapter().getItemCount() > 22);
    }

    @Test
    public void noMatchShowsNotFoundInBothTabs() throws Exception {
        // The query matches nothing, and each tab must report not found with the query in the
        // text.
        wtnjtnvdsergt screen = results("zzzzzzzzqq");
        for (Class<?> type : new Class<?>[]{SearchMusicFragment.class, SearchResultsFragment.class}) {
            // Read once per tab, so the lambda below waits on that tab's own view.
            View view = tab(screen, type).getView();
            Host.waitUntil(() -> view.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
            assertEquals(screen.getString(R.string.search_not_found, "zzzzzzzzqq"),
                    ((TextView) view.findViewById(R.id.errorInfo)).getText().toString());
        }
    }

    @Test
    public void webTabListsResultsWithSpellingAndOpensTheDetailById() throws Exception {
        // A misspelled query that the web tab corrects to "summer rain".
        wtnjtnvdsergt screen = results("sumer rain");
        RecyclerView list = Host.list(tab(screen, SearchResultsFragment.class));
        Host.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        TextView spelling = screen.findViewById(R.id.spelling);
        assertEquals(screen.getString(R.string.spelling, "summer rain"), spelling.getText().toString());
        // Tapping the suggestion starts a new search for the corrected text.
        spelling.performClick();
        assertEquals("summer rain", shadowOf(screen).getNextStartedActivity().getStringExtra("query"));

        Host.layout(list);
        // A web result passes only "musicId", not the file JSON, so the detail screen fetches the
        // file itself.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardView).performClick();
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(MusicDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("m001xa", detail.getStringExtra("musicId"));
    }

    @Test
    public void aLinkToNoFileOpensNothing() {
        wtnjtnvdsergt screen = results("x");
        // Called directly with a URL that is not a file link: no screen starts, and a "Not a music
        // file" toast appears.
        screen.validator("https://example.com/page.html");
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(screen.getString(R.string.general_error, "Not a music file"), ShadowToast.getTextOfLatestToast());
    }
}
