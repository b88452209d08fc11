/*
 * Lists the user's payment history with a count and an empty-state panel, and reloads it on
 * pull-to-refresh. Each load runs requestHistory on a new background thread. The hApi callback
 * passes the raw response string to HistoryHandler, which runs History_handleMessage on the looper
 * the handler was created with. That method parses the JSON into history_items and updates the
 * list, the count and the refresh indicator. The handler holds the fragment only weakly, so a
 * pending reply does not keep the fragment alive and is dropped once the fragment has been
 * collected.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dormevik.stock.Adapters.HistoryAdapter;
import com.dormevik.stock.Items.History_Item;
import com.dormevik.stock.Manager.UserManager;
import com.dormevik.stock.Manager.ViewManager;
import com.dormevik.stock.Module.hApi;
import com.dormevik.stock.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFrag extends Fragment {

    Toolbar toolbar;

    TextView buyCount;

    LinearLayout buyZero;

    Context context = null;
    ArrayList<History_Item> history_items;
    HistoryAdapter historyAdapter;
    ListView listView;

    /**
     * Created with the fragment through the no-argument Handler constructor, so it is bound to the
     * looper of the thread that constructs the fragment; the view updates in History_handleMessage
     * rely on that being the main thread.
     */
    private final HistoryHandler historyHandler = new HistoryHandler(this);

    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_history, container, false);

        toolbar = view.findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.custom_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewManager.getInstance().isBackFragment(context);

            }
        });

        // The list is created once per view and afterwards only changed in place;
        // History_handleMessage calls notifyDataSetChanged on the adapter after each change.
        history_items = new ArrayList<>();
        historyAdapter = new HistoryAdapter(context, history_items);
        listView = view.findViewById(R.id.historylist);
        listView.setAdapter(historyAdapter);

        buyCount = view.findViewById(R.id.buyCount);
        buyZero = view.findViewById(R.id.buyZero);

        swipeRefreshLayout = view.findViewById(R.id.historyrefresh);

        // A pull starts a fresh load; the spinner is stopped at the end of History_handleMessage
        // whatever the result.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        requestHistory();
                    }
                };
                thread.start();

            }
        });

        // Initial load, started every time the view is created.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                requestHistory();
            }
        };
        thread.start();

        return view;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    /**
     * Does not touch views itself; the response is handed on as a Message so that parsing and view
     * updates happen on the handler's thread.
     */
    public void requestHistory() {


        hApi ap = new hApi();
        ap.getPayHistory(context, UserManager.getInstance().deviceKey, new hApi.HiroApiHandler() {
            @Override
            public void onResult(String s) {

                Message msg = HistoryFrag.this.historyHandler.obtainMessage();

                msg.obj = s;

                HistoryFrag.this.historyHandler.sendMessage(msg);

            }
        });

    }

    private void History_handleMessage(Message msg) {

        String sMsg = (String) msg.obj;

        hLog(sMsg);

        try {

            JSONObject jb = new JSONObject(sMsg);

            // On any result other than success the list is left as it was, so the previous entries
            // stay shown.
            if (jb.getString("result").equals("success")) {

                JSONArray ar = new JSONArray(jb.getString("HistoryList"));
                // Cleared just before the new entries are added; if a JSONException stops the loop
                // partway, the list holds only the entries parsed before it.
                history_items.clear();
                for (int idx = 0; idx < ar.length(); idx++) {
                    JSONObject json = ar.getJSONObject(idx);
                    history_items.add(new History_Item(json.getString("idx"), json.getString("type"), json.getString("orderId"), json.getString("endTime")));

                }

                hLog("history_items count:" + history_items.size());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after the try block even when parsing failed, so the empty panel and the count
        // match the list as it stands.
        if (history_items.size() == 0) {

            buyZero.setVisibility(View.VISIBLE);
        } else {

            buyZero.setVisibility(View.GONE);


        }

        // Example: three entries give the text 3.
        buyCount.setText(String.format(Locale.KOREA, "%d", history_items.size()));
        historyAdapter.notifyDataSetChanged();

        swipeRefreshLayout.setRefreshing(false);
    }

    public void hLog(String msg) {
        Log.d("HistoryFrag", msg);
    }

    /**
     * Static, so it holds no hidden reference to the fragment; the WeakReference is its only link
     * to it.
     */
    private static class HistoryHandler extends Handler {

        private final WeakReference<HistoryFrag> historyFrag;

        private HistoryHandler(HistoryFrag historyFrag) {
            this.historyFrag = new WeakReference<>(historyFrag);


        }

        @Override
        public void handleMessage(@NonNull Message msg) {

            // Null once the fragment has been garbage collected, in which case the message is
            // ignored.
            HistoryFrag historyFrag = this.historyFrag.get();
            if (historyFrag != null) {
                historyFrag.History_handleMessage(msg);
            }


        }
    }
}
