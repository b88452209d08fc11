/*
 * Renders a mixed feed of inside items in one row layout that holds three alternative sections,
 * and shows only the section that matches each item's category. Items in issueplus, reports and
 * othernews use the article section, briefing items use a three-slot briefing section, and
 * recommendation and news items use the banner section. Images load through the supplied Glide
 * request manager, mostly from an upload path built from category and file name. The adapter is
 * also the click listener for the briefing slots: getView tags each slot with a copy of the item
 * marked with that slot's number, and onClick reads that tag to open the matching briefing page in
 * a web view.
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
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.dormevik.stock.Items.Inside_Item;
import com.dormevik.stock.Manager.UserManager;
import com.dormevik.stock.Manager.ViewManager;
import com.dormevik.stock.R;

import java.util.ArrayList;

public class InsideBoardAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private ArrayList<Inside_Item> inside_items;

    private RequestManager mGlideRequestManager;
    
    String category = "";
    
    public InsideBoardAdapter(Context context, ArrayList<Inside_Item> items, RequestManager requestManager){
        this.context = context;
        this.inside_items = items;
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
        ViewHolder holder = null;
        // The item is read by position before the row is bound, and a position outside the list
        // throws from ArrayList.get.
        Inside_Item obj = inside_items.get(position);

        if(convertView == null){
            LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_board, parent, false);

            holder = new ViewHolder();
            holder.board_issueplus = convertView.findViewById(R.id.board_issueplus);
            holder.board_issueplus_subject = convertView.findViewById(R.id.board_issueplus_subject);
            holder.board_issueplus_contents = convertView.findViewById(R.id.board_issueplus_contents);
            holder.board_issueplus_thum = convertView.findViewById(R.id.board_issueplus_thum);
            holder.board_issueplus_time = convertView.findViewById(R.id.board_issueplus_time);

            holder.board_briefing = convertView.findViewById(R.id.board_briefing);
            holder.board_briefing_subject = convertView.findViewById(R.id.board_briefing_subject);
            holder.board_briefing_thum = convertView.findViewById(R.id.board_briefing_thum);
            holder.board_briefing_thum2 = convertView.findViewById(R.id.board_briefing_thum2);
            holder.board_briefing_thum3 = convertView.findViewById(R.id.board_briefing_thum3);
            holder.board_briefing_layer = convertView.findViewById(R.id.board_briefing_layer);
            holder.board_briefing_layer2 = convertView.findViewById(R.id.board_briefing_layer2);
            holder.board_briefing_layer3 = convertView.findViewById(R.id.board_briefing_layer3);

            holder.board_recommendation = convertView.findViewById(R.id.board_recommendation);
            holder.board_recommendation_thum = convertView.findViewById(R.id.board_recommendation_thum);
            holder.board_recommendation_badge = convertView.findViewById(R.id.board_recommendation_badge);
            holder.board_recommendation_time = convertView.findViewById(R.id.board_recommendation_time);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        // All three sections are hidden first because a recycled row may still show the section of
        // the item it last displayed, and the matching branch then reveals only its own. An item
        // whose category matches no branch leaves the row with every section hidden.
        holder.board_issueplus.setVisibility(View.GONE);
        holder.board_briefing.setVisibility(View.GONE);
        holder.board_recommendation.setVisibility(View.GONE);

        // equals is called on getCategory(), so a null category throws NullPointerException.
        if (obj.getCategory().equals("issueplus") ||
                obj.getCategory().equals("reports") ||
                obj.getCategory().equals("othernews")) {
            holder.board_issueplus.setVisibility(View.VISIBLE);
            holder.board_issueplus_time.setText(obj.getTime());
            holder.board_issueplus_subject.setText(obj.getSubject());
            holder.board_issueplus_contents.setText(obj.getContents());


            // Upload names of three characters or fewer count as no image and hide the thumbnail.
            // For example, "abc" (3) hides it, while "a.png" (5) loads it.
            if (obj.getUpfile().length() > 3) {
                holder.board_issueplus_thum.setVisibility(View.VISIBLE);
                if (obj.getCategory().equals("othernews")) {
                    // other news items carry a full image URL
                    MultiTransformation multi = new MultiTransformation<>(
                            new CenterCrop());

                    // The othernews image is center-cropped through a bitmap transform, while
                    // issueplus and reports images load without a transform.
                    mGlideRequestManager
                            .load(obj.getUpfile())
                            .placeholder(R.drawable.loading_290)
                            .apply(RequestOptions.bitmapTransform(multi))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(holder.board_issueplus_thum);
                    holder.board_issueplus_thum.setVisibility(View.VISIBLE);
                } else {
                    if (obj.getUpfile().length() > 3) {
                        mGlideRequestManager
                                .load("https://inside.example/upload/board/" + obj.getCategory() + "/" + obj.getUpfile())
                                .placeholder(R.drawable.loading_290)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(holder.board_issueplus_thum);
                        holder.board_issueplus_thum.setVisibility(View.VISIBLE);
                    } else {
                        holder.board_issueplus_thum.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.board_issueplus_thum.setVisibility(View.GONE);
            }
        } else if (obj.getCategory().equals("briefing")) {
            holder.board_briefing.setVisibility(View.VISIBLE);
            holder.board_briefing_subject.setText(obj.getSubject());
            // Each briefing slot is filled on its own, using the same more-than-three-characters
            // rule: slot 1 from upfile and subject, slot 2 from upfile2 and subject2, slot 3 from
            // upfile3 and subject3. A filled slot shows its subject on a light overlay and takes
            // clicks. An empty slot shows a fixed text on a darker overlay, and its click listener
            // is removed.
            if(obj.getUpfile().length() > 3) {
                mGlideRequestManager
                        .load("https://inside.example/upload/board/" + obj.getCategory() + "/" + obj.getUpfile())
                        .placeholder(R.drawable.loading_460_360)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.board_briefing_thum);
                holder.board_briefing_layer.setText("오전\n브리핑");
                holder.board_briefing_layer.setText(obj.getSubject());
                // The colour strings are ARGB. #30000000 is black at alpha 0x30 = 48/255, about
                // 19%, and #90000000 at 0x90 = 144/255, about 56%, so empty slots are dimmed more.
                holder.board_briefing_layer.setBackgroundColor(Color.parseColor("#30000000"));
                // Clicks on a filled slot go to onClick, which reads the slot's tag set after all
                // three slots are filled.
                holder.board_briefing_layer.setOnClickListener(this);

            } else {
                holder.board_briefing_layer.setText("브리핑\n준비중입니다..");
                holder.board_briefing_layer.setBackgroundColor(Color.parseColor("#90000000"));
                // An empty slot shows the placeholder resource directly, because no Glide load is
                // made for it. A load still running into a recycled view is cleared first.
                mGlideRequestManager.clear(holder.board_briefing_thum);
                holder.board_briefing_thum.setImageResource(R.drawable.loading_460_360);
                // Removing the listener matters on recycled rows: a slot that was filled for a
                // previous item would otherwise still open that item's briefing.
                holder.board_briefing_layer.setOnClickListener(null);
            }
            // The second slot follows the same rule as the first, using the second file name and
            // subject.
            if(obj.getUpfile2().length() > 3) {
                mGlideRequestManager
                        .load("https://inside.example/upload/board/" + obj.getCategory() + "/" + obj.getUpfile2())
                        .placeholder(R.drawable.loading_460_360)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.board_briefing_thum2);
                holder.board_briefing_layer2.setText("오후\n브리핑");
                holder.board_briefing_layer2.setText(obj.getSubject2());
                holder.board_briefing_layer2.setBackgroundColor(Color.parseColor("#30000000"));
                holder.board_briefing_layer2.setOnClickListener(this);
            } else {
                holder.board_briefing_layer2.setText("브리핑\n준비중입니다..");
                holder.board_briefing_layer2.setBackgroundColor(Color.parseColor("#90000000"));
                mGlideRequestManager.clear(holder.board_briefing_thum2);
                holder.board_briefing_thum2.setImageResource(R.drawable.loading_460_360);
                holder.board_briefing_layer2.setOnClickListener(null);
            }

            // The third slot uses the wider 930x360 placeholder in both the loading and the empty
            // case, where slots 1 and 2 use 460x360.
            if(obj.getUpfile3().length() > 3) {
                mGlideRequestManager
                        .load("https://inside.example/upload/board/" + obj.getCategory() + "/" + obj.getUpfile3())
                        .placeholder(R.drawable.loading_930_360)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(holder.board_briefing_thum3);
                holder.board_briefing_layer3.setText("마감\n브리핑");
                holder.board_briefing_layer3.setText(obj.getSubject3());
                holder.board_briefing_layer3.setBackgroundColor(Color.parseColor("#30000000"));
                holder.board_briefing_layer3.setOnClickListener(this);

            } else {
                holder.board_briefing_layer3.setText("브리핑\n준비중입니다..");
                holder.board_briefing_layer3.setBackgroundColor(Color.parseColor("#90000000"));
                mGlideRequestManager.clear(holder.board_briefing_thum3);
                holder.board_briefing_thum3.setImageResource(R.drawable.loading_930_360);
                holder.board_briefing_layer3.setOnClickListener(null);
            }

            // each briefing layer gets its own copy tagged with its briefing number
            Inside_Item item1 = null;
            try {
                // Each slot needs its own object. If obj itself were tagged three times and given
                // each number in turn, every slot would carry the last value set, "3". If clone
                // throws, the trace is printed, item1 stays null, and the slot is tagged with
                // null.
                item1 = (Inside_Item) obj.clone();
                item1.setBriefing("1");
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            Inside_Item item2 = null;
            try {
                item2 = (Inside_Item) obj.clone();
                item2.setBriefing("2");
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }

            Inside_Item item3 = null;
            try {
                item3 = (Inside_Item) obj.clone();
                item3.setBriefing("3");
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }


            // Tags are reassigned on every bind, even for empty slots whose listener was removed,
            // so a recycled row does not keep a previous item's tags.
            holder.board_briefing_layer.setTag(item1);
            holder.board_briefing_layer2.setTag(item2);
            holder.board_briefing_layer3.setTag(item3);

        } else if (obj.getCategory().equals("recommendation")||obj.getCategory().equals("news")) {
            holder.board_recommendation.setVisibility(View.VISIBLE);
            holder.board_recommendation_time.setText(obj.getTime());
            // A payment of "1" picks the members badge, and any other value picks the free badge.
            // The badge is set in both cases so a recycled row's badge is always replaced.
            if(obj.getPayment().equals("1")) {
                holder.board_recommendation_badge.setImageResource(R.drawable.tag_members);
            } else {
                holder.board_recommendation_badge.setImageResource(R.drawable.tag_free);
            }
            // Unlike the other sections, the banner image has no length check and loads whatever
            // upload name the item has.
            mGlideRequestManager
                    .load("https://inside.example/upload/board/" + obj.getCategory() + "/" + obj.getUpfile())
                    .placeholder(R.drawable.loading_990_450)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.board_recommendation_thum);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // v is one of the three briefing overlays, and its tag is the per-slot copy set in
        // getView.
        Inside_Item item = (Inside_Item) v.getTag();
        // The URL joins the API base, the board-view path and a query with the device key, item
        // index and briefing number. For example, idx 42 clicked in slot 2 ends in
        // "&idx=42&briefing=2".
        String url = context.getString(R.string.url_api)+context.getString(R.string.url_boardview)+"/?key="+UserManager.getInstance().deviceKey+"&idx="+item.getIdx()+"&briefing="+item.getBriefing();
        ViewManager.getInstance().WebViewShow(context, url, "시황브리핑");
    }

    /**
     * Holds the views of all three sections at once, because every row inflates the same layout
     * and only switches which section is visible.
     */
    private static class ViewHolder{
        LinearLayout board_issueplus;
        TextView board_issueplus_subject;
        TextView board_issueplus_contents;
        ImageView board_issueplus_thum;
        TextView board_issueplus_time;

        LinearLayout board_briefing;
        TextView board_briefing_subject;
        ImageView board_briefing_thum;
        ImageView board_briefing_thum2;
        ImageView board_briefing_thum3;
        TextView board_briefing_layer;
        TextView board_briefing_layer2;
        TextView board_briefing_layer3;


        LinearLayout board_recommendation;
        ImageView board_recommendation_thum;
        ImageView board_recommendation_badge;
        TextView board_recommendation_time;

    }
}
