/*
 * Binds a list of home-feed items to one shared row layout with four sections: banner,
 * issue/report card, three-slot briefing card, and recommendation/news card. Each item's category
 * string picks which section shows. Rows are recycled through a ViewHolder kept in the view tag,
 * so every bind first hides all four sections and then resets whatever the chosen branch touches.
 * Images load through the Glide RequestManager passed in by the caller, each with a placeholder
 * and a cross-fade. The adapter is also the click listener for the briefing overlays: onClick
 * reads a per-slot copy of the item from the tapped view's tag and opens a web view for it.
 */
package com.dormevik.stock.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.dormevik.stock.Items.Inside_Item;
import com.dormevik.stock.Manager.UserManager;
import com.dormevik.stock.Manager.ViewManager;
import com.dormevik.stock.R;

import java.util.ArrayList;

public class InsideHomeAdapter  extends BaseAdapter implements View.OnClickListener {
    /**
     * Backing list, kept by reference; getCount and getItem read it directly, so changes to it
     * show once the caller notifies the adapter.
     */
    private ArrayList<Inside_Item> inside_items;
    private Context context;
    /**
     * Glide request manager supplied by the caller; every image load and clear in getView goes
     * through it.
     */
    private RequestManager mGlideRequestManager;

    public InsideHomeAdapter(Context context, ArrayList<Inside_Item> inside_items, RequestManager requestManager){
        this.context = context;
        this.inside_items = inside_items;
        this.mGlideRequestManager = requestManager;
    }

    @Override
    public int getCount() {
        return inside_items.size();
    }

    @Override
    public Object getItem(int position) {
        return inside_items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // The item is read before the view is set up because every branch below keys off its
        // category string, which must be non-null for equals to be called on it.
        Inside_Item inside_item = inside_items.get(position);

        // A new row inflates the layout once and caches all its child views in the holder; a
        // recycled row gets that holder back from its tag, so findViewById is not repeated.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_home, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.home_banner = convertView.findViewById(R.id.home_banner);
            viewHolder.home_banner_thum = convertView.findViewById(R.id.home_banner_thum);
            viewHolder.home_issueplus = convertView.findViewById(R.id.home_issueplus);
            viewHolder.home_issueplus_category = convertView.findViewById(R.id.home_issueplus_category);
            viewHolder.home_issueplus_time = convertView.findViewById(R.id.home_issueplus_time);
            viewHolder.home_issueplus_subject = convertView.findViewById(R.id.home_issueplus_subject);
            viewHolder.home_issueplus_contents = convertView.findViewById(R.id.home_issueplus_contents);
            viewHolder.home_issueplus_thum = convertView.findViewById(R.id.home_issueplus_thum);
            viewHolder.home_briefing = convertView.findViewById(R.id.home_briefing);
            viewHolder.home_briefing_category = convertView.findViewById(R.id.home_briefing_category);
            viewHolder.home_briefing_time = convertView.findViewById(R.id.home_briefing_time);
            viewHolder.home_briefing_subject = convertView.findViewById(R.id.home_briefing_subject);
            viewHolder.home_briefing_thum = convertView.findViewById(R.id.home_briefing_thum);
            viewHolder.home_briefing_thum2 = convertView.findViewById(R.id.home_briefing_thum2);
            viewHolder.home_briefing_thum3 = convertView.findViewById(R.id.home_briefing_thum3);
            viewHolder.home_briefing_layer = convertView.findViewById(R.id.home_briefing_layer);
            viewHolder.home_briefing_layer2 = convertView.findViewById(R.id.home_briefing_layer2);
            viewHolder.home_briefing_layer3 = convertView.findViewById(R.id.home_briefing_layer3);
            viewHolder.home_recommendation = convertView.findViewById(R.id.home_recommendation);
            viewHolder.home_recommendation_category = convertView.findViewById(R.id.home_recommendation_category);
            viewHolder.home_recommendation_time = convertView.findViewById(R.id.home_recommendation_time);
            viewHolder.home_recommendation_thum = convertView.findViewById(R.id.home_recommendation_thum);
            viewHolder.home_recommendation_badge = convertView.findViewById(R.id.home_recommendation_badge);
            viewHolder.home_recommendation_date = convertView.findViewById(R.id.home_recommendation_date);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // All four sections are hidden first because a recycled row may still show the section of
        // the item it held before; the matching branch then shows one. A category that matches no
        // branch, or differs only in letter case, leaves the row with every section hidden.
        viewHolder.home_banner.setVisibility(View.GONE);
        viewHolder.home_issueplus.setVisibility(View.GONE);
        viewHolder.home_briefing.setVisibility(View.GONE);
        viewHolder.home_recommendation.setVisibility(View.GONE);

        // Banner: only the image is set, loaded from the banner upload path plus the item's file
        // name. Loading into an ImageView through Glide replaces any request still pending on that
        // view, so a recycled row does not later receive the old image.
        if(inside_item.getCategory().equals("banner")){
            viewHolder.home_banner.setVisibility(View.VISIBLE);
            mGlideRequestManager
                    .load("https://media.example/upload/banner/" + inside_item.getUpfile())
                    .placeholder(R.drawable.loading_1080_350)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.home_banner_thum);
        }else if((inside_item.getCategory().equals("issueplus"))||(inside_item.getCategory().equals("reports"))){
            // issueplus and reports share the same card; only the category label text differs,
            // chosen on the next lines.
            viewHolder.home_issueplus.setVisibility(View.VISIBLE);
            if(inside_item.getCategory().equals("issueplus")){
                viewHolder.home_issueplus_category.setText("HOT테마");
            }else{
                viewHolder.home_issueplus_category.setText("주요이슈리포트");
            }
            viewHolder.home_issueplus_time.setText(inside_item.getTime());
            viewHolder.home_issueplus_subject.setText(inside_item.getSubject());
            viewHolder.home_issueplus_contents.setText(inside_item.getContents());
            // A file name of three characters or fewer counts as no image, so an empty string
            // hides the thumbnail. A name like "a.png" (5 characters) loads from the board upload
            // path plus category and file name; category reports gives a path ending in
            // reports/a.png.
            if(inside_item.getUpfile().length()>3){
                mGlideRequestManager
                        .load("https://media.example/upload/board/" + inside_item.getCategory() + "/" + inside_item.getUpfile())
                        .placeholder(R.drawable.loading_290)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(viewHolder.home_issueplus_thum);
                viewHolder.home_issueplus_thum.setVisibility(View.VISIBLE);
            }else{
                viewHolder.home_issueplus_thum.setVisibility(View.GONE);
            }
        }else if(inside_item.getCategory().equals("briefing")){
            // The card's time and subject come from the item's main fields, while the three slots
            // below use the pairs upfile/subject, upfile2/subject2 and upfile3/subject3.
            viewHolder.home_briefing.setVisibility(View.VISIBLE);
            viewHolder.home_briefing_time.setText(inside_item.getTime());
            viewHolder.home_briefing_subject.setText(inside_item.getSubject());
            // Each of the three briefing slots is filled on its own. With a file, the overlay
            // shows the subject on a light tint (alpha 0x30, 48/255) and becomes clickable.
            // Without one, it shows the "not ready" text on a darker tint (alpha 0x90, 144/255)
            // and a static placeholder image, after any load still running into it is cleared. Its
            // listener is also cleared, so a recycled view does not open another row's briefing.
            if(inside_item.getUpfile().length()>0){
                mGlideRequestManager
                        .load("https://media.example/upload/board/"+ inside_item.getCategory()+"/"+inside_item.getUpfile())
                        .placeholder(R.drawable.loading_460_360)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(viewHolder.home_briefing_thum);
                viewHolder.home_briefing_layer.setText("오전\n브리핑");
                viewHolder.home_briefing_layer.setText(inside_item.getSubject());
                viewHolder.home_briefing_layer.setBackgroundColor(Color.parseColor("#30000000"));
                viewHolder.home_briefing_layer.setOnClickListener(this);
            }else{
                viewHolder.home_briefing_layer.setText("브리핑\n준비중입니다..");
                viewHolder.home_briefing_layer.setBackgroundColor(Color.parseColor("#90000000"));
                mGlideRequestManager.clear(viewHolder.home_briefing_thum);
                viewHolder.home_briefing_thum.setImageResource(R.drawable.loading_460_360);
                viewHolder.home_briefing_layer.setOnClickListener(null);
            }
            if(inside_item.getUpfile2().length()>0){
                mGlideRequestManager
                        .load("https://media.example/upload/board/"+ inside_item.getCategory()+"/"+inside_item.getUpfile2())
                        .placeholder(R.drawable.loading_460_360)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(viewHolder.home_briefing_thum2);
                viewHolder.home_briefing_layer2.setText("오후\n브리핑");
                viewHolder.home_briefing_layer2.setText(inside_item.getSubject2());
                viewHolder.home_briefing_layer2.setBackgroundColor(Color.parseColor("#30000000"));
                viewHolder.home_briefing_layer2.setOnClickListener(this);
            }else{
                viewHolder.home_briefing_layer2.setText("브리핑\n준비중입니다..");
                viewHolder.home_briefing_layer2.setBackgroundColor(Color.parseColor("#90000000"));
                mGlideRequestManager.clear(viewHolder.home_briefing_thum2);
                viewHolder.home_briefing_thum2.setImageResource(R.drawable.loading_460_360);
                viewHolder.home_briefing_layer2.setOnClickListener(null);
            }
            // The third slot uses the wider placeholder image, both while loading and when it is
            // empty, unlike the first two slots.
            if(inside_item.getUpfile3().length()>0){
                mGlideRequestManager
                        .load("https://media.example/upload/board/"+ inside_item.getCategory()+"/"+inside_item.getUpfile3())
                        .placeholder(R.drawable.loading_930_360)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(viewHolder.home_briefing_thum3);
                viewHolder.home_briefing_layer3.setText("마감\n브리핑");
                viewHolder.home_briefing_layer3.setText(inside_item.getSubject3());
                viewHolder.home_briefing_layer3.setBackgroundColor(Color.parseColor("#30000000"));
                viewHolder.home_briefing_layer3.setOnClickListener(this);
            }else{
                viewHolder.home_briefing_layer3.setText("브리핑\n준비중입니다..");
                viewHolder.home_briefing_layer3.setBackgroundColor(Color.parseColor("#90000000"));
                mGlideRequestManager.clear(viewHolder.home_briefing_thum3);
                viewHolder.home_briefing_thum3.setImageResource(R.drawable.loading_930_360);
                viewHolder.home_briefing_layer3.setOnClickListener(null);
            }
            //오전 브리핑 인자값
            Inside_Item amItems = null;
            // Each overlay gets its own clone of the row item, with briefing set to "1", "2" or
            // "3". This lets onClick tell which of the three briefings was tapped from the view's
            // tag alone. The clones are made even for empty slots, whose click listener is null.
            // If clone() throws, the variable stays null and that null becomes the overlay's tag.
            try {
                amItems = (Inside_Item)inside_item.clone();
                amItems.setBriefing("1");
            }catch (CloneNotSupportedException e){
                e.printStackTrace();
            }
            //오후 브리핑 인자값
            Inside_Item pmItems = null;
            try {
                pmItems = (Inside_Item)inside_item.clone();
                pmItems.setBriefing("2");
            }catch (CloneNotSupportedException e){
                e.printStackTrace();
            }
            //마감 브리핑 인자값
            Inside_Item doneItems = null;
            try {
                doneItems = (Inside_Item)inside_item.clone();
                doneItems.setBriefing("3");
            }catch (CloneNotSupportedException e){
                e.printStackTrace();
            }
            // The tags are set on every briefing bind, so a recycled overlay never keeps the copy
            // from an earlier row.
            viewHolder.home_briefing_layer.setTag(amItems);
            viewHolder.home_briefing_layer2.setTag(pmItems);
            viewHolder.home_briefing_layer3.setTag(doneItems);

        }else if((inside_item.getCategory().equals("recommendation"))||inside_item.getCategory().equals("news")){
            // recommendation and news share one card; the category label differs, and the image
            // always loads from the board path for that category.
            viewHolder.home_recommendation.setVisibility(View.VISIBLE);
            if(inside_item.getCategory().equals("recommendation")){
                viewHolder.home_recommendation_category.setText("오늘의추천주");
            }else{ //news
                viewHolder.home_recommendation_category.setText("비공개찌라시");
            }
            viewHolder.home_recommendation_time.setText(inside_item.getTime());

            // A payment value of exactly "1" shows the members badge; any other value, including
            // an empty string, shows the free badge. Both branches set the image, so a recycled
            // row cannot keep the previous row's badge.
            if(inside_item.getPayment().equals("1"))
                viewHolder.home_recommendation_badge.setImageResource(R.drawable.tag_members);
            else
                viewHolder.home_recommendation_badge.setImageResource(R.drawable.tag_free);

            // The date view is hidden for both categories on every bind.
            viewHolder.home_recommendation_date.setVisibility(View.GONE);
            mGlideRequestManager
                    .load("https://media.example/upload/board/"+inside_item.getCategory()+"/"+ inside_item.getUpfile())
                    .placeholder(R.drawable.loading_990_450)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(viewHolder.home_recommendation_thum);
        }
        return convertView;
    }


    /**
     * Cached child views of one inflated row, kept in the row's tag; the fields are filled once at
     * inflation and reused on every later bind of that view.
     */
    private static class ViewHolder {
        LinearLayout home_banner;
        ImageView home_banner_thum;
        LinearLayout home_issueplus;
        TextView home_issueplus_category;
        TextView home_issueplus_time;
        TextView home_issueplus_subject;
        TextView home_issueplus_contents;
        ImageView home_issueplus_thum;
        LinearLayout home_briefing;
        TextView home_briefing_category;
        TextView home_briefing_time;
        TextView home_briefing_subject;
        ImageView home_briefing_thum;
        ImageView home_briefing_thum2;
        ImageView home_briefing_thum3;
        TextView home_briefing_layer;
        TextView home_briefing_layer2;
        TextView home_briefing_layer3;
        LinearLayout home_recommendation;
        TextView home_recommendation_category;
        TextView home_recommendation_time;
        ImageView home_recommendation_thum;
        ImageView home_recommendation_badge;
        TextView home_recommendation_date;
    }

    @Override
    public void onClick(View v) {
       // Only the briefing overlays register this listener, so the tag is the per-slot copy set in
       // getView, and its briefing value of 1, 2 or 3 tells which briefing to open.
       Inside_Item item = (Inside_Item)v.getTag();
        // The page address joins two string resources and a query carrying the current device key,
        // the row's idx and that briefing number; for example, idx 57 tapped on the second slot
        // ends the address with &idx=57&briefing=2.
        String boardUrl = context.getString(R.string.url_api)+context.getString(R.string.url_boardview)+"/?key="+UserManager.getInstance().deviceKey+"&idx="+item.getIdx()+"&briefing="+item.getBriefing();
        // The page opens through the shared ViewManager with a fixed title label.
        ViewManager.getInstance().WebViewShow(context, boardUrl, "시황브리핑");
    }
}
