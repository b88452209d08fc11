/*
 * Shows a pull-to-refresh list of board posts, loaded page by page from hApi.getBoardMain with the
 * idx of the last post received as the cursor for the next page. requestMain runs on a worker
 * thread when the view is built, on swipe refresh and near the end of the list. Each response goes
 * to ListHandler with the cursor it used; handleMessage checks that cursor against idx, parses the
 * page into inside_items and notifies the adapter. idx, isClear and mLockListView are shared by
 * these paths and decide which response is kept, whether old rows are cleared and whether
 * scrolling may ask again.
 */
package com.dormevik.stock.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dormevik.stock.Adapters.InsideHomeAdapter;
import com.dormevik.stock.Items.Inside_Item;
import com.dormevik.stock.MainActivity;
import com.dormevik.stock.Manager.UserManager;
import com.dormevik.stock.Manager.ViewManager;
import com.dormevik.stock.Module.hApi;
import com.dormevik.stock.Module.hUtil;
import com.dormevik.stock.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsideHomeFrag extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    Context context;

    SwipeRefreshLayout swipeRefreshLayout;
    InsideHomeAdapter insideAdapter;
    ListView listView;
    FloatingActionButton floatingActionButton;

    ArrayList<Inside_Item> inside_items;

    /**
     * Set while a request is outstanding and released at the end of handleMessage, so onScroll
     * starts at most one scroll-triggered request at a time.
     */
    boolean mLockListView = false;
    RequestManager mGlideRequestManager;

    /**
     * Paging cursor. It is empty for the first page and afterwards holds the last non-empty idx
     * seen in a response.
     */
    String idx = "";
    /**
     * Set by swipe refresh so the next accepted successful response replaces the list instead of
     * appending to it.
     */
    Boolean isClear = false;
    /**
     * A no-argument Handler posts to the looper of the thread that built the fragment. The weak
     * reference lets a destroyed fragment be collected while messages are still queued, and those
     * messages are then ignored.
     */
    private final ListHandler listHandler = new ListHandler(this);


    private static class ListHandler extends Handler {
        private final WeakReference<InsideHomeFrag> insideHomeFrag;

        private ListHandler(InsideHomeFrag insideHomeFrag){
            this.insideHomeFrag = new WeakReference<>(insideHomeFrag);
        }

        @Override
        public void handleMessage(Message msg) {
            InsideHomeFrag insideHomeFrag = this.insideHomeFrag.get();
            if(insideHomeFrag!=null){
                insideHomeFrag.handleMessage(msg);
            }
        }
    }




    public void onCreate(Bundle b) {
        super.onCreate(b);

        context = getActivity();

        if (context != null) {
            // Bound to the hosting activity and shared with the adapter for image loading. It
            // stays null if there is no activity yet.
            mGlideRequestManager = Glide.with(context);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_insidehome, container,false);

        floatingActionButton = view.findViewById(R.id.floatingActionButton);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posting defers the scroll to a later pass of the main looper instead of running
                // it inside the click callback.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        listView.smoothScrollToPositionFromTop(0, 0);
                    }
                });
            }
        });


        inside_items = new ArrayList<>();
        listView = view.findViewById(R.id.listView);
        insideAdapter = new InsideHomeAdapter(context, inside_items, mGlideRequestManager);
        listView.setAdapter(insideAdapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        // Get the SwipeRefreshLayout
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh the ListView content here
                isClear = true;
                idx = "";
                // The request runs off the main thread. isClear is set first, so the response
                // clears the old items only when it succeeds; a page asked for with the old cursor
                // is dropped.
                new Thread() {
                    @Override
                    public void run() {
                        requestMain();
                    }
                }.start();
            }
        });





        new Thread() {
            @Override
            public void run() {
                requestMain();
            }
        }.start();

        return view;
    }



    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list has no header view, so position indexes inside_items directly. Categories not
        // named below keep an empty title.
        String title = "";

        if(inside_items.get(position).getCategory().equals("briefing")){
            return;
        }else if (inside_items.get(position).getCategory().equals("issueplus")) {
            title = "HOT테마";
        }else if(inside_items.get(position).getCategory().equals("reports")){
            title = "주요이슈리포트";
        }else if (inside_items.get(position).getCategory().equals("recommendation")) {
            title = "오늘의추천주";
        }else if (inside_items.get(position).getCategory().equals("news")) {
            title = "비공개찌라시";
        }

        // Banner rows carry their target URL in contents. When it contains the payment path, the
        // payment web view is shown, and the plain web view is opened after it for every banner.
        if(inside_items.get(position).getCategory().equals("banner")){
            String url = inside_items.get(position).getContents();

            if(url.indexOf("/api/payment2") != -1){
                ViewManager.getInstance().WebViewPaymentShow(context,
                        url,
                        inside_items.get(position).getSubject());
            }

            ViewManager.getInstance().WebViewShow(context,
                    url,
                    inside_items.get(position).getSubject());
        }else if (inside_items.get(position).getCategory().equals("recommendation") || inside_items.get(position).getCategory().equals("news")) {

            // Opens when roomidx is 1 or the post's payment flag is not "1". For example, a post
            // with payment "1" tapped with roomidx 0 shows the VIP box.
            if(UserManager.getInstance().roomidx == 1 || !inside_items.get(position).getPayment().equals("1")){
                //무료회원인경우 멤버십으로 막기
                String url = context.getString(R.string.url_api) + context.getString(R.string.url_boardview) + "/?key="+UserManager.getInstance().deviceKey+"&idx=" + inside_items.get(position).getIdx();
                ViewManager.getInstance().WebViewShow(context,
                        url,
                        title);
            }else{
                hUtil.vipmsgBox(context);
            }

        }else{
            String url = context.getString(R.string.url_api) + context.getString(R.string.url_boardview) + "/?key="+UserManager.getInstance().deviceKey+"&idx=" + inside_items.get(position).getIdx();
            ViewManager.getInstance().WebViewShow(context,
                    url,
                    title);
        }
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Requests the next page when the first visible row is within two of the last full screen,
        // and only once more than 6 rows exist. With 20 items and 8 visible, this triggers from
        // row 10. onScroll fires repeatedly, so mLockListView stops a new thread while a
        // request is outstanding.
        if ((firstVisibleItem + 2 >= totalItemCount - visibleItemCount) && totalItemCount > 6) {
            if (!mLockListView) {
                mLockListView = true;
                new Thread() {
                    @Override
                    public void run() {
                        requestMain();
                    }
                }.start();
            }
        }

        //FlotingActionButton보이기
        if(firstVisibleItem<4 && floatingActionButton.isShown()){
            // The scroll-to-top button shows from index 4 on. The isShown checks keep show and
            // hide from being called on every scroll event.
            floatingActionButton.hide();
        }
        if(firstVisibleItem>=4 && !floatingActionButton.isShown()){
            floatingActionButton.show();
        }

    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }




    /**
     * Sets the lock itself, so first-load and refresh requests also hold back scroll paging. It
     * copies idx into cursor so the response carries the cursor it was asked with, even if idx
     * changes meanwhile.
     */
    public void requestMain(){

        mLockListView = true;
        final String cursor = idx;

        hApi api = new hApi();
        api.getBoardMain(context, UserManager.getInstance().deviceKey, cursor, new hApi.HiroApiHandler() {
            @Override
            public void onResult(String result) {

                // The list is not touched here. The result and its cursor travel in a message to
                // listHandler's thread, where handleMessage compares them.
                Message msg = listHandler.obtainMessage();
                msg.obj = result;
                msg.getData().putString("idx", cursor);

                listHandler.sendMessage(msg);


            }
        });

    }

    private void handleMessage(Message msg) {
        String resultString = (String)msg.obj;
        // A page asked for with another cursor, such as one still on its way when a refresh
        // started, is dropped.
        if (!idx.equals(msg.getData().getString("idx"))) return;

        try {
            JSONObject rootObject = new JSONObject(resultString);
            // Only "success" changes the list. error_auth asks MainActivity to re-authenticate.
            // Any other result just stops the spinner and releases the lock.
            if (rootObject.getString("result").equals("success")) {
                JSONArray MainArray = new JSONArray(rootObject.getString("BoardMain"));


                // Clearing waits for a successful response, so a failed refresh leaves the old
                // rows in place. Resetting isClear makes later pages append.
                if(isClear){
                    inside_items.clear();
                    isClear = false;
                }

                for (int i = 0; i < MainArray.length(); i++) {
                    JSONObject jsonObject = MainArray.getJSONObject(i);

                    // The cursor moves to the last non-empty idx in the page: for idx values
                    // "120", "119" and "" it ends as "119". A row with an empty idx is still
                    // added.
                    if(!jsonObject.getString("idx").equals("")){
                        idx = jsonObject.getString("idx");
                    }


                    // getString throws on a missing key, which stops the rest of the page. Rows
                    // already added stay, and the code after the catch still releases the lock.
                    inside_items.add(new Inside_Item(jsonObject.getString("idx"),
                            jsonObject.getString("category"),
                            jsonObject.getString("ispayment"),
                            jsonObject.getString("writer_name"),
                            jsonObject.getString("subject"),
                            jsonObject.getString("subject2"),
                            jsonObject.getString("subject3"),
                            jsonObject.getString("contents"),
                            jsonObject.getString("upfile"),
                            jsonObject.getString("upfile2"),
                            jsonObject.getString("upfile3"),
                            jsonObject.getString("reg_dt"),
                            jsonObject.getString("hit")));
                }

                // An empty page returns before mLockListView is released, so scrolling makes no
                // further requests. A refresh that returns items releases it.
                if(MainArray.length()==0){
                    insideAdapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
            } else if (rootObject.getString("result_msg").equals("error_auth")) {
                ((MainActivity)context).requestReAuth();
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached after appending, after a non-success result and after a parse error. In each
        // case mLockListView is released so scrolling can request again.
        insideAdapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);

        mLockListView = false;
        hLog("mainItems count:"+ inside_items.size());
    }
    public void hLog(String str) {
        Log.d("InsidehomeFrag", str);
    }
}
