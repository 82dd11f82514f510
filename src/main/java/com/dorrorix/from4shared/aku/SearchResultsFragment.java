/*
 * Shows paged web search results for the query given in the fragment arguments. Each request asks
 * the Google Custom Search element endpoint for 20 results, and every result with an unescapedUrl
 * is appended to SearchResultsAdapter. Three fields drive paging: start holds the next offset,
 * loadmore records that the last page had results, and onLoading blocks overlapping requests. The
 * scroll listener fetches the next page when the list settles near its end. setGlobalAds and
 * setSearch must be called before onCreateView, which hands both to the adapter and to spelling
 * suggestions.
 */
package com.dorrorix.from4shared.aku;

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

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsFragment extends Fragment {
    private RecyclerView recyclerView;
    private SearchResultsAdapter adapter;
    private LinearLayout layoutError;
    private TextView errorInfo;
    private GlobalUtils globalUtils;
    private AdsManager globalAds;
    private LinearLayoutManager linear;
    private String query;
    private String sortType;
    private Resources res;
    private CircularProgressBar progressBar;
    private wtnjtnvdsergt search;

    /**
     * Offset of the next page, advanced by 20 after each non-empty reply whether or not every
     * result was added.
     */
    private int start = 0;
    /**
     * Reset to false at the start of each reply and set true only when results arrive, so an empty
     * or unparsable page stops further paging.
     */
    private boolean loadmore = false;
    /**
     * True from a request's onStart until its onFinish, so scrolling cannot start a second request
     * meanwhile.
     */
    private boolean onLoading = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ggegjklopsf, container, false);
        res = getResources();
        globalUtils = new GlobalUtils(getActivity());
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView = view.findViewById(R.id.recyclerView);
        linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);

        // The adapter gets whatever setGlobalAds and setSearch stored before this point.
        adapter = new SearchResultsAdapter(getActivity(), globalAds, search);
        recyclerView.setAdapter(adapter);

        layoutError = view.findViewById(R.id.layoutError);
        errorInfo = view.findViewById(R.id.errorInfo);

        Bundle bundle = this.getArguments();
        // The arguments must hold query and sortType. sortType is later appended to the query text
        // as is, and an empty sortType marks an unsorted search.
        query = bundle.getString("query");
        sortType = bundle.getString("sortType");

        getGSearch();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int visibleItemCount = linear.getChildCount();
                    int totalItemCount = linear.getItemCount();
                    int pastVisibleItems = linear.findFirstVisibleItemPosition();

                    // The +1 triggers a load one item before the true end. For example, first
                    // visible 15, 4 visible and a total of 20 gives 15 + 4 + 1 = 20 >= 20, so the
                    // next page is requested.
                    if ((pastVisibleItems + visibleItemCount + 1) >= totalItemCount) {
                        if (loadmore && !onLoading) {
                            getGSearch();
                        }
                    }
                }
            }
        });

        return view;
    }


    private void getGSearch() {
        try {
            // Only the query is URL-encoded. An unsupported-encoding failure shows the not-found
            // state instead of sending a request.
            String queryEnc = URLEncoder.encode(query, "UTF-8");
            String timestamp = globalUtils.stringUnixTime();

            // The nocache timestamp makes each URL distinct, and start selects the page. sortType
            // follows the encoded query unencoded, so it must already be valid URL text.
            String gUrl = "https://www.googleapis.com/customsearch/v1element?" +
                    "key=YOUR_API_KEY&" +
                    "rsz=filtered_cse&num=20&hl=en&prettyPrint=false&source=gcsc&gss=.com&sig=YOUR_SIGNATURE&" +
                    "cx=YOUR_SEARCH_ENGINE_ID&" +
                    "q=" + queryEnc + sortType + "&googlehost=www.google.com&" +
                    "nocache=" + timestamp +
                    "&start=" + start;


            PlainRequestTask request = new PlainRequestTask(getActivity(), gUrl, null, new PlainRequestTask.Response() {
                @Override
                public void onStart() {
                    onLoading = true;
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinish(String data) {
                    onLoading = false;
                    progressBar.setVisibility(View.GONE);
                    try {
                        loadmore = false;
                        JSONObject jsonObject = new JSONObject(data);
                        if (jsonObject.has("results") && !jsonObject.isNull("results")) {
                            JSONArray results = jsonObject.getJSONArray("results");
                            if (results.length() > 0) {

                                // Spelling suggestions come only from the first page of an
                                // unsorted search, so sorting or paging never shows them again.
                                if (sortType.isEmpty() && start==0) {
                                    //SPELLING SUGGESTION
                                    if (jsonObject.has("spelling") && !jsonObject.isNull("spelling")) {
                                        JSONObject spelling = jsonObject.getJSONObject("spelling");
                                        if (spelling.has("correctedQuery") && !spelling.isNull("correctedQuery")) {
                                            String correctedQuery = spelling.getString("correctedQuery");
                                            search.spellingShow(correctedQuery);
                                        }
                                    }
                                }

                                loadmore = true;
                                start = start + 20;
                                for (int i = 0; i < results.length(); i++) {
                                    JSONObject json = results.getJSONObject(i);
                                    if (json.has("unescapedUrl") && !json.isNull("unescapedUrl")) {
                                        String unescapedUrl = json.getString("unescapedUrl");
                                        //MARK AS CONTENT
                                        json.put("id", "content");
                                        adapter.insertItem(json, unescapedUrl);
                                    }
                                }
                            } else {
                                //NO RESULT
                                setError();
                            }
                        } else {
                            //NO RESULT
                            setError();
                        }
                    } catch (JSONException e) {
                        //NO RESULT
                        setError();
                    }
                }
            });
            request.execute();
        } catch (UnsupportedEncodingException e) {
            setError();
        }
    }

    public void setGlobalAds(AdsManager globalAds) {
        this.globalAds = globalAds;
    }

    public void setSearch(wtnjtnvdsergt search) {
        this.search = search;
    }


    private void setError() {
        // Only a failure on the first page replaces the list with the not-found message. A later
        // page that fails or is empty leaves the shown results in place and only stops paging
        // through loadmore.
        if (start==0) {
            recyclerView.setVisibility(View.GONE);
            layoutError.setVisibility(View.VISIBLE);
            errorInfo.setText(res.getString(R.string.search_not_found, query));
        }
    }

}
