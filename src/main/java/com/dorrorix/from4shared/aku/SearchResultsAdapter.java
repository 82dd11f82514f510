/*
 * Feeds a RecyclerView with search-result JSON objects and interleaves banner ad rows among them.
 * insertItem appends results, skipping ids it has already seen, and adds a marker object with id
 * "ads" each time the list length reaches a multiple of eight. onBindViewHolder uses one layout
 * for both kinds and shows either the ad container or the result card. Tapping a result first asks
 * for an interstitial and passes the result's unescapedUrl to search.validator only when
 * showInterstitial returns false. jsonData and listid only grow; nothing here removes entries.
 */
package com.dorrorix.from4shared.aku;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdSize;
import com.dorrorix.from4shared.R;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ViewHolder> {
    private final Context context;
    private final AdsManager globalAds;
    private final wtnjtnvdsergt search;
    /**
     * Holds the ids of inserted results only (ad markers are never added), for the duplicate check
     * in insertItem.
     */
    private final ArrayList<String> listid;
    /**
     * Loaded once and reused both as the Glide placeholder and as the fallback when a result has
     * no usable thumbnail.
     */
    private final Drawable defaultIcon;
    /**
     * Results and ad markers in display order; adapter positions index it directly, so its length
     * is the item count.
     */
    private JSONArray jsonData;

    public SearchResultsAdapter(Context context, AdsManager globalAds, wtnjtnvdsergt search) {
        this.context = context;
        this.globalAds = globalAds;
        this.search = search;

        this.jsonData = new JSONArray();
        this.listid = new ArrayList<>();
        defaultIcon = new DrawableUtils().getDrawable(context, context.getResources(), R.drawable.kuelapis);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.agafafsd, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            JSONObject json = jsonData.getJSONObject(position);

            // Every stored object needs an "id" string; without one getString throws and binding
            // stops at the catch below.
            if (StringUtils.equals(json.getString("id"), "ads")) {
                // Both branches set both visibilities because a recycled holder may last have
                // shown the other kind of row.
                holder.ads.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                globalAds.bannerList(holder.ads, AdSize.BANNER, com.facebook.ads.AdSize.BANNER_HEIGHT_50);

                // A no-op listener replaces any result click action the recycled holder still
                // carries.
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            } else {
                holder.ads.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);

                final String unescapedUrl = json.getString("unescapedUrl");
                final String titleNoFormatting = json.getString("titleNoFormatting");

                String thumbUrl = null;

                // A thumbnail is taken from richSnippet.cseImage.src only when every level exists
                // and is non-null; any gap leaves thumbUrl null and the default icon is used.
                if (json.has("richSnippet") && !json.isNull("richSnippet")) {
                    JSONObject richSnippet = json.getJSONObject("richSnippet");
                    if (richSnippet.has("cseImage") && !richSnippet.isNull("cseImage")) {
                        JSONObject cseImage = richSnippet.getJSONObject("cseImage");
                        if (cseImage.has("src") && !cseImage.isNull("src")) {
                            String src = cseImage.getString("src");
                            // Skip generic placeholder images
                            if (!StringUtils.containsIgnoreCase(src, "static.4shared.com") &&
                                    !StringUtils.containsIgnoreCase(src, "general.png") &&
                                    !StringUtils.containsIgnoreCase(src, "no-cover-d1-dorrorix.png")) {
                                thumbUrl = src;
                            }
                        }
                    }
                }

                if (thumbUrl != null) {
                    // Glide resizes the image to 72 by 72 pixels and shows the default icon while
                    // the image loads.
                    Glide.with(context).load(thumbUrl).override(72, 72).placeholder(defaultIcon).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.thumb);
                } else {
                    // Set explicitly so a recycled holder does not keep the previous row's image.
                    holder.thumb.setImageDrawable(defaultIcon);
                }

                holder.title.setText(titleNoFormatting);
                holder.urlTxt.setText(unescapedUrl);

                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The URL captured for this row is passed on only when no interstitial is
                        // shown.
                        if (!globalAds.showInterstitial()) {
                            search.validator(unescapedUrl);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonData.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ads;
        private final RelativeLayout content;
        private final ImageView thumb;
        private final TextView title;
        private final TextView urlTxt;
        private final CardView cardView;

        private ViewHolder(View itemView) {
            super(itemView);

            ads = itemView.findViewById(R.id.ads);
            content = itemView.findViewById(R.id.content);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            urlTxt = itemView.findViewById(R.id.urlTxt);
            cardView = itemView.findViewById(R.id.cardView);
        }
    }

    public void insertItem(JSONObject data, String id) {
        // A null, empty or already inserted id adds no row.
        if (id == null || id.isEmpty() || listid.contains(id)) {
            return;
        }

        // Read before put, so it equals the index the new item takes.
        final int position = jsonData.length();
        jsonData.put(data);
        notifyItemInserted(position);

        listid.add(id);

        // Append an ad placeholder whenever the list length reaches a multiple of 8
        if (jsonData.length() % 8 == 0) {
            // The ad row counts toward the length, so the pattern is eight results, ad, seven
            // results, ad. For example, the eighth result makes the length 8 and the ad goes to
            // index 8. The next ad comes when the length reaches 16, after seven more results.
            try {
                JSONObject json = new JSONObject();
                json.put("id", "ads");

                final int adposition = jsonData.length();
                jsonData.put(json);
                notifyItemInserted(adposition);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
