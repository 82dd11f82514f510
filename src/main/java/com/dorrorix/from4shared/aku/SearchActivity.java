/*
 * A home screen. When online, it starts the banner, interstitial, native and Facebook rectangle
 * ads and wires up a search field and two buttons. When offline, it hides the scrolling content
 * and shows the no-internet panel, with no listeners attached. Both buttons go ahead only when
 * showInterstitial returns false, while the keyboard's search key goes straight to getSearch.
 * getSearch starts wtnjtnvdsergt with the query as an extra, or shows an error toast when the
 * field is empty.
 */
package com.dorrorix.from4shared.aku;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.dorrorix.from4shared.R;

public class SearchActivity extends BaseActivity {

	private Context context;
	private Resources res;
	private Toolbar toolbar;
	private EditText editText_search;
	private GlobalUtils globalUtils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nklaterweqr);
		
		context = this;
		res = getResources();
		
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(res.getString(R.string.app_name));
		globalUtils = new GlobalUtils(this);
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setIcon(ContextCompat.getDrawable(this, R.drawable.vchjksio));
		}
		
		editText_search = findViewById(R.id.editText_search);
		Button buttonSearch = findViewById(R.id.buttonSearch);
		Button buttonListMusic = findViewById(R.id.buttonListMusic);
		LinearLayout fbads = findViewById(R.id.fbads);
		
		NestedScrollView nestedScroll = findViewById(R.id.nestedScroll);
		LinearLayout noinet = findViewById(R.id.noinet);
		LinearLayout adView = findViewById(R.id.adView);
		
		if(!globalUtils.isOnline()){
			noinet.setVisibility(View.VISIBLE);
			nestedScroll.setVisibility(View.GONE);
		} else {
		
			globalAds.loadInterstitial();
			globalAds.banner50(adView);
			globalAds.requestNative();
			globalAds.fbBanner(fbads, AdSize.MEDIUM_RECTANGLE, com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
			
			editText_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					
					boolean handled = false;
					
					// Only the keyboard's search key is handled; other editor actions return
					// false, so the field's default handling still runs.
					if (actionId == EditorInfo.IME_ACTION_SEARCH)
				    {
						getSearch(v);
				    	handled = true;
				    }
					
					return handled;
					
				}
			});
			
			buttonSearch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// If an interstitial is shown instead, this click does not run the search.
					if(!globalAds.showInterstitial()){ getSearch(v); }
					
				}
			});
			
			buttonListMusic.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(!globalAds.showInterstitial()){
					
						Intent intent = new Intent(context, MusicListActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
					
					}
					
				}
			});
			
		}// if online
		
	}
	
	
	private void getSearch(View v){
		
		// The keyboard is hidden before the query is read, whether the search starts or fails.
		globalUtils.HideKeyboard(v); // HIDE THE SOFT KEYBOARD
		String query = editText_search.getText().toString();
		// The text is not trimmed, so a query of only spaces passes this check and is sent.
		if(!query.isEmpty()){
			Intent intent = new Intent(context, wtnjtnvdsergt.class);
			intent.putExtra("query", query);
			startActivity(intent);
			overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
		} else {
			// general_error is used as a format string here, with the keyword hint passed as its
			// argument.
			Toast.makeText(context, res.getString(R.string.general_error, "Please check your keyword"), Toast.LENGTH_LONG).show();
		}
		
	}
	
	
	@Override
	public void onBackPressed() {
		
		// Back opens the toolbar's overflow menu instead of leaving, and super is not called, so
		// the back key never closes this screen.
		toolbar.showOverflowMenu();
		
	}
	
	@Override
	protected void onDestroy() {
		
		// The Facebook ads are released through the shared manager before the superclass teardown
		// runs.
		globalAds.fbDestroy();
		super.onDestroy();
		
	}
	
}
