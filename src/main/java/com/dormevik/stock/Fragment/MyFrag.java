/*
 * Builds the account menu: a list header with the user's grade tag, nickname and phone, followed
 * by fixed menu rows and a version row. Taps open history, guide, notice or terms web views, or
 * confirm and clear the image cache. The cache size is measured by getMediaSize into
 * UserManager.mediaSize when the view is built, and again after ClearTask has cleared Glide's disk
 * cache in the background. Each onResume also runs autoBoardView, which opens a board link left
 * pending in UserManager's open_* fields.
 */
package com.dormevik.stock.Fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.facebook.appevents.AppEventsLogger;
import com.dormevik.stock.Adapters.MyAdapter;
import com.dormevik.stock.Items.My_Item;
import com.dormevik.stock.MainActivity;
import com.dormevik.stock.Manager.UserManager;
import com.dormevik.stock.Manager.ViewManager;
import com.dormevik.stock.Module.hUtil;
import com.dormevik.stock.R;
import com.dormevik.stock.view.NavigationBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class MyFrag extends Fragment implements AdapterView.OnItemClickListener{

    LayoutInflater mInflater;

    ListView listView;
    MyAdapter myAdapter;

    Context context = null;
    Toolbar toolbar;
    TextView toolbar_title;

    ArrayList<My_Item> my_items;



    @Override
    public void onResume() {
        super.onResume();
        autoBoardView();
    }
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // The hosting activity is kept here and used for every view, dialog and Glide call below,
        // including the casts to MainActivity.
        context = getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_my, container,false);

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.custom_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewManager.getInstance().isBackFragment(context);
            }
        });

        toolbar_title = view.findViewById(R.id.toolbar_title);



        my_items = new ArrayList<>();
        myAdapter = new MyAdapter(context, my_items);

        listView = view.findViewById(R.id.listView);
        listView.setAdapter(myAdapter);


        //ListViewHeader
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater != null) {
            View viewHeader = mInflater.inflate(R.layout.item_myheader, container, false);
            ImageView imgRoomGrade = viewHeader.findViewById(R.id.myback);

            // roomidx 1 selects the membership tag; any other value shows the normal tag.
            if(UserManager.getInstance().roomidx==1){
                //멤버십
                imgRoomGrade.setImageResource(R.drawable.tag_membership);
            }else{
                //일반
                imgRoomGrade.setImageResource(R.drawable.tag_normal);
            }

            TextView mynick = viewHeader.findViewById(R.id.mynick);
            mynick.setText(UserManager.getInstance().userNick);


            TextView myPhone = viewHeader.findViewById(R.id.myPhone);
            // Locale.KOREA is passed explicitly so the format does not depend on the device
            // locale.
            myPhone.setText(String.format(Locale.KOREA,"(%s)", UserManager.getInstance().userPhone));

            listView.addHeaderView(viewHeader);
        }

        listView.setOnItemClickListener(this);

        // Rows appear in the order added. The first int is not the list position: the membership
        // cancel row carries 2 but is the eighth row.
        my_items.add(new My_Item(0, 1, "구매내역","",""));
        my_items.add(new My_Item(1, 5, "Membership 구매내역", "", ""));
        my_items.add(new My_Item(3, 1, "설정", "", ""));
        my_items.add(new My_Item(4, 2, "알림 서비스", "거부시 중요 알림을 받지 못할 수 있습니다.",""));
        my_items.add(new My_Item(5, 3, "미디어 파일 모두 삭제", "임시 저장된 미디어 파일을 모두 삭제합니다.", "0KB"));
        my_items.add(new My_Item(6, 1, "고객센터", "", ""));
        my_items.add(new My_Item(7, 5, "공지사항", "", ""));
        my_items.add(new My_Item(2, 5, "Membership 해지신청", "", ""));
        my_items.add(new My_Item(8, 1, "기타", "", ""));
        my_items.add(new My_Item(9, 5, "서비스 이용약관", "", ""));
        my_items.add(new My_Item(10, 5, "개인정보 취급방침", "", ""));
        my_items.add(new My_Item(11, 5, "마케팅 활용 동의", "", ""));



        // If the package lookup throws, the row keeps "Unknown".
        String versionName = "Unknown";
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // 버전을 가져올 수 없는 경우 예외 처리
        }
        my_items.add(new My_Item(12, 4, "버전정보", "현재버전: " + versionName,"0KB"));





        // Measured on the main thread while the view is built, and stored on UserManager rather
        // than in a row.
        UserManager.getInstance().mediaSize = getMediaSize();


        myAdapter.notifyDataSetChanged();
        myAdapter.notifyDataSetInvalidated();

        // The Facebook event is logged each time the view is built.
        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent("EVENT_NAME_MY_MENU");

        return view;
    }




    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With the header at position 0, position n is my_items[n-1], so position 5 is the fifth
        // row added, the media delete row. Positions without a branch, such as 1 or 3, do nothing.
        hLog("onItemClick:"+position);

        if(position == 2){ //구매내역
            ViewManager.getInstance().HistoryViewShow(context);
        }else if(position == 8){ //가이드
            ViewManager.getInstance().GuideViewShow(context);
        }else if(position == 5){ //미디어파일 삭제
            // Clearing runs only on the delete button; cancel and dismiss do nothing.
            hUtil.MessageBox(context,
                    "미디어파일 삭제",
                    "임시 저장된 미디어 파일을 모두 삭제합니다.",
                    "삭제",
                    "취소",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clearCache();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    });
        }else if(position == 7){ //공지사항
            ViewManager.getInstance().NoticeViewShow(context);
        }else if(position == 10){ //서비스이용약관
            ViewManager.getInstance().WebViewShow(context, getString(R.string.url_api) + getString(R.string.url_terms), getString(R.string.url_terms_title));
        }else if(position == 11){ //개인정보취급방침
            ViewManager.getInstance().WebViewShow(context, getString(R.string.url_api) + getString(R.string.url_privacy), getString(R.string.url_privacy_title));
        }else if(position == 12){ //마케팅활용동의
            ViewManager.getInstance().WebViewShow(context, getString(R.string.url_api) + getString(R.string.url_adterms), getString(R.string.url_adterms_title));
        }

    }


    /**
     * Re-measures the cache after ClearTask and redraws the list so it can show the new size.
     */
    public void clearRefresh(){
        UserManager.getInstance().mediaSize = getMediaSize();
        myAdapter.notifyDataSetChanged();
    }

    /**
     * Glide requires clearMemory on the main thread and clearDiskCache off it, so memory is
     * cleared here and disk clearing goes to ClearTask.
     */
    public void clearCache(){
        Glide.get(context).clearMemory();
        new ClearTask(this, context).execute();
    }

    /**
     * Holds the fragment and context weakly so a pending task does not keep them alive.
     * onPostExecute runs on the main thread and skips the refresh if the fragment is gone.
     */
    private static class ClearTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<MyFrag> myFragWeakReference;
        private WeakReference<Context> contextRef;

        ClearTask(MyFrag myFragReference, Context contextReference) {
            this.myFragWeakReference = new WeakReference<>(myFragReference);
            this.contextRef = new WeakReference<>(contextReference);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Glide.get(contextRef.get()).clearDiskCache();
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            MyFrag myFragment = myFragWeakReference.get();
            if (myFragment != null) {
                myFragment.clearRefresh();
            }

        }
    }

    /**
     * Turns the size of Glide's photo cache directory into a label: 3,145,728 bytes gives "3.0
     * MB", 2,048 gives "2 KB" and 500 gives "500 bytes". Returns "Err" when Glide reports no cache
     * directory.
     */
    public String getMediaSize(){
        File photoCacheDir = Glide.getPhotoCacheDir(context);
        if (photoCacheDir != null) {
            double dirSize = hUtil.getFolderSize(photoCacheDir);
            if (dirSize > 1024 * 1024) {
                return String.format(Locale.KOREA,"%.1f MB", dirSize / (1024 * 1024));
            } else if (dirSize < 1024 * 1024 && dirSize > 1024) {
                return String.format(Locale.KOREA,"%.0f KB", dirSize / 1024);
            } else {
                return  String.format(Locale.KOREA,"%.0f bytes", dirSize);
            }
        } else {
            return "Err";
        }
    }

    /**
     * Runs on every onResume, so a pending link is checked each time the fragment comes back to
     * the foreground.
     */
    public void autoBoardView() {
        hLog("autoBoardView"+UserManager.getInstance().open_group_id);
        hLog("autoBoardView"+UserManager.getInstance().open_board_idx);
        hLog("autoBoardView"+UserManager.getInstance().open_category);

        // Acts only when board idx, category and group id are all non-empty. Group "1" and "-1"
        // only switch to the VIP and free menu pages and leave these fields as they are here.
        if(UserManager.getInstance().open_board_idx.length() > 0){
            if(UserManager.getInstance().open_category.length() > 0) {
                if(UserManager.getInstance().open_group_id.length() > 0) {
                    if(UserManager.getInstance().open_group_id.equals("1")){
                        //링크페이지 열기
                        ((MainActivity)context).moveMenuPage(NavigationBar.vVip);
                    }else if(UserManager.getInstance().open_group_id.equals("-1")){
                        //링크페이지 열기
                        ((MainActivity)context).moveMenuPage(NavigationBar.vFree);
                    }else{
                        //화면전환 딜레이후 새화면 띄우기
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                String url = context.getString(R.string.url_api) + context.getString(R.string.url_boardview) + "/?key=" + UserManager.getInstance().deviceKey + "&idx=" + UserManager.getInstance().open_board_idx;
                                ViewManager.getInstance().WebViewShow(context,
                                        url,
                                        UserManager.getInstance().open_board_title);

                                UserManager.getInstance().open_board_idx = "";
                                UserManager.getInstance().open_category = "";
                                UserManager.getInstance().open_group_id = "";
                            }
                        }, 500);
                    }
                }
            }
        }


    }
    public void hLog(String str) {
        Log.d("MyFrag", str);
    }

}
