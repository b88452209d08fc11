/*
 * Shows a paged list of notices with pull-to-refresh and loading of further pages on scroll, and
 * opens a tapped notice in a web view. Each page request runs on a new thread through
 * hApi.getNotice with the cursor idx. The reply is posted through NoticeHandler, so handleMessage
 * runs on the handler's thread, where it parses the JSON, appends rows to notice_items, moves idx
 * to the last row and refreshes the adapter. mLockListView keeps scrolling from starting another
 * request while one is pending, and isClear makes the next accepted page replace the list instead
 * of extending it.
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
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dormevik.stock.Adapters.NoticeAdapter;
import com.dormevik.stock.Items.Notice_Item;
import com.dormevik.stock.Manager.UserManager;
import com.dormevik.stock.Manager.ViewManager;
import com.dormevik.stock.Module.hApi;
import com.dormevik.stock.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeFrag extends Fragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	Context context = null;

	Toolbar toolbar;
	ListView listView;
	NoticeAdapter noticeAdapter;
	ArrayList<Notice_Item> notice_items;
	/**
	 * Set while a page request is pending, and left set after an empty page; onScroll starts no
	 * request while it is true.
	 */
	boolean mLockListView = false;
	FloatingActionButton floatingActionButton;
	SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * True from creation and again after a pull-to-refresh, until the next accepted page arrives
	 * and clears the old rows first.
	 */
	Boolean isClear = true;
	/**
	 * Paging cursor sent with each request: empty for the first page, otherwise the idx of the
	 * last row received.
	 */
	String idx = "";

	/**
	 * Holds the fragment only weakly, so a reply that arrives after the fragment is gone is
	 * dropped.
	 */
	private final NoticeHandler noticeHandler = new NoticeHandler(this);
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_notice, container, false);

		//top button
		floatingActionButton = v.findViewById(R.id.floatingActionButton);
		// Scrolls back to the top; onScroll shows this button only once the first visible row is
		// 10 or more.
		floatingActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listView.smoothScrollToPosition(0);
			}
		});

		//tool bar
		toolbar = v.findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.custom_ic_ab_back_material);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewManager.getInstance().isBackFragment(context);
			}
		});

		notice_items = new ArrayList<Notice_Item>();
		noticeAdapter = new NoticeAdapter(context, notice_items);

		//notice list
		listView = v.findViewById(R.id.noticeList);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
		listView.setAdapter(noticeAdapter);

		//swipe refresh
		swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				isClear = true;
				// Resetting the cursor restarts paging from the first page, and a page asked for
				// with the old cursor is dropped. isClear makes the handler drop the old rows only
				// once the new page arrives, so the list is not empty while the request is pending.
				idx = "";
				new Thread() {
					public void run() {
						requestNotice();
					}
				}.start();
			}
		});

		//request getNoticeList
		new Thread() {
			public void run() {
				requestNotice();
			}
		}.start();
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Builds the board-view address from the device key and the row's idx. The position
		// indexes notice_items directly, which works because the adapter was built on that same
		// list.
		String url = context.getString(R.string.url_api) + context.getString(R.string.url_boardview) + "/?key=" + UserManager.getInstance().deviceKey
				+ "&idx="+notice_items.get(position).getIdx();
		ViewManager.getInstance().WebViewShow(context, url, notice_items.get(position).getSubject());
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Loads the next page when the first visible row is within two rows of the last screenful.
		// For example, with 20 rows and 8 visible, it triggers at row 10 or later. Lists of 6 rows
		// or fewer never page.
		if(firstVisibleItem + 2 >= (totalItemCount - visibleItemCount) && totalItemCount > 6 && !mLockListView)
		{
			mLockListView = true;
			new Thread() {
				public void run() {
					requestNotice();
				}
			}.start();
		}


		// The isShown checks stop hide or show from being called again on every scroll event.
		if(firstVisibleItem < 10)
		{
			if(floatingActionButton.isShown() == true) {
				floatingActionButton.hide();
			}
		}else{
			if(floatingActionButton.isShown() == false) {
				floatingActionButton.show();
			}
		}
	}

	//Notice List
	public void requestNotice() {
		// The cursor is copied before the call and sent back with the reply, so handleMessage can
		// spot a reply whose cursor a refresh has since replaced.
		mLockListView = true;
		final String cursor = idx;
		hApi hiro = new hApi();
		hiro.getNotice(context, cursor, new hApi.HiroApiHandler() {
			@Override
			public void onResult(String result) {
				hLog("getBoardList:" + result);

				Message mMsg = noticeHandler.obtainMessage();
				mMsg.obj = result;
				mMsg.getData().putString("idx", cursor);
				noticeHandler.sendMessage(mMsg);
			}
		});
	}

	/**
	 * Runs on the handler's thread. A reply that is not "success", or that fails to parse, still
	 * stops the refresh spinner and unlocks paging, so further scrolling can retry.
	 */
	private void handleMessage(Message msg){
		JSONArray jArray;
		JSONObject jObject;
		String result = (String) msg.obj;
		// A page asked for with another cursor, such as one still on its way when a refresh
		// started, is dropped.
		if (!idx.equals(msg.getData().getString("idx"))) return;
		try {
			jObject = new JSONObject(result);
			if (jObject.getString("result").equals("success")) {
				jArray = new JSONArray(jObject.getString("NoticeList"));
				if(isClear){
					notice_items.clear();
					isClear = false;
				}
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject job = jArray.getJSONObject(i);
					// Overwritten for each row, so after the loop idx holds the last row's value
					// and the next request continues after it.
					idx = job.getString("idx");
					notice_items.add(new Notice_Item(job.getString("idx"), job.getString("category"), job.getString("subject"), job.getString("reg_ymd")));
				}
				// An empty page means the end of the list. The method returns before clearing
				// mLockListView, which ends scroll paging.
				if (jArray.length() == 0) {
					noticeAdapter.notifyDataSetChanged();
					swipeRefreshLayout.setRefreshing(false);
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		noticeAdapter.notifyDataSetChanged();
		swipeRefreshLayout.setRefreshing(false);
		mLockListView = false;
		hLog("notice_items count:"+notice_items.size());
	}

	public void hLog(String Msg) {
		Log.d("NoticeFrag", Msg);
	}

	/**
	 * Passes replies to the fragment's handleMessage. The weak reference lets the fragment be
	 * collected while a message is still queued, and such a message is then ignored.
	 */
	private static class NoticeHandler extends Handler {
		private final WeakReference<NoticeFrag> noticeFrag;
		private NoticeHandler(NoticeFrag frag) {
			noticeFrag = new WeakReference<>(frag);
		}

		@Override
		public void handleMessage(Message msg) {
			NoticeFrag frag = noticeFrag.get();
			if (frag != null) {
				frag.handleMessage(msg);
			}
		}
	}
}
