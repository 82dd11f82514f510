/*
 * Backs a RecyclerView list of file entries kept as JSON objects, with ad rows mixed in.
 * insertItem appends an entry unless its id or md5 has been seen, and after an append that brings
 * the length to a multiple of 8 it adds an object whose id is "ads". onBindViewHolder turns those
 * objects into banner ads and the rest into rows with name, formatted date, readable size and
 * thumbnail. Tapping an entry opens MusicDetailActivity with that entry's JSON, unless an
 * interstitial is shown instead. The constructor casts its context to Activity, so it must be
 * given one.
 */
package com.dorrorix.from4shared.aku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.ViewHolder> {

    private JSONArray jsonData;
    private final Context context;
    private final Activity activity;
    /**
     * Ids and md5 values of accepted entries, kept so duplicates are rejected; ad objects never
     * enter these lists.
     */
    private final ArrayList<String> listid;
    private final ArrayList<String> md5list;
    private final AdsManager globalAds;
    private final GlobalUtils globalUtils;

    private final DateTimeZone timeZone;
    private final DateTimeFormatter formatter;
    private final Drawable defaultIcon;

    public FileListAdapter(Context context, AdsManager globalAds) {
        this.context = context;
        this.globalAds = globalAds;

        activity = (Activity) context;
        globalUtils = new GlobalUtils(context);

        listid = new ArrayList<>();
        md5list = new ArrayList<>();
        jsonData = new JSONArray();

        timeZone = globalUtils.timeZone();
        formatter = globalUtils.formatter(timeZone);
        defaultIcon = new DrawableUtils().getDrawable(context, context.getResources(), R.drawable.kuelapis);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cwfegggdd, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        try {

            final JSONObject json = jsonData.getJSONObject(position);

            // Every object needs an "id" key, since getString throws when it is missing; the
            // JSONException is printed and binding for that row stops there.
            if (StringUtils.equals(json.getString("id"), "ads")) {

                // Both visibilities are set in each branch because holders are recycled between ad
                // rows and entry rows.
                holder.ads.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);

                globalAds.bannerList(holder.ads, AdSize.BANNER, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                // The empty listener replaces any entry click listener left from a recycled
                // holder, so tapping an ad row opens nothing.
                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

            } else {

                holder.ads.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);

                String name = json.getString("name");
                String modified = json.getString("modified");
                Long size = json.getLong("size");

                String thumbnailUrl = null;
                // An absent key or a JSON null both leave thumbnailUrl null, and the default icon
                // is shown.
                if (json.has("thumbnailUrl") && !json.isNull("thumbnailUrl")) {
                    thumbnailUrl = json.getString("thumbnailUrl");
                }

                // The modified string is parsed by Joda's DateTime constructor and converted into
                // the zone from GlobalUtils before formatting.
                DateTime datetime = new DateTime(modified, timeZone);
                String dateoutput = formatter.print(datetime);
                String filesize = globalUtils.readableFileSize(size);

                holder.title.setText(name);
                holder.date.setText(dateoutput);
                holder.size.setText(filesize);

                if (thumbnailUrl != null) {

                    // Glide decodes the thumbnail at 72x72, shows the default icon while loading
                    // and caches on disk.
                    Glide.with(context).load(thumbnailUrl).override(72, 72).placeholder(defaultIcon)
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.thumb);
                } else {
                    holder.thumb.setImageDrawable(defaultIcon);
                }

                holder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!globalAds.showInterstitial()) {
                            Intent intent = new Intent(context, MusicDetailActivity.class);
                            intent.putExtra("json", json.toString());
                            context.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slid_in, R.anim.slid_out);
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

    /**
     * Null or empty ids or md5 values are dropped silently, and so is an entry whose id or md5 has
     * already been seen. The contains checks scan each list, so their cost grows with the list.
     */
    public void insertItem(JSONObject data, String id, String md5) {

        if (id == null || id.isEmpty() || md5 == null || md5.isEmpty()) {
            return;
        }

        if (!listid.contains(id) && !md5list.contains(md5)) {

            int position = jsonData.length();
            jsonData.put(data);
            notifyItemInserted(position);

            listid.add(id);
            md5list.add(md5);

            // Append an ad row whenever the list length reaches a multiple of 8
            if (jsonData.length() % 8 == 0) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("id", "ads");

                    int adposition = jsonData.length();
                    jsonData.put(json);
                    notifyItemInserted(adposition);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One layout holds both the ad container and the entry content, and binding shows only one of
     * them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout ads;
        private final RelativeLayout content;
        private final ImageView thumb;
        private final TextView title;
        private final TextView date;
        private final TextView size;
        private final CardView cardView;

        private ViewHolder(View itemView) {
            super(itemView);

            ads = itemView.findViewById(R.id.ads);
            content = itemView.findViewById(R.id.content);

            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.date);
            size = itemView.findViewById(R.id.size);

            cardView = itemView.findViewById(R.id.cardView);
        }
    }
}
