/*
 * Shows a fixed home layout of eleven tiles, each made of an image, a label and a clickable link,
 * filled from one server list. onCreateView binds the tiles into parallel lists indexed 0 to 10,
 * starts requestMain on a new thread and sets the visibility of tiles 6 and 11 from the VIP flag.
 * The reply goes through MainHandler to Main_handleMessage, which rebuilds mainItems and draws
 * item i into tile i. onClick maps a tile back to mainItems by its tag, so the tile order, the
 * list order and the reply order must agree. A swipe refresh repeats the request and replaces
 * mainItems.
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
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dormevik.stock.Items.Main_Item;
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

public class BoardMainFrag extends Fragment implements View.OnClickListener {
    FloatingActionButton floatingActionButton;
    SwipeRefreshLayout swipeRefreshLayout;
    ScrollView scrollview;
    Context context;
    RequestManager mGlideRequestManager;

    /**
     * Rows of the latest successful reply, in tile order. Each successful reply replaces the whole
     * list, and onClick reads it.
     */
    ArrayList<Main_Item> mainItems = null;
    /**
     * imageViews and textViews hold tiles 1 to 11 at indexes 0 to 10, so Main_handleMessage
     * reaches tile i+1 at index i.
     */
    ArrayList<ImageView> imageViews = null;
    ArrayList<TextView> textViews = null;
    ArrayList<LinearLayout> links = null;

    /**
     * Chooses the request parameter, the visibility of tiles 6 and 11, the logged event and the
     * VIP gate on clicks. Set it with setVip before onCreateView.
     */
    Boolean isVip = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Glide's request manager is made only when getActivity returned an activity;
        // Main_handleMessage uses it to load the tile images.
        this.context = getActivity();
        if(context != null)
            mGlideRequestManager = Glide.with(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.frag_boardmain, container, false);

        floatingActionButton = view.findViewById(R.id.floatingActionButton);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollview.smoothScrollTo(0,0);
            }
        });

        mainItems = new ArrayList<Main_Item>();
        imageViews = new ArrayList<ImageView>();
        textViews = new ArrayList<TextView>();
        links = new ArrayList<LinearLayout>();

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // A refresh just reloads; Main_handleMessage stops the spinner after the reply.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Thread thd = new Thread() {
                    public void run() {
                        requestMain();
                    }
                };
                thd.start();
            }
        });

        scrollview = view.findViewById(R.id.scrollview);
        scrollview.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                // The button shows only from 1700 pixels down: at scrollY 1699 it is hidden, at
                // 1700 it is shown. The isShown checks stop hide or show from being repeated on
                // every scroll change.
                int scrollY = scrollview.getScrollY(); // For ScrollView
                if( scrollY < 1700  && floatingActionButton.isShown() ) {
                    floatingActionButton.hide();
                } else if (scrollY >= 1700 && !floatingActionButton.isShown()) {
                    floatingActionButton.show();
                }
                hLog("scrollY"+scrollY);
            }
        });

        // Tile views are looked up in order 1 to 11. Their position in imageViews and textViews is
        // the index that Main_handleMessage draws into.
        ImageView th_image1 = view.findViewById(R.id.th_image1);
        ImageView th_image2 = view.findViewById(R.id.th_image2);
        ImageView th_image3 = view.findViewById(R.id.th_image3);
        ImageView th_image4 = view.findViewById(R.id.th_image4);
        ImageView th_image5 = view.findViewById(R.id.th_image5);
        ImageView th_image6 = view.findViewById(R.id.th_image6);
        ImageView th_image7 = view.findViewById(R.id.th_image7);
        ImageView th_image8 = view.findViewById(R.id.th_image8);
        ImageView th_image9 = view.findViewById(R.id.th_image9);
        ImageView th_image10 = view.findViewById(R.id.th_image10);
        ImageView th_image11 = view.findViewById(R.id.th_image11);
        imageViews.add(th_image1);
        imageViews.add(th_image2);
        imageViews.add(th_image3);
        imageViews.add(th_image4);
        imageViews.add(th_image5);
        imageViews.add(th_image6);
        imageViews.add(th_image7);
        imageViews.add(th_image8);
        imageViews.add(th_image9);
        imageViews.add(th_image10);
        imageViews.add(th_image11);

        TextView th_label1 = view.findViewById(R.id.th_label1);
        TextView th_label2 = view.findViewById(R.id.th_label2);
        TextView th_label3 = view.findViewById(R.id.th_label3);
        TextView th_label4 = view.findViewById(R.id.th_label4);
        TextView th_label5 = view.findViewById(R.id.th_label5);
        TextView th_label6 = view.findViewById(R.id.th_label6);
        TextView th_label7 = view.findViewById(R.id.th_label7);
        TextView th_label8 = view.findViewById(R.id.th_label8);
        TextView th_label9 = view.findViewById(R.id.th_label9);
        TextView th_label10 = view.findViewById(R.id.th_label10);
        TextView th_label11 = view.findViewById(R.id.th_label11);
        textViews.add(th_label1);
        textViews.add(th_label2);
        textViews.add(th_label3);
        textViews.add(th_label4);
        textViews.add(th_label5);
        textViews.add(th_label6);
        textViews.add(th_label7);
        textViews.add(th_label8);
        textViews.add(th_label9);
        textViews.add(th_label10);
        textViews.add(th_label11);

        LinearLayout th_link1 = view.findViewById(R.id.th_link1);
        // Each link's tag is its 1-based tile number, which onClick turns back into a mainItems
        // index. All eleven links use this fragment as their click listener.
        th_link1.setTag(1);
        th_link1.setOnClickListener(this);
        LinearLayout th_link2 = view.findViewById(R.id.th_link2);
        th_link2.setTag(2);
        th_link2.setOnClickListener(this);
        LinearLayout th_link3 = view.findViewById(R.id.th_link3);
        th_link3.setTag(3);
        th_link3.setOnClickListener(this);
        LinearLayout th_link4 = view.findViewById(R.id.th_link4);
        th_link4.setTag(4);
        th_link4.setOnClickListener(this);
        LinearLayout th_link5 = view.findViewById(R.id.th_link5);
        th_link5.setTag(5);
        th_link5.setOnClickListener(this);
        LinearLayout th_link6 = view.findViewById(R.id.th_link6);
        th_link6.setTag(6);
        th_link6.setOnClickListener(this);
        LinearLayout th_link7 = view.findViewById(R.id.th_link7);
        th_link7.setTag(7);
        th_link7.setOnClickListener(this);
        LinearLayout th_link8 = view.findViewById(R.id.th_link8);
        th_link8.setTag(8);
        th_link8.setOnClickListener(this);
        LinearLayout th_link9 = view.findViewById(R.id.th_link9);
        th_link9.setTag(9);
        th_link9.setOnClickListener(this);
        LinearLayout th_link10 = view.findViewById(R.id.th_link10);
        th_link10.setTag(10);
        th_link10.setOnClickListener(this);
        LinearLayout th_link11 = view.findViewById(R.id.th_link11);
        th_link11.setTag(11);
        th_link11.setOnClickListener(this);
        links.add(th_link1);
        links.add(th_link2);
        links.add(th_link3);
        links.add(th_link4);
        links.add(th_link5);
        links.add(th_link6);
        links.add(th_link7);
        links.add(th_link8);
        links.add(th_link9);
        links.add(th_link10);
        links.add(th_link11);


        // Started before the VIP branch below; the request reads isVip on its own thread, so
        // setVip must already have run.
        Thread thd = new Thread() {
            public void run() {
                requestMain();
            }
        };
        thd.start();

        // Free users see tiles 6 and 11 and VIP users do not. Each case logs its own named event
        // through the Facebook AppEventsLogger.
        if(!isVip){ //free
            th_link6.setVisibility(View.VISIBLE);
            th_link11.setVisibility(View.VISIBLE);
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            logger.logEvent("EVENT_NAME_FREE_MENU");
        }else{
            th_link6.setVisibility(View.GONE);
            th_link11.setVisibility(View.GONE);
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            logger.logEvent("EVENT_NAME_VIP_MENU");
        }

        return view;
    }

    /**
     * Takes effect only if called before onCreateView, which reads isVip for the first request and
     * for tile visibility.
     */
    public void setVip(boolean _vip){
        this.isVip = _vip;
    }

    @Override
    public void onClick(View v) {
        // Tags 1..11 become indexes 0..10. A slot whose item has not arrived does nothing.
        int idx = (int)v.getTag() - 1;
        if (idx >= mainItems.size()) return;

        Main_Item item = mainItems.get(idx);

        // Tiles of category ad choose their action from idx. RunInApp starts the in-app flow in
        // MainActivity; an idx containing RunBoardView- opens the post named by the segment after
        // the first dash; any other idx is used directly as the web view URL. Example:
        // RunBoardView-345 opens post 345.
        if(item.getCategory().equals("ad")){
            if(item.getIdx().equals("RunInApp")){
                ((MainActivity)context).ForceInappRun();
            }else if(item.getIdx().indexOf("RunBoardView-") != -1){
                String url = context.getString(R.string.url_api) + context.getString(R.string.url_boardview) + "/?key=" + UserManager.getInstance().deviceKey + "&idx=" + item.getIdx().split("-")[1];
                ViewManager.getInstance().WebViewShow(context, url, item.getSubject());
            }else{
                ViewManager.getInstance().WebViewShow(context, item.getIdx(), item.getSubject());
            }
        }else{
            // Ordinary posts in VIP mode are gated: users whose roomidx is not 1 get the VIP
            // message box. Others open the post in a web view with the device key and board_idx in
            // the query.
            if(isVip && UserManager.getInstance().roomidx != 1){
                hUtil.vipmsgBox(context);
            }else{
                String url = context.getString(R.string.url_api) + context.getString(R.string.url_boardview) + "/?key=" + UserManager.getInstance().deviceKey + "&idx=" + item.getIdx();
                ViewManager.getInstance().WebViewShow(context, url, item.getSubject());
            }
        }
    }

    public void requestMain(){
        // The server is sent 1 for the VIP list and -1 for the free list.
        String vip_indx = isVip ? "1" : "-1";
        new hApi().getBoardMain(context, UserManager.getInstance().deviceKey, vip_indx, new hApi.HiroApiHandler() {
            @Override
            public void onResult(String _result) {
                hLog("getBoardMain:"+_result);

                // Handed to mainHandler so that the tiles change on the handler's looper thread
                // rather than on the thread that calls onResult.
                Message msg = mainHandler.obtainMessage();
                msg.obj = _result;
                mainHandler.sendMessage(msg);

            }
        });
    }
    /**
     * Created along with the fragment, so it is bound to the Looper of the thread that constructs
     * the fragment.
     */
    private final MainHandler mainHandler = new MainHandler(this);
    /**
     * Static and holding the fragment only weakly, so a pending reply does not keep the fragment
     * alive; a reply that arrives after the fragment is collected is dropped.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<BoardMainFrag> boardMainFrag;
        private MainHandler(BoardMainFrag _frag) {
            boardMainFrag = new WeakReference<>(_frag);
        }
        @Override
        public void handleMessage(Message msg) {
            BoardMainFrag frag = boardMainFrag.get();
            if (frag != null) {
                frag.Main_handleMessage(msg);
            }
        }
    }
    private void Main_handleMessage(Message msg) {
        String result = (String)msg.obj;
        try {
            JSONObject resultObject = new JSONObject( result );
            // When result is not success and result_msg is error_auth, MainActivity is asked to
            // authenticate again; the cast needs this fragment to sit in MainActivity.
            if( resultObject.getString("result").equals("success") ) {

                // boardMain is read as a string and parsed again as a JSON array.
                JSONArray items =new JSONArray(resultObject.getString("boardMain"));

                // Cleared before the loop, so mainItems holds only this reply. A failure reply or
                // a JSON error leaves the previous rows and tiles as they were.
                mainItems.clear();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    mainItems.add(new Main_Item(item.getString("board_idx"), item.getString("category"), item.getString("subject"), item.getString("upfile")));
                }

                hLog("mainItems count:"+mainItems.size());

                // Item i goes to label i and image i. Tiles past the number of items keep whatever
                // they showed before.
                for(int i = 0; i < mainItems.size(); i++){
                    Main_Item _item = mainItems.get(i);
                    textViews.get(i).setText(_item.getSubject());

                    // Ad items load a banner image by upfile alone; other items load from a folder
                    // named by their category, with a cross-fade. Both show the loading
                    // placeholder until the image arrives.
                    if(_item.getCategory().equals("ad")){
                        mGlideRequestManager.load("https://images.example/upload/banner/" + _item.getUpfile()).placeholder(R.drawable.loading_1080_350).into(imageViews.get(i));
                    }else{
                        mGlideRequestManager.load("https://images.example/upload/board/" + _item.getCategory()+"/" + _item.getUpfile()).placeholder(R.drawable.loading_1080_350).transition(DrawableTransitionOptions.withCrossFade()).into(imageViews.get(i));
                    }

                }

            }else if(resultObject.getString("result_msg").equals("error_auth")){

                ((MainActivity)context).requestReAuth();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after a failure reply or a JSON error as well as after a success, so the
        // pull-to-refresh spinner stops either way.
        swipeRefreshLayout.setRefreshing(false);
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

    /**
     * Debug log under the tag BoardMainFrag.
     */
    public void hLog(String _msg){
        Log.d("BoardMainFrag", _msg);
    }
}
