/*
 * Renders a settings-style list in which each item's type picks which parts of a single row layout
 * show. Type 1 is a section header; types 2 to 5 are entries with a switch, a detail text, nothing
 * extra, or an arrow. Two rows are also handled by list position: position 3 binds its switch to
 * the push setting held in the UserManager singleton, and position 4 shows the stored media size.
 * Toggling that switch updates and saves the setting, may re-register the device on a background
 * thread, and then rebinds the list.
 */
package com.dormevik.stock.Adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dormevik.stock.Items.My_Item;
import com.dormevik.stock.MainActivity;
import com.dormevik.stock.Manager.UserManager;
import com.dormevik.stock.Module.hUtil;
import com.dormevik.stock.R;

import java.util.ArrayList;

public class MyAdapter extends BaseAdapter {

    /**
     * Kept by reference; because positions 3 and 4 get special handling in getView, the order of
     * this list matters.
     */
    private ArrayList<My_Item> myItems;
    private Context context;

    public MyAdapter(Context context, ArrayList<My_Item> myItems){
        this.context = context;
        this.myItems = myItems;
    }
    @Override
    public int getCount() {
        return myItems.size();
    }

    @Override
    public Object getItem(int position) {
        return myItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // getItem returns Object, so this cast relies on the list holding only My_Item entries.
        My_Item item = (My_Item)getItem(position);
        ViewHolder viewHolder;

        if(view == null){
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_my, parent, false);
            viewHolder.my_title = view.findViewById(R.id.my_title);
            viewHolder.my_title_text = view.findViewById(R.id.my_title_text);
            viewHolder.my_sub = view.findViewById(R.id.my_sub);
            viewHolder.my_select = view.findViewById(R.id.my_select);
            viewHolder.my_sub_title = view.findViewById(R.id.my_sub_title);
            viewHolder.my_sub_desc = view.findViewById(R.id.my_sub_desc);
            viewHolder.my_sub_detail = view.findViewById(R.id.my_sub_detail);
            viewHolder.my_sub_swich = view.findViewById(R.id.my_sub_swich);
            viewHolder.my_sub_arrow = view.findViewById(R.id.my_sub_arrow);
            view.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder)view.getTag();
        }

        // Type 1 shows the header block and hides the entry block; its text goes into
        // my_title_text, set further below.
        if(item.getType()==1){
            viewHolder.my_title.setVisibility(View.VISIBLE);
            viewHolder.my_sub.setVisibility(View.GONE);
            viewHolder.my_sub.setBackgroundResource(R.drawable.set_back);
        }else{
            viewHolder.my_title.setVisibility(View.GONE);
            viewHolder.my_sub.setVisibility(View.VISIBLE);
            // The description is made visible for all entry types before the type branches,
            // because type 5 hides it and a recycled row could carry that hidden state over.
            viewHolder.my_sub_desc.setVisibility(View.VISIBLE);
            if(item.getType()==2){
                viewHolder.my_sub_title.setVisibility(View.VISIBLE);
                viewHolder.my_sub_detail.setVisibility(View.GONE);
                viewHolder.my_sub_swich.setVisibility(View.VISIBLE);
                viewHolder.my_sub_arrow.setVisibility(View.GONE);
                // Type 2 shows the switch on a fixed background; types 3 to 5 instead take the
                // theme's selectable background so they show touch feedback.
                viewHolder.my_select.setBackgroundResource(R.drawable.set_back);
            }else if(item.getType()==3){
                viewHolder.my_sub_title.setVisibility(View.VISIBLE);
                viewHolder.my_sub_detail.setVisibility(View.VISIBLE);
                viewHolder.my_sub_swich.setVisibility(View.GONE);
                viewHolder.my_sub_arrow.setVisibility(View.GONE);
                TypedValue outValue = new TypedValue();
                // The selectableItemBackground attribute is resolved from the current theme into
                // outValue, and its resource id is then turned into a drawable.
                context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                viewHolder.my_select.setBackground(context.getDrawable(outValue.resourceId));
            }else if(item.getType()==4){
                viewHolder.my_sub_title.setVisibility(View.VISIBLE);
                viewHolder.my_sub_detail.setVisibility(View.GONE);
                viewHolder.my_sub_swich.setVisibility(View.GONE);
                viewHolder.my_sub_arrow.setVisibility(View.GONE);
                TypedValue outValue = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                viewHolder.my_select.setBackground(context.getDrawable(outValue.resourceId));
            }else if(item.getType()==5){
                viewHolder.my_sub_title.setVisibility(View.VISIBLE);
                viewHolder.my_sub_desc.setVisibility(View.GONE);
                viewHolder.my_sub_detail.setVisibility(View.GONE);
                viewHolder.my_sub_swich.setVisibility(View.GONE);
                viewHolder.my_sub_arrow.setVisibility(View.VISIBLE);
                TypedValue outValue = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                viewHolder.my_select.setBackground(context.getDrawable(outValue.resourceId));
            }
        }

        // Both title views get the same text; only the one inside the visible block is seen.
        viewHolder.my_title_text.setText(item.getTitle());
        viewHolder.my_sub_title.setText(item.getTitle());
        viewHolder.my_sub_desc.setText(item.getDesc());

        // These checks go by position, not by type, so they apply to whatever item sits at index 3
        // or 4.
        if(position == 3){
            // The switch starts checked only when the stored value is exactly "on"; any other
            // value, including an empty string, leaves it off.
            if(UserManager.getInstance().isSetPush.equals("on")) {
                viewHolder.my_sub_swich.setChecked(true);
            }else {
                viewHolder.my_sub_swich.setChecked(false);
            }
            // A new listener is attached each time this row is bound.
            viewHolder.my_sub_swich.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        // Turning the switch on stores "on" and turning it off stores an empty
                        // string. Both paths clear isMaketing and show a message box with the app
                        // name and today's date text from hUtil.
                        UserManager.getInstance().isSetPush = "on";
                        UserManager.getInstance().isMaketing = "";
                        hUtil.MessageBox(context, context.getString(R.string.app_name) +"\n" + hUtil.stringTodayad() + "\n수신동의 처리되었습니다.");
                    }else{
                        UserManager.getInstance().isSetPush = "";
                        UserManager.getInstance().isMaketing = "";
                        hUtil.MessageBox(context, context.getString(R.string.app_name) +"\n" + hUtil.stringTodayad() + "\n수신거부 처리되었습니다.");
                    }
                    // The new setting is saved before any device registration starts.
                    UserManager.getInstance().saveSetting(context);
                    // The device is re-registered only when the push key, nickname and device key
                    // are all non-empty. registerDevice runs on a new thread so the toggle does
                    // not wait for it, and the cast requires the context to be a MainActivity.
                    if(UserManager.getInstance().userPushkey.length() > 0 &&
                            UserManager.getInstance().userNick.length() > 0 &&
                            UserManager.getInstance().deviceKey.length() > 0){
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                ((MainActivity)context).registerDevice();
                            }
                        };
                        thread.start();
                    }
                    // Rebinds the visible rows so the list reflects the new setting.
                    notifyDataSetChanged();
                }
            });
        }else if(position==4){
            // Position 4 shows the media size value held in UserManager as its detail text.
            viewHolder.my_sub_detail.setText(UserManager.getInstance().mediaSize);
        }
        return view;
    }

    /**
     * Cached child views of one row, stored in its tag and reused when the row is recycled.
     */
    private static class ViewHolder {
        LinearLayout my_title;
        TextView my_title_text;
        LinearLayout my_sub;
        LinearLayout my_select;
        TextView my_sub_title;
        TextView my_sub_desc;
        TextView my_sub_detail;
        SwitchCompat my_sub_swich;
        ImageView my_sub_arrow;
    }


}
