/*
 * Wires four menu entries from the hosting activity's layout to one click handler and keeps their
 * containers, icons and labels in three lists that share an index. A click is matched to its
 * index, that entry is highlighted, the rest are greyed, and the listener is told before the
 * matching fragment is swapped into the fragmentview container. The constructor runs init at once,
 * so the context must be an AppCompatActivity whose content view already holds every navimenu
 * view. Otherwise the cast or the later calls on the looked-up views fail.
 */
package com.dormevik.stock.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dormevik.stock.Fragment.FreeFrag;
import com.dormevik.stock.Fragment.MyFrag;
import com.dormevik.stock.Fragment.PaymentFrag;
import com.dormevik.stock.Fragment.VipFrag;
import com.dormevik.stock.R;

import java.util.ArrayList;

public class NavigationBar implements View.OnClickListener, View.OnTouchListener {
    Context context;

    int fragViewID = 0;


    /**
     * The three lists line up: index i in each belongs to the same menu entry, and that index is
     * the position onClickRun and changeFragment receive.
     */
    ArrayList<LinearLayout> MainArray;
    ArrayList<ImageView> MainImageArray;
    ArrayList<TextView> MainTextArray;

    LinearLayout navimenuFrame;
    LinearLayout navimenu1;
    LinearLayout navimenu2;
    LinearLayout navimenu3;
    LinearLayout navimenu4;

    ImageView navimenu1_icon;
    ImageView navimenu2_icon;
    ImageView navimenu3_icon;
    ImageView navimenu4_icon;

    TextView navimenu1_text;
    TextView navimenu2_text;
    TextView navimenu3_text;
    TextView navimenu4_text;
    /**
     * These positions equal list indices because init adds navimenu1 to navimenu4 in order, so
     * navimenu1 opens FreeFrag, navimenu2 VipFrag, navimenu3 PaymentFrag and navimenu4 MyFrag.
     * Reordering the adds changes which entry opens which fragment.
     */
    public static final int vFree = 0;
    public static final int vVip = 1;
    public static final int vPay = 2;
    public static final int vMy = 3;


    NavigationBarListener navigationBarListener;

    public NavigationBar(Context context, NavigationBarListener navigationBarListener) {
        this.context = context;
        this.navigationBarListener = navigationBarListener;
        init();
    }


    /**
     * Each entry container gets this object as both its click and its touch listener. Icons and
     * labels are only looked up and stored, so their list order must match the containers' order.
     */
    public void init() {
        MainArray = new ArrayList<>();
        MainImageArray = new ArrayList<>();
        MainTextArray = new ArrayList<>();

        navimenuFrame = ((AppCompatActivity) context).findViewById(R.id.navimenuFrame);
        navimenu1 = ((AppCompatActivity) context).findViewById(R.id.navimenu1);
        navimenu1.setOnClickListener(this);
        navimenu1.setOnTouchListener(this);
        navimenu2 = ((AppCompatActivity) context).findViewById(R.id.navimenu2);
        navimenu2.setOnClickListener(this);
        navimenu2.setOnTouchListener(this);
        navimenu3 = ((AppCompatActivity) context).findViewById(R.id.navimenu3);
        navimenu3.setOnClickListener(this);
        navimenu3.setOnTouchListener(this);
        navimenu4 = ((AppCompatActivity) context).findViewById(R.id.navimenu4);
        navimenu4.setOnClickListener(this);
        navimenu4.setOnTouchListener(this);

        MainArray.add(navimenu1);
        MainArray.add(navimenu2);
        MainArray.add(navimenu3);
        MainArray.add(navimenu4);

        navimenu1_icon = ((AppCompatActivity) context).findViewById(R.id.navimenu1_icon);
        navimenu2_icon = ((AppCompatActivity) context).findViewById(R.id.navimenu2_icon);
        navimenu3_icon = ((AppCompatActivity) context).findViewById(R.id.navimenu3_icon);
        navimenu4_icon = ((AppCompatActivity) context).findViewById(R.id.navimenu4_icon);


        MainImageArray.add(navimenu1_icon);
        MainImageArray.add(navimenu2_icon);
        MainImageArray.add(navimenu3_icon);
        MainImageArray.add(navimenu4_icon);

        navimenu1_text = ((AppCompatActivity) context).findViewById(R.id.navimenu1_text);
        navimenu2_text = ((AppCompatActivity) context).findViewById(R.id.navimenu2_text);
        navimenu3_text = ((AppCompatActivity) context).findViewById(R.id.navimenu3_text);
        navimenu4_text = ((AppCompatActivity) context).findViewById(R.id.navimenu4_text);

        MainTextArray.add(navimenu1_text);
        MainTextArray.add(navimenu2_text);
        MainTextArray.add(navimenu3_text);
        MainTextArray.add(navimenu4_text);

    }

    public void setFragmentViewID(int fragViewID) {
        this.fragViewID = fragViewID;
    }

    /**
     * Each case replaces the container only when no fragment with that tag is found, so tapping
     * the entry already on screen leaves it in place. A position outside 0 to 3 matches no case,
     * and the begun transaction is never committed. commitAllowingStateLoss lets the swap go
     * through even after the activity has saved its state, though such a change may be lost on
     * restore.
     */
    public void changeFragment(int position) {
        FragmentTransaction ft = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();

        switch (position){
            case vPay:
                if (((AppCompatActivity) context).getSupportFragmentManager().findFragmentByTag("tagPayFrag") == null) {
                    ft.replace(R.id.fragmentview, new PaymentFrag(), "tagPayFrag");
                    ft.commitAllowingStateLoss();
                }
                break;
            case vFree:
                if (((AppCompatActivity) context).getSupportFragmentManager().findFragmentByTag("tagFreeFrag") == null) {
                    ft.replace(R.id.fragmentview, new FreeFrag(), "tagFreeFrag");
                    ft.commitAllowingStateLoss();
                }
                break;
            case vVip:
                if (((AppCompatActivity) context).getSupportFragmentManager().findFragmentByTag("tagVipFrag") == null) {
                    ft.replace(R.id.fragmentview, new VipFrag(), "tagVipFrag");
                    ft.commitAllowingStateLoss();
                }
                break;
            case vMy:
                if (((AppCompatActivity) context).getSupportFragmentManager().findFragmentByTag("tagMyFrag") == null) {
                    ft.replace(R.id.fragmentview, new MyFrag(), "tagMyFrag");
                    ft.commitAllowingStateLoss();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The loop does not stop at the first match, so if two entries shared an id, onClickRun
        // would run once for each.
        for (int i = 0; i < MainArray.size(); i++) {
            if (v.getId() == MainArray.get(i).getId()) {
                onClickRun(i);
            }
        }
    }

    /**
     * For position 2, entry 2 gets the red tint and 14dip text, while entries 0, 1 and 3 get grey
     * and 11.33dip. The fragment change sits inside the listener null check, so without a listener
     * only the colours and sizes change.
     */
    public void onClickRun(int position) {
        for (int i = 0; i < MainArray.size(); i++) {
            if (position == i) {
                MainImageArray.get(i).setColorFilter(Color.parseColor("#c02026"));
                MainTextArray.get(i).setTextColor(Color.parseColor("#c02026"));
                MainTextArray.get(i).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.00f);
                if (navigationBarListener != null){
                    navigationBarListener.onClick_NavigationBar(i);
                    changeFragment(i);
                }
            } else {
                MainImageArray.get(i).setColorFilter(Color.parseColor("#b2b2b2"));
                MainTextArray.get(i).setTextColor(Color.parseColor("#b2b2b2"));
                MainTextArray.get(i).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11.33f);
            }
        }
    }


    /**
     * Returning false leaves the touch unconsumed, so the view still produces the click that
     * reaches onClick.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        return false;
    }

    /**
     * Receives the selected index, 0 to 3, just before changeFragment runs for it.
     */
    public interface NavigationBarListener {
        public void onClick_NavigationBar(int index);
    }
}
