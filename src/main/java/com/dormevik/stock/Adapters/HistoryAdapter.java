/*
 * Binds history items to list rows with the same recycling pattern: a row layout is inflated only
 * when the list offers no view to reuse, and its six views are cached in a ViewHolder tag. Each
 * row shows the item's order id and end time. The item's type string picks one of two looks: type
 * "1" gets the normal background, dark text and the primary colour on the end-time area, and any
 * other type gets a gray background and gray text.
 */
package com.dormevik.stock.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormevik.stock.Items.History_Item;
import com.dormevik.stock.R;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<History_Item> history_items;

    public HistoryAdapter(Context context, ArrayList<History_Item> items){
        this.context = context;
        this.history_items = items;
    }
    @Override
    public int getCount() {
        return history_items.size();
    }

    @Override
    public Object getItem(int position) {
        return history_items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        History_Item obj = history_items.get(position);

        if(convertView == null){
            LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_history, parent, false);

            holder = new ViewHolder();
            holder.hMain = convertView.findViewById(R.id.hMain);
            holder.hTitle = convertView.findViewById(R.id.hTitle);
            holder.hOrderId = convertView.findViewById(R.id.hOrderId);
            holder.hPrice = convertView.findViewById(R.id.hPrice);
            holder.hEndBack = convertView.findViewById(R.id.hEndBack);
            holder.hEndTime = convertView.findViewById(R.id.hEndTime);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        holder.hOrderId.setText(obj.getOrderId());
        holder.hEndTime.setText(obj.getEndTime());
        // Every style property is set in both branches because a recycled row keeps the colours of
        // the item it last showed. Leaving one out of either branch would let a previous row's
        // look leak into this one. equals is called on getType(), so a null type throws
        // NullPointerException.
        if(obj.getType().equals("1")){
            holder.hMain.setBackgroundResource(R.drawable.payhistory_back);
            holder.hTitle.setTextColor(Color.parseColor("#444444"));
            holder.hPrice.setTextColor(Color.parseColor("#444444"));
            // Both branches colour the end-time background and its text together, so the area and
            // its label always share one colour.
            holder.hEndBack.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            holder.hEndTime.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        }else{
            holder.hMain.setBackgroundResource(R.drawable.payhistory_back_gray);
            holder.hTitle.setTextColor(Color.parseColor("#b7b7b7"));
            holder.hPrice.setTextColor(Color.parseColor("#b7b7b7"));
            holder.hEndBack.setBackgroundColor(Color.parseColor("#b7b7b7"));
            holder.hEndTime.setTextColor(Color.parseColor("#b7b7b7"));
        }

        return convertView;
    }

    private static class ViewHolder{
        LinearLayout hMain;
        TextView hTitle;
        TextView hOrderId;
        TextView hPrice;
        LinearLayout hEndBack;
        TextView hEndTime;
    }
}
