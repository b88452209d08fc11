/*
 * Hosts the payment page in a WebView, with pull-to-refresh, a subscribe button and a back
 * toolbar. The page comes from UserManager's paymentUrl or a default address, and the button's
 * image and action depend on UserManager's roomidx and purchase. On each resume the fragment asks
 * MainActivity to update payment state and, through autoBoardView, opens a board post left pending
 * in UserManager. HiroWebViewClient hands intent, market, tel, sms and mailto links to other apps,
 * and HiroChromeClient drives the progress bar, fullscreen video and JavaScript alerts. Several
 * paths cast context to MainActivity or Activity, so the fragment expects to sit in MainActivity.
 */
package com.dormevik.stock.Fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.appevents.AppEventsLogger;
import com.dormevik.stock.MainActivity;
import com.dormevik.stock.Manager.UserManager;
import com.dormevik.stock.Manager.ViewManager;
import com.dormevik.stock.R;
import com.dormevik.stock.view.NavigationBar;

public class PaymentFrag extends Fragment {
	Context context = null;
	Toolbar toolbar;
	ProgressBar progressBar;
	TextView toolbar_title;
	WebView webview;
	SwipeRefreshLayout payment_refresh;
	ImageView btn_payment;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
	}

	/**
	 * JavaScript is on and file access is off, and the wide viewport with overview mode loads the
	 * page zoomed out to fit the screen width. The first load starts before the refresh layout and
	 * button are set up. A payment-menu event is logged each time the view is created.
	 */
	@SuppressLint("SetJavaScriptEnabled") @Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_payment, container, false);

		toolbar = v.findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.custom_ic_ab_back_material);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewManager.getInstance().isBackFragment(context);
			}
		});
		toolbar_title = v.findViewById(R.id.toolbar_title);
		progressBar = v.findViewById(R.id.progressBar);
		webview = v.findViewById(R.id.webview);

		webview.setWebViewClient(new HiroWebViewClient());
		webview.setWebChromeClient(new HiroChromeClient());
		webview.getSettings().setAllowFileAccess(false);
		webview.setHorizontalScrollBarEnabled(true);
		webview.setVerticalScrollBarEnabled(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setJavaScriptEnabled(true);
		LoadPaymentPage();

		//SwipeRefreshLayout
		payment_refresh = v.findViewById(R.id.payment_refresh);
		payment_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The spinner is stopped right after the load starts, not when the page finishes;
				// progressBar shows the load progress instead.
				LoadPaymentPage();
				payment_refresh.setRefreshing(false);
			}
		});

		//결제버튼
		btn_payment = v.findViewById(R.id.btn_payment);
		btn_payment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A roomidx of 1 disables subscribing, which matches the off image that refreshBtn
				// sets for that value.
				if(UserManager.getInstance().roomidx != 1){
					((MainActivity) context).requestSubscribe();
				}
			}
		});
		refreshBtn();

		AppEventsLogger.newLogger(context).logEvent("EVENT_NAME_PAYMENT_MENU");
		return v;
	}

	public void LoadPaymentPage(){
		// Uses the stored URL only when it is longer than 5 characters; an empty value loads the
		// default payment page instead.
		if(UserManager.getInstance().paymentUrl.length() > 5){
			webview.loadUrl(UserManager.getInstance().paymentUrl);
		}else{
			webview.loadUrl(context.getString(R.string.url_default_payment));
		}
	}

	public void refreshBtn(){
		// Picks one of three images: off when roomidx is 1, VIP when purchase is non-empty, and
		// the regular button otherwise.
		if(UserManager.getInstance().roomidx == 1){
			btn_payment.setImageResource(R.drawable.btn_payment_off);
		}else{
			if(UserManager.getInstance().purchase.length() > 0) {
				btn_payment.setImageResource(R.drawable.btn_payment_vip);
			}else{
				btn_payment.setImageResource(R.drawable.btn_payment);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("test", "onresume");
		((MainActivity) context).PaymentUpdate();
		autoBoardView();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	//게시글 자동실행 처리
	public void autoBoardView(){
		// All three open_* fields must be non-empty. Groups "1" and "-1" only switch to the VIP and
		// free menu pages and leave the fields set.
		if(UserManager.getInstance().open_board_idx.length() > 0 && UserManager.getInstance().open_category.length() > 0 && UserManager.getInstance().open_group_id.length() > 0){
			if(UserManager.getInstance().open_group_id.equals("1")) {
				((MainActivity) context).moveMenuPage(NavigationBar.vVip);
			}else if(UserManager.getInstance().open_group_id.equals("-1")){
				((MainActivity) context).moveMenuPage(NavigationBar.vFree);
			}else{
				// Waits 500 ms before opening the post in a web view, then clears the pending
				// fields so the same post opens only once.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						String url = context.getString(R.string.url_api) + context.getString(R.string.url_boardview) + "/?key="
								+ UserManager.getInstance().deviceKey
								+ "&idx=" + UserManager.getInstance().open_board_idx;
						ViewManager.getInstance().WebViewShow(context, url, UserManager.getInstance().open_board_title);
						UserManager.getInstance().open_board_idx = "";
						UserManager.getInstance().open_category = "";
						UserManager.getInstance().open_group_id = "";
					}
				}, 500);
			}
		}
	}

	// WebViewClient
	private class HiroWebViewClient  extends WebViewClient {
		/**
		 * Both overloads send the link to handleUri. Returning true means the app handled the
		 * link, and false lets the WebView load it.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			final Uri uri = Uri.parse(url);
			return handleUri(uri);
		}
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			final Uri uri = request.getUrl();
			return handleUri(uri);
		}
		private boolean handleUri(final Uri uri) {
			final String url = uri.toString();
			// Based on some condition you need to determine if you are going to load the url
			// in your web view itself or in a browser.
			// You can use `host` or `scheme` or any part of the `uri` to decide.
			if (url != null && (url.startsWith("intent://")
					|| url.startsWith("market://")
					|| url.startsWith("tel:")
					|| url.startsWith("sms:")
					|| url.startsWith("mailto:")
			)) {
				try {
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					if (intent != null) {
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						String pkname = intent.getPackage();
						// An intent that names a package starts that app, or its market page when
						// it is missing. Without one, for example from tel: or mailto:, the intent
						// goes to whatever app handles it.
						if (pkname != null) {
							PackageManager packageManager = context.getPackageManager();
							// The launch intent only tests whether the package is installed; the
							// parsed intent is what actually gets started.
							Intent i = packageManager.getLaunchIntentForPackage(pkname);
							if (i != null) {
								context.startActivity(intent);
							} else {
								//Market Intent Run
								Intent mIntent = new Intent(Intent.ACTION_VIEW);
								mIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
								context.startActivity(mIntent);
							}
						} else {
							context.startActivity(intent);
						}
					}
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			// Returning false means that you are going to load this url in the webView itself
			return false;
		}
	}
	//WebChromeClient
	private class HiroChromeClient extends WebChromeClient
	{
		/**
		 * mActivity is set when a custom view is shown and is used later by onHideCustomView and
		 * setFullscreen; the mCustomView checks keep those from running before a show.
		 */
		private Activity mActivity = null;
		private View mCustomView;
		private CustomViewCallback mCustomViewCallback;
		private FrameLayout mFullscreenContainer;
		private final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		/**
		 * Shows the bar on every update and hides and resets it at 100, so each new load shows it
		 * again.
		 */
		public void onProgressChanged(WebView view, int newProgress)
		{
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(newProgress);
			if(newProgress == 100)
			{
				progressBar.setVisibility(View.GONE);
				progressBar.setProgress(0);
			}
			super.onProgressChanged(view, newProgress);
		}

		public void onShowCustomView(View paramView, CustomViewCallback paramCustomViewCallback)
		{
			// Allows only one custom view at a time: a second one is refused by telling its
			// callback at once that it is hidden.
			if (mCustomView != null) {
				paramCustomViewCallback.onCustomViewHidden();
				return;
			}
			mActivity = (Activity) context;
			// Fullscreen video may rotate, and hiding it locks the screen back to portrait.
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

			// Covers the whole window with a black holder that wraps the video view, added on top
			// of the decor view.
			FrameLayout decor = (FrameLayout)mActivity.getWindow().getDecorView();
			mFullscreenContainer = new FullscreenHolder(mActivity);
			mFullscreenContainer.addView(paramView, COVER_SCREEN_PARAMS);
			decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);
			mCustomView = paramView;
			setFullscreen(true);
			mCustomViewCallback = paramCustomViewCallback;
			super.onShowCustomView(paramView, paramCustomViewCallback);
		}

		@Override
		public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
		{
			// Ignores the requested orientation and relies on the two-argument version, which
			// turns on sensor rotation.
			onShowCustomView(view, callback);
		}

		@Override
		public void onHideCustomView()
		{
			if (mCustomView == null) {
				return;
			}
			// Undoes onShowCustomView, then tells the WebView through the saved callback that the
			// custom view is gone.
			setFullscreen(false);
			FrameLayout decor = (FrameLayout)mActivity.getWindow().getDecorView();
			decor.removeView(mFullscreenContainer);
			mFullscreenContainer = null;
			mCustomView = null;
			mCustomViewCallback.onCustomViewHidden();
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		private void setFullscreen(boolean enabled) {
			Window win = mActivity.getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			// Sets or clears only the fullscreen flag and keeps the other window flags. On
			// entering fullscreen, the video view takes focus and a long toast suggests turning
			// the phone sideways for a larger picture.
			int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
			if (enabled) {
				winParams.flags |= bits;
				if (mCustomView != null) {
					mCustomView.requestFocus();
					Toast.makeText(context, "휴대폰을 가로로 회전하시면\n큰 화면으로 시청할 수 있습니다", Toast.LENGTH_LONG).show();

				}
			} else {
				winParams.flags &= ~bits;
				if (mCustomView != null) {
					mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
			win.setAttributes(winParams);
		}

		private class FullscreenHolder extends FrameLayout {
			public FullscreenHolder(Context paramContext) {
				super(paramContext);
				setBackgroundColor(ContextCompat.getColor(paramContext, android.R.color.black));
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Shows page alerts in a dialog that cannot be cancelled, so the page is released only
			// through the OK button, which calls result.confirm. Returning true tells the WebView
			// the alert is handled here.
			AlertDialog dialog = new AlertDialog.Builder(view.getContext())
					.setMessage(message)
					.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setCancelable(false)
					.create();
			dialog.show();
			return true;
		}
	}

}
