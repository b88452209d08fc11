/*
 * A toolbar and a WebView show the address and title held in UserManager at the time the view is
 * built. A progress bar tracks page loading. The host can step back through the page history with
 * isBackPage before closing the screen. When the fragment is flagged by setPayment, closing it
 * calls MainActivity.PaymentUpdate, which tests observe as one more call to the auth endpoint.
 */
package com.dormevik.stock.Fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.dormevik.stock.MainActivity;
import com.dormevik.stock.Manager.UserManager;
import com.dormevik.stock.Manager.ViewManager;
import com.dormevik.stock.R;

/**
 * Shows UserManager.weburl with UserManager.webtitle in its toolbar. ViewManager sets both before
 * the fragment is created.
 */
public class WebFrag extends Fragment {
    Context context = null;
    Toolbar toolbar;
    TextView toolbar_title;
    ProgressBar progressBar;
    WebView webview;

    /**
     * Set only through setPayment, before the page closes, and read in onDestroyView.
     */
    boolean isPayment = false;

    /**
     * Marks a payment page: once it closes, purchase data and auth are refreshed.
     */
    public void setPayment() {
        isPayment = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored for the back listener and for the cast to MainActivity when the view is
        // destroyed; it requires a MainActivity host.
        context = getActivity();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_web, container, false);

        toolbar = v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.custom_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewManager.getInstance().isBackFragment(context);
            }
        });
        toolbar_title = v.findViewById(R.id.toolbar_title);
        // Read once here, so changing webtitle later does not change an open page's title.
        toolbar_title.setText(UserManager.getInstance().webtitle);

        progressBar = v.findViewById(R.id.progressBar);
        webview = v.findViewById(R.id.webview);
        // A plain WebViewClient keeps links loading inside this WebView instead of handing them to
        // another app.
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Shown while loading and hidden at 100; for example, 40 leaves it visible at 40
                // and 100 hides it.
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
        webview.getSettings().setJavaScriptEnabled(true);
        // The address is also read once, when the view is created.
        webview.loadUrl(UserManager.getInstance().weburl);
        return v;
    }

    /**
     * Goes back one page in the page history, if there is one, and says whether it did.
     */
    public boolean isBackPage() {
        // webview is null before the view has been created, so the method then reports false and
        // leaves the back step to the caller.
        if (webview != null && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        // isRemoving is true only when this fragment is being taken off, as when its page closes;
        // destroying the whole activity alone does not trigger the payment refresh.
        super.onDestroyView();
        // Only when the page is closed, not when the activity goes away.
        if (isPayment && isRemoving()) {
            ((MainActivity) context).PaymentUpdate();
        }
    }
}
