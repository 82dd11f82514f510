/*
 * Builds the results screen for the "query" extra. The two tab pages share the ad manager made by
 * BaseActivity.onCreate, and the web page is given this activity. validator turns a result link
 * into a detail screen, spellingShow restarts the screen with a corrected query, and Up and Back
 * both try an interstitial before closing.
 */
package com.dorrorix.from4shared.aku;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrorix.from4shared.R;
import com.dorrorix.from4shared.kamu.SearchMusicFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Search results for the "query" extra in two tabs: the service's own file search and the web
 * search, with the web search's spelling suggestion above them.
 */
public class wtnjtnvdsergt extends BaseActivity {

	private ViewPager viewPager;
	private TextView spelling;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate must run first, since it creates the globalAds used below.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_results);

		String query = getIntent().getStringExtra("query");
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(query);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		viewPager = findViewById(R.id.viewPager);
		TabLayout tabLayout = findViewById(R.id.tabLayout);
		spelling = findViewById(R.id.spelling);
		LinearLayout adView = findViewById(R.id.adView);

		globalAds.banner50(adView);
		globalAds.loadInterstitial();

		Bundle musicArgs = new Bundle();
		musicArgs.putString("query", query);
		SearchMusicFragment musicFragment = new SearchMusicFragment();
		musicFragment.setArguments(musicArgs);
		musicFragment.setGlobalAds(globalAds);

		Bundle webArgs = new Bundle();
		webArgs.putString("query", query);
		webArgs.putString("sortType", "");
		SearchResultsFragment webFragment = new SearchResultsFragment();
		webFragment.setArguments(webArgs);
		webFragment.setGlobalAds(globalAds);
		webFragment.setSearch(this);

		// Fragment order must match tab order, because onTabSelected uses the tab position as the
		// page index: Music is page 0 and Web is page 1.
		List<Fragment> fragments = new ArrayList<>();
		fragments.add(musicFragment);
		fragments.add(webFragment);
		tabLayout.addTab(tabLayout.newTab().setText("Music"));
		tabLayout.addTab(tabLayout.newTab().setText("Web"));
		tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

		viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments));
		// This listener moves the tab indicator when the user swipes, while the tab listener below
		// moves the pager when a tab is tapped.
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
	}

	/**
	 * Opens the detail of a web result that links to a file of the service
	 * (https://www.4shared.com/mp3/ID/name.html); any other link shows an error.
	 */
	public void validator(String url) {
		Uri uri = Uri.parse(url);
		List<String> segments = uri.getPathSegments();
		// endsWithIgnoreCase returns false for a null host, so a link without a host gets the
		// error toast.
		if (StringUtils.endsWithIgnoreCase(uri.getHost(), "4shared.com") && segments.size() >= 3) {
			Intent intent = new Intent(this, MusicDetailActivity.class);
			intent.putExtra("musicId", segments.get(1));
			startActivity(intent);
			overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
		} else {
			Toast.makeText(this, getString(R.string.general_error, "Not a music file"), Toast.LENGTH_LONG).show();
		}
	}

	/** Shows the corrected query; a tap searches it. */
	public void spellingShow(final String correctedQuery) {
		spelling.setText(getString(R.string.spelling, correctedQuery));
		spelling.setVisibility(View.VISIBLE);
		spelling.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(wtnjtnvdsergt.this, wtnjtnvdsergt.class);
				intent.putExtra("query", correctedQuery);
				startActivity(intent);
				// Finishing replaces this screen, so Back from the new results does not return to
				// the old query.
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// showInterstitial is true when an ad was shown, and the screen then stays open behind
			// it. Up closes the screen only when no ad shows.
			if (!globalAds.showInterstitial()) { finish(); }
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the default Back does not close the screen while an interstitial
		// shows.
		if (!globalAds.showInterstitial()) { finish(); }
	}

	@Override
	protected void onDestroy() {
		globalAds.fbDestroy();
		super.onDestroy();
	}
}
