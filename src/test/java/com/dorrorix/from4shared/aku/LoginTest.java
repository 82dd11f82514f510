/*
 * Runs LoginActivity under Robolectric against the servers that Host starts once per class, with
 * Host.config(0) applied before each test. Correct credentials store a token and the username and
 * open SearchActivity. Those stored credentials later log in again with no input. A wrong password
 * or a blank email shows the login-failed toast, opens nothing and leaves the token empty. A
 * stored login=false shows a skip option, whose choice is saved and which opens SearchActivity
 * without credentials.
 */
package com.dorrorix.from4shared.aku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.dorrorix.from4shared.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void servers() throws Exception {
        Host.servers();
    }

    @Before
    public void config() throws Exception {
        Host.config(0);
    }

    /**
     * Builds a new screen, fills both fields and presses the button. It then waits for either of
     * the two outcomes of an attempt, a started activity or a toast, so the same helper serves
     * both passing and failing logins. peekNextStartedActivity leaves the intent in place, so
     * callers can still take it with getNextStartedActivity.
     */
    private LoginActivity login(String email, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        Host.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        return login;
    }

    @Test
    public void goodUserGetsATokenAndTheMainScreen() throws Exception {
        LoginActivity login = login("alice@example.com", "wonderland");
        assertEquals(SearchActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The token is stored under the key "tokenScret" and must be exactly 40 lowercase hex
        // digits.
        assertTrue(Host.prefs().getString("tokenScret", "").matches("[0-9a-f]{40}"));
        assertEquals("alice@example.com", Host.prefs().getString("username", null));

        // The stored credentials log in by themselves on the next start.
        Host.prefs().edit().putString("token", "").apply();
        // No fields are filled and nothing is clicked here, so the move to SearchActivity can only
        // come from what the first login stored.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Host.waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(SearchActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordOrBlankFieldFails() throws Exception {
        // Two failing inputs: the right email with the wrong password, and a blank email with the
        // right password.
        for (String[] input : new String[][]{{"alice@example.com", "wrong"}, {"", "wonderland"}}) {
            // Clears the toast from the previous pass, so the check below sees this attempt's
            // toast only.
            ShadowToast.reset();
            LoginActivity login = login(input[0], input[1]);
            assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(login).peekNextStartedActivity());
            // The token key exists but holds an empty string, not null.
            assertEquals("", Host.prefs().getString("token", null));
        }
    }

    @Test
    public void skipLoginShowsWhenConfigSaysSoAndIsStored() throws Exception {
        // Written before the activity is built, because the skip option's visibility is checked
        // straight after setup.
        Host.prefs().edit().putBoolean("login", false).apply();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.skipLogin).getVisibility());
        // Ticking the checkbox saves skipLogin=true at once, with no other action needed.
        login.findViewById(R.id.checkboxLogin).performClick();
        assertEquals(true, Host.prefs().getBoolean("skipLogin", false));
        login.findViewById(R.id.skipText).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
