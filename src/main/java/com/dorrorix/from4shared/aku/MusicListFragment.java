/*
 * Loads one sort order of 4shared mp3 files twenty at a time, hands each valid entry to a
 * FileListAdapter, and fetches the next page when scrolling stops near the end of the list. The
 * "sortOrder" argument and an AdsManager from setGlobalAds must be in place before the view is
 * built. The scroll listener and the request callbacks share offset, loadmore and onLoading:
 * offset grows by 20 for each non-empty page, and onLoading blocks a second request while one is
 * running.
 */
package com.dorrorix.from4shared.aku;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrorix.from4shared.R;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicListFragment extends Fragment{
	
	private CircularProgressBar progressBar;
	
	private GlobalUtils globalUtils;
	private AdsManager	globalAds;
	private LinearLayoutManager linear;
	private FileListAdapter adapter;
	
	private boolean loadmore = false;
	private boolean onLoading = false;
	private String sortOrder;
	private int offset = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.yuarsghnvk, container, false);
		globalUtils = new GlobalUtils(getActivity());
		
		progressBar = view.findViewById(R.id.progressBar);
		RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

		linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(linear);
		
		adapter = new FileListAdapter(getActivity(), globalAds);
		recyclerView.setAdapter(adapter);
		// A new view starts a new list, from the first page.
		offset = 0;
		
		// The arguments must carry "sortOrder", as MusicListActivity sets them; with no arguments
		// Bundle, this call throws.
		sortOrder = getArguments().getString("sortOrder");
		getMusic();
		
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
			
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				
				if (newState == RecyclerView.SCROLL_STATE_IDLE){
					
					int visibleItemCount = linear.getChildCount();
					int totalItemCount = linear.getItemCount();
					int pastVisibleItems = linear.findFirstVisibleItemPosition();
					
					// Loads when the end is within one row of view, e.g. first visible 12 plus 7
					// visible plus 1 makes 20, which reaches a 20-item list.
					if ((pastVisibleItems + visibleItemCount + 1) >= totalItemCount && loadmore && !onLoading) {
						getMusic();
					}
					
				}
				
			}
		});
		
		return view;
		
	}
	
	
	private void getMusic(){

		// offset is read when the URL is built, so each request asks for the page after the last
		// one that returned files.
		String smartUrl = "http://www.4shared.com/web/rest/v1_1/files.json?type=mp3&sort=" + sortOrder + "&limit=20&offset=" + offset + "&locale=id";
		PlainRequestTask task = new PlainRequestTask(getActivity(), smartUrl, null, new PlainRequestTask.Response(){

			@Override
			public void onStart() {
				onLoading = true;
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFinish(String data) {
				
				onLoading = false;
				progressBar.setVisibility(View.GONE);
				
				if(data != null){
					if(!data.isEmpty()){

						try {

							// Cleared before parsing, so a missing, null or empty files array, or
							// a JSON parse error, stops further paging.
							loadmore = false;

							JSONObject jsonObject = new JSONObject(data);
							if(jsonObject.has("files") && !jsonObject.isNull("files")){
								JSONArray files = jsonObject.getJSONArray("files");
								if(files.length() > 0) {

									loadmore = true;
									// The offset advances by the page size even when entries are
									// skipped below, so skipping does not shift the next page.
									offset = offset + 20;
									for (int i = 0; i < files.length(); i++) {

										JSONObject json = files.getJSONObject(i);
										// Entries without a non-null id and md5 are dropped and
										// never reach the adapter.
										if(json.has("id") && !json.isNull("id") && json.has("md5") && !json.isNull("md5")) {

											String id = json.getString("id");
											String md5 = json.getString("md5");
											adapter.insertItem(json, id, md5);
											
										}

									}

								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}

			}

		});
		task.execute();
		
	}


	public void setGlobalAds(AdsManager globalAds){
		this.globalAds = globalAds;
	}
	
}
