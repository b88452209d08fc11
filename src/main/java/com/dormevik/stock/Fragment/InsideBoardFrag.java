/*
 * Shows one board's posts, chosen by category, as a paged list with pull-to-refresh, a back-to-top
 * button and tap-to-open. requestMain asks hApi for the page after the cursor in idx, using
 * getNewsList for othernews and getBoardList otherwise, and tags the reply with that cursor.
 * ListHandler passes the reply to handleMessage, which drops it unless the cursor still matches,
 * then appends the posts and moves idx to the last index. mLockListView stops scrolling from
 * starting a second load while one is pending. isClear makes the next successful reply replace the
 * list instead of extending it.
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
import com.dormevik.stock.Adapters.InsideBoardAdapter;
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

public class InsideBoardFrag extends Fragment implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {

    Context context;

    /**
     * Must be set through setCategory before the view is created, since the first request in
     * onCreateView uses it; the empty default sends the request through getBoardList with an empty
     * category.
     */
    String category = "";

    InsideBoardAdapter insideAdapter;
    ArrayList<Inside_Item> inside_items;
    ListView listView;
    FloatingActionButton floatingActionButton;

    SwipeRefreshLayout swipeRefreshLayout;

    private final ListHandler listHandler = new ListHandler(this);

    RequestManager mGlideRequestManager;

    /**
     * Set at the start of each request and cleared at the end of handleMessage; onScroll starts no
     * new page while it is set.
     */
    boolean mLockListView = false;

    /**
     * Paging cursor: the index of the last post received, or empty to ask for the first page.
     */
    String idx = "";

    /**
     * Set by a refresh; the next successful reply clears the list before adding its posts, then
     * resets this.
     */
    Boolean isClear = false;

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        if (context != null) {
            mGlideRequestManager = Glide.with(context);
        }
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_insidehome, container, false);

        floatingActionButton = view.findViewById(R.id.floatingActionButton);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Posted so the scroll runs on a later pass of the main looper, after this click
                // has finished being handled.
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
        insideAdapter = new InsideBoardAdapter(context, inside_items, mGlideRequestManager);
        listView.setAdapter(insideAdapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Both set before the thread starts, so the refresh asks for the first page, its
                // result replaces the items, and a page asked for with the old cursor is dropped.
                isClear = true;
                idx = "";

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        requestMain();
                    }
                };
                thread.start();

            }
        });


        // Initial load with the empty cursor, started each time the view is created.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                requestMain();
            }
        };
        thread.start();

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

        String tempTitle = "";
        // Dispatch goes by each item's own category, not by the page's; only the five categories
        // below get a title, and any other category opens with an empty title.
        if (inside_items.get(position).getCategory().equals("briefing")) {
            // briefing items have no detail view
            return;

        } else if (inside_items.get(position).getCategory().equals("issueplus")) {
            tempTitle = "HOT테마";
        } else if (inside_items.get(position).getCategory().equals("reports")) {
            tempTitle = "주요이슈리포트";
        } else if (inside_items.get(position).getCategory().equals("recommendation")) {
            tempTitle = "오늘의추천주";
        } else if (inside_items.get(position).getCategory().equals("news")) {
            tempTitle = "비공개찌라시";
        }


        // Items in othernews carry the article address in subject2 and open it directly instead of
        // the board view.
        if (inside_items.get(position).getCategory().equals("othernews")) {

            String murl = inside_items.get(position).getSubject2();

            ViewManager.getInstance().WebViewShow(context, murl,"경제뉴스" );

        } else if(inside_items.get(position).getCategory().equals("recommendation")
        || inside_items.get(position).getCategory().equals("news")){

            // A post with payment flag 1 is shown only to users whose roomidx is 1; other users
            // get the VIP dialog.
            if(UserManager.getInstance().roomidx != 1 && inside_items.get(position).getPayment().equals("1")){

                hUtil.vipmsgBox(context);
            }else {
                String murl = context.getString(R.string.url_api)+context.getString(R.string.url_boardview) + "/?key=" + UserManager.getInstance().deviceKey + "&idx=" + inside_items.get(position).getIdx();

                ViewManager.getInstance().WebViewShow(context, murl,tempTitle );
            }
        } else {

            String murl = context.getString(R.string.url_api)+context.getString(R.string.url_boardview) + "/?key=" + UserManager.getInstance().deviceKey + "&idx=" + inside_items.get(position).getIdx();
            ViewManager.getInstance().WebViewShow(context, murl,tempTitle );

        }


    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {


    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Loads the next page once the first visible row comes within two rows of the last
        // screenful, and only when the list has more than six items. Example: with 20 items and 8
        // visible, it fires when the first visible position reaches 10. Because onScroll fires
        // often, the lock keeps this to one request at a time.
        if (firstVisibleItem + 2 >= totalItemCount - visibleItemCount && totalItemCount > 6) {
            if (!mLockListView) {
                mLockListView = true;

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        requestMain();
                    }
                };
                thread.start();

            }

        }


        // The button shows only after the list has scrolled past its first four rows.
        if (firstVisibleItem < 4 && floatingActionButton.isShown()) {

            floatingActionButton.hide();
        } else if (firstVisibleItem >= 4 && !floatingActionButton.isShown()) {

            floatingActionButton.show();

        }
    }

    public void requestMain() {

        // Locked here as well, so the initial load and a refresh also block scroll paging until
        // their reply is handled.
        mLockListView = true;
        // Copied into a final local so the reply carries the cursor it was requested with, even if
        // idx changes before the reply arrives.
        final String cursor = idx;

        if(category.equals("othernews")){
            hApi api = new hApi();
            api.getNewsList(context, UserManager.getInstance().deviceKey,
                    category, cursor,
                    new hApi.HiroApiHandler() {
                        @Override
                        public void onResult(String s) {

                            Message msg = InsideBoardFrag.this.listHandler.obtainMessage();

                            msg.obj = s;
                            // Stored in the message data for the cursor check in handleMessage.
                            msg.getData().putString("idx", cursor);

                            InsideBoardFrag.this.listHandler.sendMessage(msg);
                        }
                    });

        }else {

            hApi api = new hApi();
            api.getBoardList(context, UserManager.getInstance().deviceKey,
                    category, cursor,
                    new hApi.HiroApiHandler() {
                        @Override
                        public void onResult(String s) {

                            Message msg = InsideBoardFrag.this.listHandler.obtainMessage();

                            msg.obj = s;
                            msg.getData().putString("idx", cursor);

                            InsideBoardFrag.this.listHandler.sendMessage(msg);
                        }
                    });

        }


    }

    private void handleMessage(@NonNull Message msg) {

        String sMsg = (String) msg.obj;

        hLog(sMsg);
        // A page asked for with another cursor, such as one still on its way when a refresh
        // started, is dropped.
        if (!idx.equals(msg.getData().getString("idx"))) return;

        try {

            JSONObject jb = new JSONObject(sMsg);

            // When the result is not success, a result_msg of error_auth makes the hosting
            // MainActivity re-authenticate; this cast requires the context to be a MainActivity,
            // and a missing result_msg throws JSONException, which is caught below.
            if (jb.getString("result").equals("success")) {

                JSONArray ar = new JSONArray(jb.getString("BoardList"));

                // Applied only on success; after a failed or non-success reply, isClear stays set
                // and the clear waits for the next good reply.
                if(isClear){
                    inside_items.clear();
                    isClear = false;
                }

                for (int i = 0; i < ar.length(); i++) {

                    JSONObject jo = ar.getJSONObject(i);

                    // remember the last index as the paging cursor
                    if (jo.getString("idx").length() > 0) {
                        // Rows with an empty idx are still added but leave the cursor where it
                        // was.
                        idx = jo.getString("idx");
                    }

                    inside_items.add(new Inside_Item(jo.getString("idx"),
                            jo.getString("category"),
                            jo.getString("ispayment"),
                            jo.getString("writer_name"),
                            jo.getString("subject"),
                            jo.getString("subject2"),
                            jo.getString("subject3"),
                            jo.getString("contents"),
                            jo.getString("upfile"),
                            jo.getString("upfile2"),
                            jo.getString("upfile3"),
                            jo.getString("reg_dt"),
                            jo.getString("hit")));


                }


                // After an empty page, returning here skips the unlock at the end, so
                // mLockListView stays set and scrolling asks for no further pages until a later
                // reply with posts is handled.
                if (ar.length() == 0) {
                    insideAdapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);


                    return;
                }


            } else if (jb.getString("result_msg").equals("error_auth")) {

                ((MainActivity) context).requestReAuth();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Reached after a success with posts, a non-success reply or a parse error; each of these
        // stops the spinner and unlocks paging, so a failed page can be requested again by
        // scrolling.
        insideAdapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
        mLockListView = false;

        hLog("mainItems count:" + inside_items.size());
    }

    public void hLog(String msg) {
        Log.d("InsideBoardFrag", msg);
    }

    /**
     * Static with only a weak link, so a pending reply neither keeps the fragment alive nor
     * reaches it after it is collected.
     */
    private static class ListHandler extends Handler {


        private final WeakReference<InsideBoardFrag> insideBoardFrag;

        private ListHandler(InsideBoardFrag insideBoardFrag) {
            this.insideBoardFrag = new WeakReference<>(insideBoardFrag);
        }


        @Override
        public void handleMessage(@NonNull Message msg) {

            InsideBoardFrag frag = insideBoardFrag.get();
            if (frag != null) {
                frag.handleMessage(msg);
            }

        }
    }

}
