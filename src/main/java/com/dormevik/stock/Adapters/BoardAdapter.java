/*
 * Binds a list of board items to list rows, inflating a row layout only when the list offers no
 * view to reuse, and caching the row's image and label views in a ViewHolder kept as the row's
 * tag. For each row, the thumbnail is loaded through the supplied Glide request manager from a
 * path built from the item's category and upload file name, with a placeholder and cross-fade. The
 * label shows the item's subject.
 */
package com.dormevik.stock.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.dormevik.stock.Items.Board_Item;
import com.dormevik.stock.R;

import java.util.ArrayList;

public class BoardAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's list is kept as given, not copied, and getCount and getView read it again on
     * each call.
     */
    private ArrayList<Board_Item> board_items;
    private RequestManager mGlideRequestManager;
    
    public BoardAdapter(Context context, ArrayList<Board_Item> items, RequestManager requestManager){
        this.context = context;
        this.board_items = items;
        this.mGlideRequestManager = requestManager;
    }
    @Override
    public int getCount() {
        return board_items.size();
    }

    @Override
    public Object getItem(int position) {
        return board_items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        Board_Item obj = board_items.get(position);

        // A null convertView means there is no recycled row to reuse. The new row is inflated with
        // parent only for its layout params and is not attached (false), because the list attaches
        // it itself.
        if(convertView == null){
            LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_boardlist, parent, false);
    
            holder = new ViewHolder();
            holder.th_image = convertView.findViewById(R.id.th_image);
            holder.th_label = convertView.findViewById(R.id.th_label);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
    
        // The path joins the upload base, the category and the file name with slashes, so category
        // c and file f.jpg end in /c/f.jpg. Glide replaces any earlier request still bound to a
        // recycled ImageView.
        mGlideRequestManager
                .load("https://inside.example/upload/board/" + obj.getCategory() + "/" + obj.getUpfile())
                .placeholder(R.drawable.loading_460_360)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.th_image);
        holder.th_label.setText(obj.getSubject());
        
        return convertView;
    }
    
    private static class ViewHolder{
        ImageView th_image;
        TextView th_label;
    }
}
