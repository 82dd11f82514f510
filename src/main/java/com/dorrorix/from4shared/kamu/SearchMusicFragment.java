/*
 * Shows mp3 search results from 4shared for a query passed in the fragment arguments, loading them
 * in pages of twenty and appending each page to a list as the user scrolls. onCreateView wires up
 * the views and asks for the first page, the scroll listener asks for later pages, and getMusic
 * builds the request URL from the query and the current offset. The request callback parses the
 * JSON and feeds the adapter. The loadmore and onLoading flags and offset are shared between the
 * listener and the callback, so a page is requested only when the last one returned files and no
 * request is running.
 */
package com.dorrorix.from4shared.kamu;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrorix.from4shared.R;
import com.dorrorix.from4shared.aku.FileListAdapter;
import com.dorrorix.from4shared.aku.PlainRequestTask;
import com.dorrorix.from4shared.aku.AdsManager;
import com.dorrorix.from4shared.aku.GlobalUtils;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMusicFragment extends Fragment {
	private CircularProgressBar progressBar;
	private RecyclerView recyclerView;
	private LinearLayoutManager linear;
	private FileListAdapter adapter;
	private String query;
	private GlobalUtils globalUtils;
	private AdsManager globalAds;
	/**
	 * True only after the latest response held at least one file; each response clears it before
	 * parsing, so any failure stops further paging.
	 */
	private boolean loadmore = false;
	/**
	 * Set in onStart and cleared in onFinish so the scroll listener cannot start a second request
	 * while one is running.
	 */
	private boolean onLoading = false;
	/**
	 * Count of results already requested, used as the paging offset; it goes 0, 20, 40 as
	 * non-empty pages arrive.
	 */
	private int offset = 0;
	private LinearLayout layoutError;
	private TextView errorInfo;
	private Resources res;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.ggegjklopsf, container, false);

		this.res = getResources();

		this.globalUtils = new GlobalUtils(
				getActivity());

		this.progressBar = view
				.findViewById(R.id.progressBar);

		this.recyclerView = view.findViewById(R.id.recyclerView);
		this.linear = new LinearLayoutManager(getActivity(),
				LinearLayoutManager.VERTICAL, false);
		this.recyclerView.setLayoutManager(linear);
		// The adapter gets whatever globalAds holds right now, so setGlobalAds must be called
		// before the view is created for the adapter to receive it.
		this.adapter = new FileListAdapter(getActivity(),
				this.globalAds);
		this.recyclerView.setAdapter(this.adapter);

		this.layoutError = view
				.findViewById(R.id.layoutError);

		this.errorInfo = view.findViewById(R.id.errorInfo);

		// The fragment must be created with arguments holding the search text under "query".
		this.query = this.getArguments().getString("query");

		// The first page is requested with offset 0, before the scroll listener is attached.
		this.getMusic();

		this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
				// Checked once per scroll stop rather than on every scrolled pixel.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					int visibleItemCount = linear.getChildCount();
					int totalItemCount = linear.getItemCount();
					int pastVisibleItems = linear
							.findFirstVisibleItemPosition();

					// load the next page once the list is scrolled near its end
					if (pastVisibleItems + visibleItemCount + 1 >= totalItemCount) {
						if (loadmore) {
							if (!onLoading) {
								getMusic();
							}
						}
					}

				}
			}
		});

		return view;
	}

	private void getMusic() {
		try {
			// Encoding keeps spaces and symbols in the query from breaking the URL; Java always
			// supports UTF-8, so the catch below should not run in practice.
			final String queryEnc = URLEncoder.encode(this.query, "UTF-8");

			// The limit of 20 has to match the step added to offset when a page arrives.
			final String smartUrl = "http://www.4shared.com/web/rest/v1_1/files.json?query="
					+ queryEnc
					+ "&type=mp3&limit=20&offset="
					+ offset
					+ "&locale=" + this.globalUtils.getLocal();

			new PlainRequestTask(getActivity(),
					smartUrl, null,
					new PlainRequestTask.Response() {
						@Override
						public void onStart() {
							onLoading = true;
							progressBar.setVisibility(View.VISIBLE);
						}

						@Override
						public void onFinish(String resBody) {
							onLoading = false;
							progressBar.setVisibility(View.GONE);

							try {
								loadmore = false;

								if (resBody != null && !resBody.isEmpty()) {

									JSONObject jsonRes = new JSONObject(resBody);

									if (jsonRes.has("files")
											&& !jsonRes.isNull("files")) {

										JSONArray jsonFiles = jsonRes
												.getJSONArray("files");

										if (jsonFiles.length() > 0) {
											loadmore = true;
											// Advances by the full page size even if some entries
											// are skipped below, so the next request starts after
											// this whole page.
											offset = offset + 20;

											for (int i = 0; i < jsonFiles
													.length(); i++) {

												JSONObject file = jsonFiles
														.getJSONObject(i);

												// Entries without both an id and an md5 are skipped
												// without any notice.
												if (file.has("id")
														&& !file.isNull("id")
														&& file.has("md5")
														&& !file.isNull("md5")) {

													String id = file
															.getString("id");

													String md5 = file
															.getString("md5");

													adapter.insertItem(
															file, id, md5);
												}
											}
										} else {
											// An empty page ends paging; after the first page this
											// shows nothing, because setError only acts at offset
											// 0.
											setError();
										}
									} else {
										setError();
									}
								} else {
									setError();
								}
							} catch (JSONException jsone) {
								setError();
							}
						}
					}).execute();

		} catch (UnsupportedEncodingException uee) {
			setError();
		}
	}

	public void setGlobalAds(final AdsManager globalAds) {
		this.globalAds = globalAds;
	}

	// only shown when the first page yields nothing
	private void setError() {
		// offset moves above 0 only after a page with files, so the message appears only when no
		// results were ever shown.
		if (offset == 0) {
			this.recyclerView.setVisibility(View.GONE);
			this.layoutError.setVisibility(View.VISIBLE);
			this.errorInfo.setText(res.getString(R.string.search_not_found,
					this.query));
		}
	}
}
