/*
 * Tests pieces the screens use, each on its own: config merging in SmartPreferences, duplicate
 * rejection and ad rows in FileListAdapter, the range of GlobalUtils.randInt, the three kinds of
 * SignedRequestTask answer, and cleaning of download file names. There is no @Before, so each test
 * that needs a configuration calls Host.config itself: 1 for the merge test and 0 for the others,
 * while the randInt test uses none.
 */
package com.dorrorix.from4shared.aku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.dorrorix.from4shared.R;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @BeforeClass
    public static void servers() throws Exception {
        Host.servers();
    }

    @Test
    public void updateConfigKeepsWhatTheAnswerLeavesOut() throws Exception {
        // Starts from configuration 1, whose stored values supply what the answer below lacks.
        Host.config(1);
        SmartPreferences prefs = new SmartPreferences(RuntimeEnvironment.getApplication());
        // The answer has no pvt token or Google app id, so those two getters must still return the
        // values stored beforehand.
        prefs.updateConfig(new JSONObject("{\"ad_active\":2,\"random_start\":1,\"random_finish\":5,\"random_selected\":3,"
                + "\"oauth_consumer_key\":\"k2\",\"oauth_consumer_screet\":\"s2\",\"xclient\":\"x\",\"login\":false}"));
        assertEquals(2, prefs.getAdActive());
        assertEquals("k2", prefs.getConsumerKey());
        assertEquals("private-token", prefs.getPvtToken());
        assertEquals("admob-app", prefs.getGoogleAppId());
        assertEquals(false, prefs.getLogin());
    }

    @Test
    public void adapterRejectsDuplicatesAndAddsAnAdRowAtEachEighth() throws Exception {
        Host.config(0);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FileListAdapter adapter = new FileListAdapter(activity, new AdsManager(activity));
        // Eight files with distinct ids and md5s give nine rows: the eight files plus one ad row
        // after the eighth.
        for (int i = 0; i < 8; i++) {
            adapter.insertItem(new JSONObject().put("id", "i" + i), "i" + i, "md5-" + i);
        }
        assertEquals(9, adapter.getItemCount());
        // A repeated id, a repeated md5 and an empty id are each refused, so the count stays at 9.
        adapter.insertItem(new JSONObject(), "i3", "other");
        adapter.insertItem(new JSONObject(), "other", "md5-3");
        adapter.insertItem(new JSONObject(), "", "md5-x");
        assertEquals(9, adapter.getItemCount());
    }

    @Test
    public void interstitialDrawCoversBothEnds() {
        GlobalUtils utils = new GlobalUtils(RuntimeEnvironment.getApplication());
        Set<Integer> seen = new HashSet<>();
        // With 500 draws, seeing both 1 and 3 shows that both bounds are inclusive. A fair draw
        // would miss one value in 500 only with odds near (2/3)^500.
        for (int i = 0; i < 500; i++) {
            seen.add(utils.randInt(1, 3));
        }
        assertEquals(Set.of(1, 2, 3), seen);
    }

    /**
     * Starts the task and waits for onFinish. "pending" marks that no answer has arrived yet, so a
     * null answer can be told apart from no answer.
     */
    private String signed(String url) throws InterruptedException {
        AtomicReference<String> answer = new AtomicReference<>("pending");
        new SignedRequestTask(RuntimeEnvironment.getApplication(), url, new SignedRequestTask.Response() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(String response) {
                answer.set(response);
            }
        }).execute();
        Host.waitUntil(() -> !"pending".equals(answer.get()));
        return answer.get();
    }

    @Test
    public void signedRequestAnswersBodyLocationOrNull() throws Exception {
        Host.config(0);
        // A v1_1 file request answers with the body, which includes an md5 field. The v1_2
        // download request answers with the download URL.
        assertTrue(signed("https://api.4shared.com/v1_1/files/m001xa?locale=en-US").contains("\"md5\""));
        assertEquals("http://www.4shared.com/download/m001xa/Aurora_Lane_-_Summer_Rain.mp3",
                signed("https://api.4shared.com/v1_2/files/m001xa/download?locale=en-US"));
        // An unknown id gives null, as does a request signed with a wrong consumer secret, stored
        // under the key "consumer_screet".
        assertNull(signed("https://api.4shared.com/v1_1/files/nope?locale=en-US"));
        Host.prefs().edit().putString("consumer_screet", "wrong").apply();
        assertNull(signed("https://api.4shared.com/v1_1/files/m001xa?locale=en-US"));
    }

    @Test
    public void downloadFileNameIsCleanedAndCut() throws Exception {
        Host.config(0);
        // Twelve separator characters sit between the letters a to m, followed by 120 x's. That
        // makes a base name of 25 + 120 = 145 characters before ".mp3".
        String name = "a|b?c*d<e\"f:g>h+i[j]k/l'm" + "x".repeat(120) + ".mp3";
        JSONObject file = new JSONObject().put("id", "m001xa").put("md5", "1").put("name", name)
                .put("modified", "2019-01-01T00:00:00.000Z").put("size", 10).put("mimeType", "audio/mpeg");
        // The file is passed as a "json" extra, so no fetch is needed before the download button
        // works.
        MusicDetailActivity screen = Robolectric.buildActivity(MusicDetailActivity.class,
                new Intent().putExtra("json", file.toString())).setup().get();
        screen.findViewById(R.id.menuDownload).performClick();
        Host.waitUntil(() -> shadowOf(screen).peekNextStartedService() != null);
        String fileName = new JSONObject(shadowOf(screen).getNextStartedService().getStringExtra("data")).getString("filename");
        // Each separator becomes "_", and the base is cut to 100 characters (25 + 75). The ".mp3"
        // extension is kept after the cut.
        assertEquals("a_b_c_d_e_f_g_h_i_j_k_l_m" + "x".repeat(75) + ".mp3", fileName);
    }
}
