/*
 * Shows one category of board posts in a grid that pages as the user scrolls and reloads on a
 * swipe. Each load runs requestMain on a new thread, which sends the category and a cursor to the
 * server. The reply is posted to ListHandler and applied in handleMessage, which appends rows to
 * board_items and moves the cursor to the last row's board_idx. The fields idx, isClear and
 * mLockListView are shared by these steps: a refresh resets the first two, and mLockListView holds
 * back scroll paging while a page is on its way. setCategory must be called before onCreateView,
 * which starts the first load.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dormevik.stock.Adapters.BoardAdapter;
import com.dormevik.stock.Items.Board_Item;
import com.dormevik.stock.MainActivity;
import com.dormevik.stock.Manager.UserManager;
import com.dormevik.stock.Manager.ViewManager;
import com.dormevik.stock.Module.hApi;
import com.dormevik.stock.Module.hUtil;
import com.dormevik.stock.R;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardListFrag extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    FloatingActionButton floatingActionButton;
    GridViewWithHeaderAndFooter board_grid;
    SwipeRefreshLayout swipeRefreshLayout;
    Context context;
    RequestManager mGlideRequestManager;

    ArrayList<Board_Item> board_items;

    BoardAdapter boardAdapter;

    /**
     * Set by onScroll and requestMain, and cleared at the end of handleMessage; while it is true,
     * onScroll asks for no further page.
     */
    boolean mLockListView = false;
    /**
     * Starts true, so the first successful response replaces the list; handleMessage then sets it
     * false so later pages append.
     */
    Boolean isClear = true;
    Boolean isVip = false;
    String category = "";
    /**
     * Cursor for the next page: empty for the first page, otherwise the board_idx of the last row
     * received. requestMain sends it, and handleMessage compares each reply's cursor with it.
     */
    String idx = "";

    /**
     * Read by requestMain and onItemClick, so the first load uses these values only if this is
     * called before onCreateView.
     */
    public void setCategory(String _category, boolean _isVip){
        this.category = _category;
        this.isVip = _isVip;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Glide's request manager is made only when getActivity returned an activity; onCreateView
        // passes it to the adapter.
        this.context = getActivity();
        if(context != null)
            mGlideRequestManager = Glide.with(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.frag_boardlist, container, false);

        floatingActionButton = view.findViewById(R.id.floatingActionButton);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scroll is posted to a Handler instead of running inside the click, so it
                // runs on a later pass of the looper.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        board_grid.smoothScrollToPositionFromTop(0, 0);
                    }
                });
            }
        });

        board_grid = view.findViewById(R.id.board_grid);
        board_grid.setOnScrollListener(this);
        board_grid.setOnItemClickListener(this);

        // The adapter is given this list object, which handleMessage then clears or appends to
        // before calling notifyDataSetChanged.
        board_items = new ArrayList<Board_Item>();

        boardAdapter = new BoardAdapter(context, board_items, mGlideRequestManager);
        board_grid.setAdapter(boardAdapter);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set before the request so the next successful response replaces the list instead
                // of appending to it, and a page asked for with the old cursor is dropped.
                isClear = true;
                idx = "";

                Thread thd = new Thread() {
                    public void run() {
                        requestMain();
                    }
                };
                thd.start();
            }
        });


        // First load, started as soon as the view exists, with idx empty and isClear true, so it
        // fetches the first page and replaces the list.
        Thread thd2 = new Thread() {
            public void run() {
                requestMain();
            }
        };
        thd2.start();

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
    public void onItemClick(AdapterView<?> parent, View _view, int position, long id) {
        // In a VIP category, users whose roomidx is not 1 get the VIP message box instead of the
        // post. Everyone else opens the post in a web view, with the device key and the tapped
        // row's board_idx in the query.
        if(isVip && UserManager.getInstance().roomidx != 1){
            hUtil.vipmsgBox(context);
        }else{
            String url = context.getString(R.string.url_api) + context.getString(R.string.url_boardview) + "/?key=" + UserManager.getInstance().deviceKey + "&idx=" + board_items.get(position).getIdx();
            ViewManager.getInstance().WebViewShow(context, url, board_items.get(position).getSubject());
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // load the next page when the end of the list comes near
        if(firstVisibleItem+2 >= totalItemCount - visibleItemCount && totalItemCount > 6 && !mLockListView) {
            // Example: with 20 items and 5 visible, this fires once firstVisibleItem reaches 13
            // (13 + 2 >= 20 - 5). Lists of 6 items or fewer never page. mLockListView blocks
            // new requests until a response with items clears it.
            mLockListView = true;
            new Thread() {
                public void run() {
                    requestMain();
                }
            }.start();
        }

        // The scroll-to-top button appears once the item at index 4 (the fifth) or a later one is
        // the first visible, and hides again above that. The isShown checks stop hide or show from
        // being repeated on every scroll step.
        if (firstVisibleItem < 4 && floatingActionButton.isShown() ) {
            floatingActionButton.hide();
        } else if (firstVisibleItem >= 4 && !floatingActionButton.isShown()) {
            floatingActionButton.show();
        }


    }

    public void requestMain(){

        // Each load locks paging, including the first load and refreshes.
        mLockListView = true;
        // The cursor is captured now and sent back with the reply, because idx may change before
        // the reply arrives. Example: a page asked for with cursor 57 is still pending when a
        // refresh resets idx to empty, so its reply carries 57 and handleMessage ignores it.
        final String cursor = idx;
        new hApi().getBoardList(context, UserManager.getInstance().deviceKey, category, cursor, new hApi.HiroApiHandler() {
            @Override
            public void onResult(String _result) {
                hLog("getBoardList:"+_result);

                // The result is handed to listHandler so that the list and views change on the
                // handler's looper thread, not on the thread that calls onResult.
                Message msg = listHandler.obtainMessage();
                msg.obj = _result;
                msg.getData().putString("idx", cursor);
                listHandler.sendMessage(msg);

            }
        });
    }
    /**
     * Created along with the fragment, so it is bound to the Looper of the thread that constructs
     * the fragment.
     */
    private final ListHandler listHandler = new ListHandler(this);
    /**
     * Static and holding the fragment only weakly, so queued replies do not keep the fragment
     * alive; a reply that arrives after the fragment is collected is ignored.
     */
    private static class ListHandler extends Handler {
        private final WeakReference<BoardListFrag> boardListFrag;
        private ListHandler(BoardListFrag _frag) {
            boardListFrag = new WeakReference<>(_frag);
        }
        @Override
        public void handleMessage(Message msg) {
            BoardListFrag frag = boardListFrag.get();
            if (frag != null) {
                frag.handleMessage(msg);
            }
        }
    }
    private void handleMessage(Message msg) {
        String result = (String)msg.obj;
        // A page asked for with another cursor, such as one still on its way when a refresh
        // started, is dropped.
        if (!idx.equals(msg.getData().getString("idx"))) return;
        try {
            JSONObject resultObject = new JSONObject( result );
            // When result is not success and result_msg is error_auth, MainActivity is asked to
            // authenticate again, which needs this fragment to sit in MainActivity. Any other
            // failure, and any JSON error, falls through to the unlock at the end.
            if( resultObject.getString("result").equals("success") ) {

                // BoardList is read as a string and parsed again as a JSON array.
                JSONArray items =new JSONArray(resultObject.getString("BoardList"));

                if(isClear) {
                    board_items.clear();
                    isClear = false;
                }

                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);

                    // After the loop, idx holds the last row's board_idx, which is the cursor for
                    // the next page. Example: for rows 120, 119 and 118 the next request sends
                    // 118.
                    idx = item.getString("board_idx");

                    board_items.add(new Board_Item(item.getString("board_idx"), item.getString("category"), item.getString("subject"), item.getString("upfile")));
                }

                // Returns before the lock is released.
                if(items.length()==0){
                    // An empty page still redraws the grid, which matters after a refresh has
                    // cleared it. It leaves mLockListView set, so scrolling asks for no more pages
                    // until a later load gets rows.
                    boardAdapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }

            }else if(resultObject.getString("result_msg").equals("error_auth")){

                ((MainActivity)context).requestReAuth();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after a non-empty page, a failure reply or a JSON error: the grid is redrawn,
        // the refresh spinner stops and paging is unlocked.
        boardAdapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
        mLockListView = false;

        hLog("mainItems count:"+board_items.size());

    }
    /**
     * Debug log under the tag BoardListFrag.
     */
    public void hLog(String _msg){
        Log.d("BoardListFrag", _msg);
    }
}
