/*
 * Shows a list of notices, each row holding the notice subject and its registration date text, and
 * reuses row views through a holder kept in the view tag.
 */
package com.dormevik.stock.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dormevik.stock.Items.Notice_Item;
import com.dormevik.stock.R;

import java.util.ArrayList;

public class NoticeAdapter  extends BaseAdapter {
    private ArrayList<Notice_Item> notice_items;
    private Context context;

    /**
     * The list is kept by reference, so later changes show once the caller notifies the adapter.
     */
    public NoticeAdapter(Context context, ArrayList<Notice_Item> items){
        this.context = context;
        this.notice_items = items;
    }

    @Override
    public int getCount() {
        return notice_items.size();
    }

    @Override
    public Object getItem(int position) {
        return notice_items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        Notice_Item notice_item = notice_items.get(position);

        // Inflation and the lookup of the two text views happen only for a new row; a recycled row
        // gets its holder back from the tag, and both texts are simply rewritten.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.item_notice, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.notice_title = convertView.findViewById(R.id.notice_title);
            viewHolder.notice_time = convertView.findViewById(R.id.notice_time);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        viewHolder.notice_title.setText(notice_item.getSubject());
        viewHolder.notice_time.setText(notice_item.getReg_ymd());

        return convertView;
    }


    private static class ViewHolder {
        TextView notice_title;
        TextView notice_time;
    }

}
