/*
 * A process-wide singleton that opens and closes the app's full-screen fragments in the activity's
 * main_activity container, and also holds picked-image state for other code. Each show method
 * returns early if its fragment is already visible. Otherwise, if a specific parent page is
 * visible, it hides that parent, adds the new fragment and records a back-stack entry. If no such
 * parent is visible, it places the fragment without a parent and slides page_main out to the left.
 * isBackFragment undoes these steps: it pops the back stack first, then removes whichever tagged
 * fragment is visible. Every Context passed in must be an AppCompatActivity, or the cast throws.
 */
package com.dormevik.stock.Manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dormevik.stock.Fragment.CropFrag;
import com.dormevik.stock.Fragment.GuideFrag;
import com.dormevik.stock.Fragment.HistoryFrag;
import com.dormevik.stock.Fragment.MyFrag;
import com.dormevik.stock.Fragment.NoticeFrag;
import com.dormevik.stock.Fragment.PaymentFrag;
import com.dormevik.stock.Fragment.WebFrag;
import com.dormevik.stock.R;

public class ViewManager {

    /**
     * Created lazily by getInstance and then shared by every caller for the rest of the process.
     */
    private static ViewManager instance;
    /**
     * Public mutable fields read and written by other classes; getInstance initialises the path
     * and type only when it first creates the instance.
     */
    public String pickImagePath;
    public int pickImageType;
    /**
     * Starts as null, because getInstance never assigns it.
     */
    public Bitmap pickBitmap;

    /**
     * Synchronized, so two threads calling at once cannot each create an instance and overwrite
     * the other.
     */
    public static synchronized ViewManager getInstance() {
        if(instance == null) {
            instance = new ViewManager();

            instance.pickImagePath = "";
            instance.pickImageType = 0;
        }
        return instance;
    }

    /**
     * Opens the payment page. Over a visible web page it is stacked so that back returns to that
     * web page; otherwise it replaces the container's contents.
     */
    public void PaymentViewShow(Context context)
    {
        AppCompatActivity act = ((AppCompatActivity) context);
        final FragmentTransaction transaction = act.getSupportFragmentManager().beginTransaction();
        // The four animations are used in this order: enter, exit, pop enter and pop exit. Pop
        // enter and pop exit only play when a back-stack entry from this transaction is popped.
        transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        // The early return leaves the transaction begun above uncommitted, so nothing changes.
        if(getVisibleFragment(context, "tagPaymentFrag") != null){
            return;
        }
        PaymentFrag paymentFrag = new PaymentFrag();
        Fragment webFrag = getVisibleFragment(context, "tagWebFrag");
        if(webFrag != null){
            // The entry is named after the web fragment's tag. Popping it reverses both the hide
            // and the add, which removes the payment page and shows the web page again.
            transaction.addToBackStack(webFrag.getTag());
            transaction.hide(webFrag);
            // Uses add rather than replace, so the hidden web fragment stays alive underneath,
            // ready to reappear.
            transaction.add(R.id.main_activity, paymentFrag, "tagPaymentFrag");
            transaction.commitAllowingStateLoss();
        }else {
            transaction.replace(R.id.main_activity, paymentFrag, "tagPaymentFrag");
            transaction.commitAllowingStateLoss();
            // Runs the commit immediately, so the replacement is in place before page_main starts
            // its slide-out animation.
            act.getSupportFragmentManager().executePendingTransactions();
            Animation replacedPageAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_slide_out_left);
            // Slides page_main out to the left, the reverse of the slide-in-right played by
            // isBackFragment when the page is closed.
            act.findViewById(R.id.page_main).startAnimation(replacedPageAnimation);
        }
    }

    /**
     * Always replaces the container without a back-stack entry. Closing it therefore relies on the
     * explicit removal branch in isBackFragment.
     */
    public void MyViewShow(Context context)
    {
        AppCompatActivity act = ((AppCompatActivity) context);
        final FragmentTransaction transaction = act.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        if(getVisibleFragment(context, "tagMyFrag") != null){
            return;
        }

        MyFrag myFrag = new MyFrag();
        transaction.replace(R.id.main_activity, myFrag, "tagMyFrag");
        transaction.commitAllowingStateLoss();
        act.getSupportFragmentManager().executePendingTransactions();

        Animation replacedPageAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_slide_out_left);
        act.findViewById(R.id.page_main).startAnimation(replacedPageAnimation);
    }

    public void NoticeViewShow(Context context) {
        AppCompatActivity act = ((AppCompatActivity) context);
        final FragmentTransaction transaction = act.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        if (getVisibleFragment(context, "tagNoticeFrag") != null) {
            return;
        }
        // The my page is the only parent checked here. When it is visible, notice is stacked on
        // top of it so that back shows the my page again.
        Fragment myFrag = getVisibleFragment(context, "tagMyFrag");
        NoticeFrag noticeFrag = new NoticeFrag();
        if(myFrag != null){
            transaction.addToBackStack(myFrag.getTag());
            transaction.hide(myFrag);
            transaction.add(R.id.main_activity, noticeFrag, "tagNoticeFrag");
            transaction.commitAllowingStateLoss();
        }else {
            transaction.replace(R.id.main_activity, noticeFrag, "tagNoticeFrag");
            transaction.commitAllowingStateLoss();
            act.getSupportFragmentManager().executePendingTransactions();

            Animation replacedPageAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_slide_out_left);
            act.findViewById(R.id.page_main).startAnimation(replacedPageAnimation);
        }
    }

    /**
     * Follows the same pattern as NoticeViewShow, with the my page as the stacking parent.
     */
    public void HistoryViewShow(Context context) {
        AppCompatActivity act = ((AppCompatActivity) context);
        final FragmentTransaction transaction = act.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        if (getVisibleFragment(context, "tagHistoryFrag") != null) {
            return;
        }
        Fragment myFrag = getVisibleFragment(context, "tagMyFrag");
        HistoryFrag historyFrag = new HistoryFrag();
        if(myFrag != null){
            transaction.addToBackStack(myFrag.getTag());
            transaction.hide(myFrag);
            transaction.add(R.id.main_activity, historyFrag, "tagHistoryFrag");
            transaction.commitAllowingStateLoss();
        }else {
            transaction.replace(R.id.main_activity, historyFrag, "tagHistoryFrag");
            transaction.commitAllowingStateLoss();
            act.getSupportFragmentManager().executePendingTransactions();

            Animation replacedPageAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_slide_out_left);
            act.findViewById(R.id.page_main).startAnimation(replacedPageAnimation);
        }
    }

    /**
     * Follows the same pattern as NoticeViewShow, with the my page as the stacking parent.
     */
    public void GuideViewShow(Context context) {
        AppCompatActivity act = ((AppCompatActivity) context);
        final FragmentTransaction transaction = act.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        if (getVisibleFragment(context, "tagGuideFrag") != null) {
            return;
        }
        Fragment myFrag = getVisibleFragment(context, "tagMyFrag");
        GuideFrag guideFrag = new GuideFrag();
        if(myFrag != null){
            transaction.addToBackStack(myFrag.getTag());
            transaction.hide(myFrag);
            transaction.add(R.id.main_activity, guideFrag, "tagGuideFrag");
            transaction.commitAllowingStateLoss();
        }else {
            transaction.replace(R.id.main_activity, guideFrag, "tagGuideFrag");
            transaction.commitAllowingStateLoss();
            act.getSupportFragmentManager().executePendingTransactions();
            Animation replacedPageAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_slide_out_left);
            act.findViewById(R.id.page_main).startAnimation(replacedPageAnimation);
        }
    }

    /**
     * Follows the same pattern, with the stacking parent being any visible fragment whose tag
     * contains tagProfileFrag.
     */
    public void CropViewShow(Context context) {
        AppCompatActivity act = ((AppCompatActivity) context);
        final FragmentTransaction transaction = act.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        if (getVisibleFragment(context, "tagCropFrag") != null) {
            return;
        }
        Fragment profileFrag = getVisibleFragment(context, "tagProfileFrag");
        CropFrag cropFrag = new CropFrag();
        if(profileFrag != null){
            transaction.addToBackStack(profileFrag.getTag());
            transaction.hide(profileFrag);
            transaction.add(R.id.main_activity, cropFrag, "tagCropFrag");
            transaction.commitAllowingStateLoss();
        }else {
            transaction.replace(R.id.main_activity, cropFrag, "tagCropFrag");
            transaction.commitAllowingStateLoss();
            act.getSupportFragmentManager().executePendingTransactions();

            Animation replacedPageAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_slide_out_left);
            act.findViewById(R.id.page_main).startAnimation(replacedPageAnimation);
        }
    }

    public void WebViewShow(Context context, String weburl, String webtitle)
    {
        if (!weburl.contains("//")) {
            weburl = "https://" + weburl;
        }
        WebViewShowRun(context, weburl, webtitle, false);
    }

    /**
     * Same as WebViewShow, except the fragment is marked as a payment page before it is shown.
     */
    public void WebViewPaymentShow(Context context, String weburl, String webtitle)
    {
        if (!weburl.contains("//")) {
            weburl = "https://" + weburl;
        }
        WebViewShowRun(context, weburl, webtitle, true);
    }

    /**
     * WebFrag does not take the url and title as arguments. They go through fields on the
     * UserManager singleton, which are overwritten only when this method gets past its visibility
     * check.
     */
    private void WebViewShowRun(Context context, String weburl, String webtitle, boolean isPayment)
    {
        final AppCompatActivity act = ((AppCompatActivity) context);
        final FragmentTransaction transaction = act.getSupportFragmentManager().beginTransaction();

        // If a web page is already visible, the call is dropped and UserManager keeps the earlier
        // url and title.
        if (getVisibleFragment(context, "tagWebFrag") != null) {
            return;
        }

        UserManager.getInstance().weburl = weburl;
        UserManager.getInstance().webtitle = webtitle;
        WebFrag webFrag = new WebFrag();
        // Called before the transaction commits, so the flag is set before the fragment is
        // attached.
        if(isPayment) webFrag.setPayment();
        transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);

        Fragment noticeFrag = getVisibleFragment(context, "tagNoticeFrag");
        Fragment myFrag = getVisibleFragment(context, "tagMyFrag");

        // When both notice and my are visible, notice is chosen as the parent, because it is
        // checked first.
        if(noticeFrag != null){
            transaction.addToBackStack(noticeFrag.getTag());
            transaction.hide(noticeFrag);
            transaction.add(R.id.main_activity, webFrag, "tagWebFrag");
            transaction.commitAllowingStateLoss();
        }else if(myFrag != null) {
            transaction.addToBackStack(myFrag.getTag());
            transaction.hide(myFrag);

            transaction.add(R.id.main_activity, webFrag, "tagWebFrag");
            transaction.commitAllowingStateLoss();
        }else {
            // Uses add rather than replace, so whatever is already in the container stays under
            // the web page. Over a stacked page (history, guide) it goes on the back stack too, so
            // back closes it first.
            if (act.getSupportFragmentManager().getBackStackEntryCount() > 0) transaction.addToBackStack("tagWebFrag");
            transaction.add(R.id.main_activity, webFrag, "tagWebFrag");
            transaction.commitAllowingStateLoss();
            // Runs the commit immediately, so the web fragment is attached before the page_main
            // animation starts.
            act.getSupportFragmentManager().executePendingTransactions();

            Animation replacedPageAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_slide_out_left);
            act.findViewById(R.id.page_main).startAnimation(replacedPageAnimation);
        }
    }

    /**
     * Discards the result and passes false, so the web page's own back-page check is skipped.
     */
    public void isBackFragment(Context context)
    {
        isBackFragment(context, false);
    }

    /**
     * Back handling in priority order: web back page, back stack, then web, payment, my, notice,
     * history, guide and crop fragments. Returns false when nothing was closed, so the caller can
     * fall back to its own back action. A null backInWebPage throws on unboxing.
     */
    public boolean isBackFragment(Context context, Boolean backInWebPage)
    {
        // This transaction is committed only in the branches that remove a fragment; on the other
        // paths it is abandoned.
        final AppCompatActivity act = ((AppCompatActivity) context);
        final FragmentTransaction transaction = act.getSupportFragmentManager().beginTransaction();
        Fragment webFrag = getVisibleFragment(context, "tagWebFrag");

        // When the caller asks for it and the web fragment's isBackPage returns true, the press is
        // consumed and no fragment is touched.
        if (backInWebPage && webFrag != null && ((WebFrag) webFrag).isBackPage()) {
            return true;
        }

        // Any stacked page is closed by popping rather than by removal. For example, notice over
        // my pops back to a visible my page with notice removed. popBackStack is asynchronous, so
        // the change happens after this method returns.
        if (act.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            act.getSupportFragmentManager().popBackStack();
            return true;
        }else if (webFrag != null) {

            // The two-argument form sets only enter and exit animations; the leaving fragment
            // slides out to the right.
            transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
            transaction.remove(webFrag);
            transaction.commitAllowingStateLoss();

            // Slides page_main back in from the right, mirroring the slide-out-left played when
            // the page was opened.
            Animation startPageAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_slide_in_right);
            act.findViewById(R.id.page_main).startAnimation(startPageAnimation);
            return true;
        }

        // The remaining branches handle pages opened with replace, which have no back-stack entry.
        // They are checked in this fixed order, and the first visible one is removed.
        Fragment paymentFrag = getVisibleFragment(context, "tagPaymentFrag");
        if (paymentFrag != null) {
            transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
            transaction.remove(paymentFrag);
            transaction.commitAllowingStateLoss();

            Animation replacedPageAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_slide_in_right);
            act.findViewById(R.id.page_main).startAnimation(replacedPageAnimation);
            return true;
        }

        // Removing the my page directly is safe at this point, because any notice, history or
        // guide page stacked on it would already have been popped above.
        Fragment myFrag = getVisibleFragment(context, "tagMyFrag");
        if (myFrag != null) {
            transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
            transaction.remove(myFrag);
            transaction.commitAllowingStateLoss();

            Animation replacedPageAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_slide_in_right);
            act.findViewById(R.id.page_main).startAnimation(replacedPageAnimation);
            return true;
        }

        Fragment noticeFrag = getVisibleFragment(context, "tagNoticeFrag");
        if (noticeFrag != null) {
            transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
            transaction.remove(noticeFrag);
            transaction.commitAllowingStateLoss();

            Animation replacedPageAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_slide_in_right);
            act.findViewById(R.id.page_main).startAnimation(replacedPageAnimation);
            return true;
        }

        Fragment historyFrag = getVisibleFragment(context, "tagHistoryFrag");
        if (historyFrag != null) {
            transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
            transaction.remove(historyFrag);
            transaction.commitAllowingStateLoss();

            Animation replacedPageAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_slide_in_right);
            act.findViewById(R.id.page_main).startAnimation(replacedPageAnimation);
            return true;
        }

        Fragment guideFrag = getVisibleFragment(context, "tagGuideFrag");
        if (guideFrag != null) {
            transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
            transaction.remove(guideFrag);
            transaction.commitAllowingStateLoss();

            Animation replacedPageAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_slide_in_right);
            act.findViewById(R.id.page_main).startAnimation(replacedPageAnimation);
            return true;
        }

        // The last candidate; if no crop page is visible either, the method falls through to
        // false.
        Fragment cropFrag = getVisibleFragment(context, "tagCropFrag");
        if (cropFrag != null) {
            transaction.setCustomAnimations(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
            transaction.remove(cropFrag);
            transaction.commitAllowingStateLoss();

            Animation replacedPageAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_slide_in_right);
            act.findViewById(R.id.page_main).startAnimation(replacedPageAnimation);
            return true;
        }
        // Nothing was closed, so the caller decides what back should do.
        return false;
    }

    /**
     * Ignores visibility, so it also finds hidden parents. It returns the first fragment, in
     * FragmentManager list order, whose tag contains the given text as a substring.
     */
    public Fragment getFragment(Context context, String tag)
    {
        AppCompatActivity activity = (AppCompatActivity) context;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.getTag() != null) {
                // A substring match: "tagMyFrag" would also match any longer tag that contains it.
                if (fragment.getTag().contains(tag)) return fragment;
            }
        }
        return null;
    }

    /**
     * Like getFragment, but skips hidden and detached fragments. Every show and back method uses
     * it to decide which branch to take.
     */
    public Fragment getVisibleFragment(Context context, String tag)
    {
        AppCompatActivity activity = (AppCompatActivity) context;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.getTag() != null && fragment.isVisible()) {
                // The first match in list order wins, so if two visible fragments contain the tag,
                // the one listed earlier is returned.
                if (fragment.getTag().contains(tag)) return fragment;
            }
        }
        return null;
    }

    /**
     * Returns the first visible fragment that has any tag; untagged fragments are skipped, and
     * null means none are visible.
     */
    public Fragment getVisibleFragment(Context context)
    {
        AppCompatActivity activity = (AppCompatActivity) context;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.getTag() != null && fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

}
