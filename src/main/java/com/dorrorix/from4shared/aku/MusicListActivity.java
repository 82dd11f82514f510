/*
 * Builds a three-tab music browser. When online, it starts the banner, interstitial and native ad
 * requests, creates one MusicListFragment per sort order, and links the tabs and the ViewPager in
 * both directions. When offline, it only shows the no-internet panel and builds no tabs. Back and
 * the up arrow both finish the activity only when showInterstitial returns false.
 */
package com.dorrorix.from4shared.aku;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.dorrorix.from4shared.R;

import java.util.ArrayList;

public class MusicListActivity extends BaseActivity {

	private ViewPager viewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boboklahku);
		
		Resources res = this.getResources();
		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(res.getString(R.string.music_list_title));
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		
		GlobalUtils globalUtils = new GlobalUtils(this);
		viewPager = findViewById(R.id.viewPager);
		TabLayout tabLayout = findViewById(R.id.tabLayout);
		LinearLayout noinet = findViewById(R.id.noinet);
		LinearLayout adView = findViewById(R.id.adView);
		
		ArrayList<MusicListFragment> listFragment = new ArrayList<>();
		
		if (!globalUtils.isOnline()) {
			noinet.setVisibility(View.VISIBLE);
		} else {
			globalAds.banner50(adView);
			globalAds.loadInterstitial();
			globalAds.requestNative();

			// sortOrder and sortTitle are parallel arrays, so they must keep the same length and
			// order: index i gives both the fragment's sort argument and its tab label, e.g. index
			// 1 gives "downloads,desc" under "Top Download".
			String[] sortOrder = {"time,desc", "downloads,desc", "downloads_monthly,desc"};
			String[] sortTitle = {"Last Upload", "Top Download", "Popular"};

			for (int i = 0; i < sortOrder.length; i++) {
				Bundle bundle = new Bundle();
				bundle.putString("sortOrder", sortOrder[i]);

				MusicListFragment fragmentMusic = new MusicListFragment();
				fragmentMusic.setArguments(bundle);
				// Every fragment receives the same inherited AdsManager that the ad requests above
				// were made on.
				fragmentMusic.setGlobalAds(globalAds);
				listFragment.add(fragmentMusic);
				tabLayout.addTab(tabLayout.newTab().setText(sortTitle[i]));
			}

			tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
			TabPagerAdapter pageMusicList = new TabPagerAdapter(getSupportFragmentManager(), listFragment);
			viewPager.setAdapter(pageMusicList);
			// The page listener moves the tab when the user swipes, and the tab listener below
			// moves the page when a tab is tapped; both are needed to keep the two in step.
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

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// The press is reported as handled whether or not the activity finishes.
			if(!globalAds.showInterstitial()){ finish(); }
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
		
	}
	
	
	@Override
	protected void onDestroy() {
		
		globalAds.fbDestroy();
		
		super.onDestroy();
		
	}
	
	
	@Override
	public void onBackPressed() {
		
		// super.onBackPressed is not called, so back closes the activity only through this finish.
		if(!globalAds.showInterstitial()){ finish(); }
		
	}
	
}
