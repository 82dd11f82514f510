/*
 * Signs the user in by sending an email and a password derived by FourUtils.getPwd to an OAuth
 * token endpoint. When the reply holds both oauth_token and oauth_token_secret, it stores the
 * tokens and credentials in SmartPreferences and opens SearchActivity. If credentials were saved
 * earlier, the same request is sent automatically at startup. The form is wired up only when
 * GlobalUtils reports the device online; otherwise a no-connection layout replaces it. A checkbox
 * stores the skip-login preference, and a text link opens SearchActivity without signing in.
 */
package com.dorrorix.from4shared.aku;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrorix.from4shared.R;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends BaseActivity {

    /**
     * Self reference so anonymous listeners can start activities with this activity as the
     * context.
     */
    private LoginActivity context;
    private Resources res;

    private EditText editTextEmail;
    private EditText editTextPassword;
    private CircularProgressBar progressBar;
    private GlobalUtils globalUtils;
    private FourUtils fourUtils;
    private SmartPreferences smartPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        context = this;
        res = getResources();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.login_title));

        globalUtils = new GlobalUtils(this);
        fourUtils = new FourUtils(context);
        smartPreferences = new SmartPreferences(this);
        boolean islogin = smartPreferences.getLogin();

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(ContextCompat.getDrawable(this, R.drawable.vchjksio));
        }

        LinearLayout noinet = findViewById(R.id.noinet);
        LinearLayout adView = findViewById(R.id.adView);
        NestedScrollView nestedScroll = findViewById(R.id.nestedScroll);

        editTextEmail = findViewById(R.id.editTextEmail);
        editTextPassword = findViewById(R.id.editTextPassword);
        Button buttonLogin = findViewById(R.id.buttonLogin);
        progressBar = findViewById(R.id.progressBar);
        RelativeLayout skipLogin = findViewById(R.id.skipLogin);
        CheckBox checkboxLogin = findViewById(R.id.checkboxLogin);
        TextView skipText = findViewById(R.id.skipText);

        // An already logged-in user is not offered the skip option.
        if (islogin) {
            skipLogin.setVisibility(View.GONE);
        }

        if (!globalUtils.isOnline()) {
            noinet.setVisibility(View.VISIBLE);
            nestedScroll.setVisibility(View.GONE);
        } else {
            globalAds.banner50(adView);

            String prefUsername = smartPreferences.getUsername();
            String prefPassword = smartPreferences.getPassword();
            //CHECK IF PREVIOUS USER AND PASSWORD IS SAVED
            if (!prefUsername.isEmpty() && !prefPassword.isEmpty()) {
                getToken(prefUsername, prefPassword);
            }

            buttonLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    globalUtils.HideKeyboard(v);
                    proccessLogin();
                }
            });

            checkboxLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    smartPreferences.updateSkipLogin(isChecked);
                }
            });

            skipText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SearchActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            });
        }
    }

    private void proccessLogin() {
        final String email = editTextEmail.getText().toString();
        final String password = editTextPassword.getText().toString();
        if (!email.isEmpty() && !password.isEmpty()) {
            // Both a blank field and a malformed email end in the same failure toast and clear any
            // stored tokens.
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                //INVALID EMAIL FORMAT
                showLoginFailed();
            } else {
                final String sAuthPassword = fourUtils.getPwd(password);
                getToken(email, sAuthPassword);
            }
        } else {
            //BLANK USERNAME OR PASSWORD
            showLoginFailed();
        }
    }


    private void getToken(final String email, final String sAuthPassword) {
        // Both values are passed through Uri.encode so that characters such as & or = inside them
        // cannot break the query string.
        String fourUrl = "https://api.4shared.com/oauth/token?sauth_password=" + Uri.encode(sAuthPassword) + "&sauth_login=" + Uri.encode(email) + "&locale=en-US";
        SignedRequestTask request = new SignedRequestTask(this, fourUrl, new SignedRequestTask.Response() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish(String data) {
                progressBar.setVisibility(View.GONE);

                // Both keys are checked because "oauth_token" is a substring of
                // "oauth_token_secret", so the first test alone would pass on a reply that held
                // only the secret.
                if (data==null || data.isEmpty() || !StringUtils
                        .contains(data,"oauth_token") || !StringUtils.contains(data,"oauth_token_secret")) {
                    //INVALID USERNAME OR PASSWORD
                    showLoginFailed();
                } else {
                    //VALID LOGIN
                    Map<String, String> map = dataMap(data);
                    String oauth_token = map.get("oauth_token");
                    String oauth_token_secret = map.get("oauth_token_secret");

                    // Tokens and the derived password are saved before navigating, so the next
                    // launch can log in again automatically through the saved-credentials path.
                    smartPreferences.updateToken(oauth_token, oauth_token_secret);
                    smartPreferences.updateUserPwd(email, sAuthPassword);
                    Intent intent = new Intent(context, SearchActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
                }
            }
        });
        request.execute();
    }


    /**
     * Parses a form-encoded reply by splitting on both & and =, then pairing tokens in order. For
     * example, "oauth_token=abc&oauth_token_secret=xyz" gives [oauth_token, abc,
     * oauth_token_secret, xyz], which becomes two entries. It assumes keys and values contain no &
     * or =. The bound length-1 drops an unpaired last token, and a repeated key keeps its last
     * value.
     */
    private Map<String, String> dataMap(String data) {
        String[] tokens = data.trim().split("&|=");
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < tokens.length-1; ) {
            map.put(tokens[i++], tokens[i++]);
        }
        return map;
    }


    private void showLoginFailed() {
        // Clearing the tokens means no earlier session stays in use after a failed attempt.
        smartPreferences.updateToken("", "");
        Toast.makeText(this, res.getString(R.string.login_failed), Toast.LENGTH_LONG).show();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Empties the menu each time it is prepared, so this screen shows no option items.
        menu.clear();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back exits the app instead of returning to an earlier screen.
        exitApp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
