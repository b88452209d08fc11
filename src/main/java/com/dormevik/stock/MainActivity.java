/*
 * Runs the app's entry screen, which takes a user from launch to the main content through a chain
 * of overlay popups: storage permission, an update check, terms agreement, phone verification by
 * SMS code, nickname entry, then server authentication, after which a fragment is loaded and a
 * guide or daily survey may appear. Each hApi call runs on a worker thread and hands its string
 * reply to a small static Handler, whose matching method on the activity parses the JSON and opens
 * the next popup. Each step reads what earlier steps stored in the UserManager singleton, so the
 * steps must run in this order. Subscription data from the BillingProcessor is copied into
 * UserManager.purchase so the authentication request carries it, and deep-link extras from
 * launching intents are stored in UserManager for other screens.
 */
package com.dormevik.stock;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dormevik.stock.Fragment.FreeFrag;
import com.dormevik.stock.Fragment.PaymentFrag;
import com.dormevik.stock.Manager.UserManager;
import com.dormevik.stock.Manager.ViewManager;
import com.dormevik.stock.Module.hApi;
import com.dormevik.stock.Module.hFile;
import com.dormevik.stock.Module.hUtil;
import com.dormevik.stock.view.NavigationBar;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationBar.NavigationBarListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener , BillingProcessor.IBillingHandler {
    /**
     * Built in onCreate with only the Credentials API added; setPhone passes it to the
     * phone-number hint picker, and the connection callbacks further down take no action.
     */
    private GoogleApiClient mGoogleApiClient = null;

    Context context;
    NavigationBar navigationBar;

    /**
     * Time in milliseconds of the last back press that showed the exit toast; 0 means none yet, so
     * the first press always falls far outside the 2000 ms window in appExit.
     */
    private long backPressedTime = 0;

    /*
    * guide
    * */
    LinearLayout guideLayout;
    ImageView guideImage;
    ImageView guidePreBtn;
    ImageView guideNextBtn;

    /**
     * Current guide page, 1 to 3; the guide buttons only move this value, and refreshGuide treats
     * anything above 3 as the end of the guide.
     */
    int guideStep = 1;

    /**
     * Created while the activity is constructed on the main thread, so this no-argument Handler
     * uses the main looper and ForceInappRun always drives the navigation bar on the UI thread.
     */
    final Handler forceInAppHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ForceInappRun();
        }
    };

    /**
     * Waits 500 ms on a Handler bound to the calling thread's looper, so the caller needs one,
     * then sends an empty message to forceInAppHandler, which switches the navigation bar to its
     * payment tab.
     */
    public void ForceInapp() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Message message = forceInAppHandler.obtainMessage();
                forceInAppHandler.sendMessage(message);
            }
        }, 500);

    }

    /**
     * Acts as if the user had tapped the payment tab of the navigation bar.
     */
    public void ForceInappRun() {
        navigationBar.onClickRun(NavigationBar.vPay);
    }

    /*
     * device
     * */
    LinearLayout devicePopup;
    /**
     * Button on the storage-permission popup; tapping it starts the runtime permission request
     * through initialize.
     */
    LinearLayout deivceSubmit;

    /*
     *인증 , 푸시
     * */
    private static final int ACTION_REQUEST_SMS = 230;
    /**
     * Request codes that let onActivityResult tell the phone-number hint result apart from the
     * gallery image result; both are looked at only after the billing processor declines the
     * result.
     */
    private static final int ACTION_REQUEST_PROFILE = 121;
    /**
     * Start cover over the content, hidden by StartServer once authentication succeeds and the
     * first fragment is placed.
     */
    FrameLayout startBack;

    /*
     * update
     * */
    Handler updateHandler;

    /**
     * Every result handler is created here on the main thread and holds the activity weakly, so a
     * worker thread's hApi callback can post its reply string and have it parsed on the UI thread.
     */
    private final SmsAuthHandler smsauth_Handler = new SmsAuthHandler(this);
    private final SmsRegHandler smsReg_Handler = new SmsRegHandler(this);
    /**
     * Countdown for the SMS code, run once a second on codeHandler while phoneTimeLimit is
     * positive; it shows minutes and seconds at 60 or more and seconds only below that. Starting
     * from 180, the first tick shows 2 minutes 59 seconds (179 / 60 = 2, 179 % 60 = 59). The tick
     * that reaches 0 still shows 0 seconds and reschedules itself; the next tick takes the else
     * branch, which returns the popup to number entry the same way phoneReSubmit does.
     */
    private Runnable codeTimeCheck = new Runnable() {
        @Override
        public void run() {
            if (phoneTimeLimit > 0) {
                phoneTimeLimit--;
                if (phoneTimeLimit < 60) {
                    phoneTimeLabel.setText(String.format(Locale.KOREA, "남은시간: %d초", phoneTimeLimit));
                } else {
                    phoneTimeLabel.setText(String.format(Locale.KOREA, "남은시간: %d분 %d초", phoneTimeLimit / 60, phoneTimeLimit % 60));
                }
                codeHandler.postDelayed(codeTimeCheck, 1000);
            } else {
                edit_phone.setEnabled(true);
                edit_phone.setTextColor(Color.parseColor("#444444"));

                edit_phone_clear.setVisibility(View.VISIBLE);
                phone_frame1.setVisibility(View.VISIBLE);
                phone_frame2.setVisibility(View.GONE);
                phonePopupTitile.setText(R.string.phone_text);
                // Drops every pending post of this runnable, including an extra one queued by a
                // second successful SMS request, so the countdown stops entirely.
                codeHandler.removeCallbacks(codeTimeCheck);

                edit_code.setText("");
            }
        }
    };
    /**
     * Created in onCreate on the main thread; only codeTimeCheck is ever posted to it.
     */
    Handler codeHandler;
    /**
     * Posted by StartApp one second after start; it moves updateChecker onto a new thread so the
     * hApi call does not run on the main thread.
     */
    private Runnable updateCheck = new Runnable() {
        @Override
        public void run() {
            Thread t = new Thread() {
                public void run() {
                    updateChecker();
                }
            };
            t.start();
        }
    };

    /**
     * updateMsgHandler receives update-check replies naming ForceUpdate or NewUpdate;
     * updateResultHandler receives every other reply and continues the signup chain.
     */
    private final UpdateMsgHandler updateMsgHandler = new UpdateMsgHandler(this);
    private final UpdateHandler updateResultHandler = new UpdateHandler(this);
    private final LoadingHandler loadingHandler = new LoadingHandler(this);
    private final NickHandler nickHandler = new NickHandler(this);
    private final QnaHandler qnaHandler = new QnaHandler(this);
    private final AuthHandler authHandler = new AuthHandler(this);

    /*
     * agree
     * */
    LinearLayout agreePopup;
    LinearLayout agreeAllBtn;
    LinearLayout agree1Btn;
    LinearLayout agree2Btn;
    LinearLayout agree3Btn;
    /**
     * Agreement states stored as +1 for checked and -1 for unchecked: index 0 is the all-agree
     * box, which refreshAgree recomputes, and indexes 1 to 3 are the three terms, of which 1 and 2
     * are required to submit and 3 is optional.
     */
    int[] AgreeList;
    ImageView agreeCheckAll;
    ImageView agreeCheck1;
    ImageView agreeCheck2;
    ImageView agreeCheck3;
    LinearLayout check1arrow;
    LinearLayout check2arrow;
    LinearLayout check3arrow;
    LinearLayout AgreeSubmit;
    /*
    * phone
    * */
    LinearLayout phonePopup;
    TextView phonePopupTitile;
    /**
     * phone_frame1 holds number entry and phone_frame2 holds code entry with its countdown; the
     * handlers keep exactly one of them visible.
     */
    LinearLayout phone_frame1;
    LinearLayout phone_frame2;

    LinearLayout edit_phone_line;
    EditText edit_phone;
    ImageView edit_phone_clear;
    TextView phoneSubmit;
    TextView phoneReSubmit;

    LinearLayout edit_code_line;
    EditText edit_code;
    ImageView edit_code_clear;
    TextView codeSubmit;
    TextView phoneTimeLabel;

    /**
     * Seconds left to enter the SMS code; set to 180 by a successful SMS request and lowered by
     * one on each codeTimeCheck tick.
     */
    int phoneTimeLimit;

    /*
    * profile
    * */
    LinearLayout profilePopup;
    FrameLayout frame_profile_image;
    ImageView profile_back;
    LinearLayout edit_nick_line;
    EditText edit_nick;
    ImageView edit_nick_clear;
    TextView nickSubmit;
    /**
     * Shows the nickname length as n/10, updated by the nickname text watcher on every change.
     */
    TextView edit_nick_size;
    /*
    * qna
    * */

    LinearLayout qnaPopupBack;
    LinearLayout qnaPopup;

    LinearLayout qnaOne1;
    ImageView qnaOne1check;
    LinearLayout qnaOne2;
    ImageView qnaOne2check;
    LinearLayout qnaOne3;
    ImageView qnaOne3check;
    LinearLayout qnaOne4;
    ImageView qnaOne4check;
    /**
     * Check images for survey question one in option order, so list index i belongs to answer
     * value i + 1 in refreshCheck.
     */
    ArrayList<ImageView> arrOne;

    LinearLayout qnatwo1;
    ImageView qnatwo1check;
    LinearLayout qnatwo2;
    ImageView qnatwo2check;
    LinearLayout qnatwo3;
    ImageView qnatwo3check;
    LinearLayout qnatwo4;
    ImageView qnatwo4check;
    ArrayList<ImageView> arrTwo;

    LinearLayout qnathere1;
    ImageView qnathere1check;
    LinearLayout qnathere2;
    ImageView qnathere2check;
    LinearLayout qnathere3;
    ImageView qnathere3check;
    ArrayList<ImageView> arrThere;

    TextView qnaOk;
    TextView qnaNext;

    /**
     * Chosen answer per survey question, 1-based; 0 means unanswered, which blocks the survey
     * submit button.
     */
    int Qna1 = 0;
    int Qna2 = 0;
    int Qna3 = 0;

    /*
    * BillingProcessor
    * */
    private static final String LICENSE_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    /**
     * Product id used both to start the subscription purchase and to look up its transaction in
     * billingUpdate.
     */
    private static final String SUBSCRIPTION_ID = "insidemembership";
    private static final String Merchant_ID = "YOUR_MERCHANT_ID";
    /**
     * Created in onCreate with this activity as its billing listener and released in onDestroy;
     * onResume, billingUpdate and requestSubscribe call it directly and so rely on onCreate having
     * run first.
     */
    BillingProcessor bp;

    /**
     * Redraws all three survey radio groups from Qna1 to Qna3: in each group only the image at
     * index answer - 1 is turned on. For example Qna1 = 3 lights index 2 of arrOne; an unanswered
     * 0 gives -1, which matches no index, so that whole group shows off.
     */
    public void refreshCheck() {
        for (int i = 0; i < 4; i++) {
            if (i == Qna1 - 1) {
                arrOne.get(i).setImageResource(R.drawable.radiobtn_on);
            } else {
                arrOne.get(i).setImageResource(R.drawable.radiobtn_off);
            }
        }
        for (int i = 0; i < 4; i++) {
            if (i == Qna2 - 1) {
                arrTwo.get(i).setImageResource(R.drawable.radiobtn_on);
            } else {
                arrTwo.get(i).setImageResource(R.drawable.radiobtn_off);

            }
        }
        for (int i = 0; i < 3; i++) {
            if (i == Qna3 - 1) {
                arrThere.get(i).setImageResource(R.drawable.radiobtn_on);
            } else {
                arrThere.get(i).setImageResource(R.drawable.radiobtn_off);

            }
        }
    }

    /**
     * Finds the survey views and wires each option row to store its 1-based answer and redraw;
     * arrOne, arrTwo and arrThere are filled here, before any tap can reach refreshCheck.
     */
    public void initQna() {

        qnaPopupBack = findViewById(R.id.qnaPopupBack);
        qnaPopup = findViewById(R.id.qnaPopup);
        qnaOne1 = findViewById(R.id.qnaOne1);
        qnaOne1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Qna1 = 1;
                refreshCheck();
            }
        });
        qnaOne2 = findViewById(R.id.qnaOne2);
        qnaOne2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Qna1 = 2;
                refreshCheck();
            }
        });
        qnaOne3 = findViewById(R.id.qnaOne3);
        qnaOne3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Qna1 = 3;
                refreshCheck();
            }
        });
        qnaOne4 = findViewById(R.id.qnaOne4);
        qnaOne4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Qna1 = 4;
                refreshCheck();
            }
        });
        qnaOne1check = findViewById(R.id.qnaOne1check);
        qnaOne2check = findViewById(R.id.qnaOne2check);
        qnaOne3check = findViewById(R.id.qnaOne3check);
        qnaOne4check = findViewById(R.id.qnaOne4check);

        arrOne = new ArrayList<ImageView>();
        arrOne.add(qnaOne1check);
        arrOne.add(qnaOne2check);
        arrOne.add(qnaOne3check);
        arrOne.add(qnaOne4check);

        qnatwo1 = findViewById(R.id.qnatwo1);
        qnatwo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Qna2 = 1;
                refreshCheck();
            }
        });
        qnatwo2 = findViewById(R.id.qnatwo2);
        qnatwo2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Qna2 = 2;
                refreshCheck();
            }
        });
        qnatwo3 = findViewById(R.id.qnatwo3);
        qnatwo3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Qna2 = 3;
                refreshCheck();
            }
        });
        qnatwo4 = findViewById(R.id.qnatwo4);
        qnatwo4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Qna2 = 4;
                refreshCheck();
            }
        });
        qnatwo1check = findViewById(R.id.qnatwo1check);
        qnatwo2check = findViewById(R.id.qnatwo2check);
        qnatwo3check = findViewById(R.id.qnatwo3check);
        qnatwo4check = findViewById(R.id.qnatwo4check);

        arrTwo = new ArrayList<ImageView>();
        arrTwo.add(qnatwo1check);
        arrTwo.add(qnatwo2check);
        arrTwo.add(qnatwo3check);
        arrTwo.add(qnatwo4check);

        qnathere1 = findViewById(R.id.qnathere1);
        qnathere1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Qna3 = 1;
                refreshCheck();
            }
        });
        qnathere2 = findViewById(R.id.qnathere2);
        qnathere2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Qna3 = 2;
                refreshCheck();
            }
        });
        qnathere3 = findViewById(R.id.qnathere3);
        qnathere3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Qna3 = 3;
                refreshCheck();
            }
        });
        qnathere1check = findViewById(R.id.qnathere1check);
        qnathere2check = findViewById(R.id.qnathere2check);
        qnathere3check = findViewById(R.id.qnathere3check);

        arrThere = new ArrayList<ImageView>();
        arrThere.add(qnathere1check);
        arrThere.add(qnathere2check);
        arrThere.add(qnathere3check);

        qnaNext = findViewById(R.id.qnaNext);
        qnaNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping closes the survey and calls saveQnaDate, the same step a submitted
                // survey takes, so the daily comparison against qnaDate decides when it may open
                // again.
                qnaPopupBack.setVisibility(View.GONE);
                qnaPopup.setVisibility(View.GONE);

                UserManager.getInstance().saveQnaDate(context);
            }
        });

        qnaOk = findViewById(R.id.qnaOk);
        qnaOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Questions are checked in order and only the first unanswered one is reported to
                // the user.
                if (Qna1 == 0) {
                    hUtil.MessageBox(context, "투자금을 선택해 주세요.");
                } else if (Qna2 == 0) {
                    hUtil.MessageBox(context, "투자경력을 선택해 주세요.");
                } else if (Qna3 == 0) {
                    hUtil.MessageBox(context, "투자성향을 선택해 주세요.");
                } else {
                    // The registration call runs on a new thread; its reply goes through
                    // qnaHandler, whose method thanks the user and closes the survey without
                    // reading the reply.
                    Thread t = new Thread() {
                        public void run() {
                            hApi engine = new hApi();
                            String deviceKey = UserManager.getInstance().deviceKey;

                            engine.registerQna(context, deviceKey, Qna1, Qna2, Qna3, new hApi.HiroApiHandler() {
                                @Override
                                public void onResult(String result) {
                                    Message msg = qnaHandler.obtainMessage();
                                    msg.obj = result;
                                    qnaHandler.sendMessage(msg);
                                }
                            });
                        }
                    };
                    t.start();
                }
            }
        });
    }


    /**
     * Refreshes stored subscription data on every return to the screen, and once userIdx is
     * positive, as a successful auth_handleMessage sets it, repeats authentication on a worker
     * thread so the server receives the latest purchase data.
     */
    @Override
    protected void onResume() {
        super.onResume();

        billingUpdate();

        if (UserManager.getInstance().userIdx > 0) {
            Thread t = new Thread() {
                public void run() {
                    requestAuth();
                }
            };
            t.start();
        }
    }

    /**
     * Handles a new launch intent while this activity already exists: copies each of the four
     * deep-link extras that is present into UserManager, leaving the fields for absent ones
     * unchanged, and if the fragment tagged tagWebFrag is visible asks ViewManager to go back from
     * it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        hLog("onNewIntent");
        if (intent != null) {
            String open_group_idx = intent.getStringExtra("group_idx");
            if (open_group_idx != null) {
                UserManager.getInstance().open_group_id = open_group_idx;
            }

            String open_category = intent.getStringExtra("category");
            if (open_category != null) {
                UserManager.getInstance().open_category = open_category;
            }

            String open_board_idx = intent.getStringExtra("board_idx");
            if (open_board_idx != null) {
                UserManager.getInstance().open_board_idx = open_board_idx;
            }

            String open_board_title = intent.getStringExtra("board_title");
            if (open_board_title != null) {
                UserManager.getInstance().open_board_title = open_board_title;
            }

            Fragment tagFrag = ViewManager.getInstance().getVisibleFragment(context, "tagWebFrag");
            if (tagFrag != null) {
                ViewManager.getInstance().isBackFragment(context);
            }
        }
    }

    /**
     * Sets up the screen once: loads stored user data, records launch extras, creates the billing
     * processor and Google API client, requests the push token, binds every popup, then either
     * starts the app or shows the permission popup. The init methods run before StartApp because
     * every later handler touches the views they find.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        navigationBar = new NavigationBar(this, this);

        // Keeps the display on for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        UserManager.getInstance().loadUserData(context);
        ViewManager.getInstance();

        // Extras absent from the launch intent leave the matching UserManager fields unchanged.
        Intent intentget = getIntent();
        if (intentget != null) {
            String open_group_idx = intentget.getStringExtra("group_idx");
            if (open_group_idx != null) {
                UserManager.getInstance().open_group_id = open_group_idx;
            }

            String open_category = intentget.getStringExtra("category");
            if (open_category != null) {
                UserManager.getInstance().open_category = open_category;
            }

            String open_board_idx = intentget.getStringExtra("board_idx");
            if (open_board_idx != null) {
                UserManager.getInstance().open_board_idx = open_board_idx;
            }

            String open_board_title = intentget.getStringExtra("board_title");
            if (open_board_title != null) {
                UserManager.getInstance().open_board_title = open_board_title;
            }
        }

        // BillingProcessor를 초기화한다.
        bp = new BillingProcessor(context, LICENSE_KEY, this);

        // The token arrives asynchronously; until it does, userPushkey stays as loaded, and
        // registerDevice skips the server call while it is empty.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        UserManager.getInstance().userPushkey = newToken;
                    }
                });

        // Only the Credentials API is added, for the phone-number hint picker in setPhone.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();

        startBack = findViewById(R.id.startBack);

        shadowBack = findViewById(R.id.shadowBack);
        shadowprogress = findViewById(R.id.shadowprogress);

        // Both handlers are created on the main thread, so runnables posted to them run there.
        updateHandler = new Handler();
        codeHandler = new Handler();

        initDevice();
        initAgree();
        initPhone();
        initProfile();
        initGuide();
        initQna();

        ImageView toolbarleft = findViewById(R.id.toolbarleft);
        toolbarleft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewManager.getInstance().PaymentViewShow(context);
            }
        });

        ImageView toolbarright = findViewById(R.id.toolbarright);
        toolbarright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewManager.getInstance().MyViewShow(context);
            }
        });

        // Runtime permissions exist only from Android M; below that the app starts at once,
        // otherwise the permission popup stays up until both storage permissions are granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            StartApp();
        } else {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                devicePopup.setVisibility(View.GONE);
                StartApp();
            } else {
                devicePopup.setVisibility(View.VISIBLE);
            }
        }
        // Records an app activation and a named event with the Facebook SDK's event logger.
        AppEventsLogger.activateApp(getApplication());
        AppEventsLogger.newLogger(context).logEvent("EVENT_NAME_ACTIVATED_APP");
    }

    /**
     * The billing processor gets first claim on every result so purchase flows can finish; after
     * that only results with RESULT_OK are handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (bp != null && bp.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == ACTION_REQUEST_SMS) {
            Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
            // Turns the hinted number into local form: a +82 country prefix becomes a leading 0
            // and every # or - is removed, so +8210-0000-0000 becomes 01000000000.
            String phoneNumber = credential.getId().replace("+82", "0").replace("#", "").replace("-", "");
            edit_phone.setText(phoneNumber);
        } else if (requestCode == ACTION_REQUEST_PROFILE) {
            Uri uri = data.getData();
            if (uri != null && !uri.toString().isEmpty()) {
                // Keeps only the read grant from the returned flags and persists it, so the picked
                // document stays readable after this result has been handled.
                final int takeFlags = data.getFlags()
                        & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                context.getContentResolver().takePersistableUriPermission(uri, takeFlags);
            }
            // The resolved path and pickImageType 1 are left on ViewManager for the crop view
            // opened next.
            String path = hFile.getSmartFilePath(context, uri);
            ViewManager.getInstance().pickImagePath = path;
            ViewManager.getInstance().pickImageType = 1;
            ViewManager.getInstance().CropViewShow(context);
        }
    }

    /**
     * Reached once permissions are settled: hides the permission popup and, one second later,
     * starts the update check that begins the signup chain.
     */
    public void StartApp() {
        devicePopup.setVisibility(View.GONE);

        updateHandler.postDelayed(updateCheck, 1000);
    }

    /**
     * Called from auth_handleMessage only while no fragment is visible: registers the device in
     * the background, removes the start cover and places FreeFrag in the content frame.
     * commitAllowingStateLoss lets the commit go ahead even after the activity state was saved, at
     * the cost of this change being lost on restore.
     */
    public void StartServer() {
        Thread t = new Thread() {
            public void run() {
                registerDevice();
            }
        };
        t.start();

        startBack.setVisibility(View.GONE);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragmentview, new FreeFrag(), "tagFreeFrag");
        ft.commitAllowingStateLoss();

    }

    /**
     * Sends a device description to the server only when push key, nickname and device key are all
     * non-empty; otherwise it only logs. The description reads MODEL(RELEASE,versionName), with
     * Unknown as the version when the package lookup fails.
     */
    public void registerDevice() {
        if (UserManager.getInstance().userPushkey.length() > 0 && UserManager.getInstance().userNick.length() > 0 && UserManager.getInstance().deviceKey.length() > 0) {
            // The marketing flag sent is 0 when isMaketing contains on, and 1 otherwise.
            String mki = "1";
            if (UserManager.getInstance().isMaketing.contains("on")) {
                mki = "0";
            }
            String versionName;
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                versionName = "Unknown";
            }
            String device = android.os.Build.MODEL + "(" + android.os.Build.VERSION.RELEASE + "," + versionName + ")";
            String key = UserManager.getInstance().userPushkey;
            // The push key is sent blank unless isSetPush is exactly on, which the agreement popup
            // sets only when the optional term is accepted.
            if (!UserManager.getInstance().isSetPush.equals("on")) {
                key = "";
            }

            hApi engine = new hApi();
            engine.registerDevice(context
                    , UserManager.getInstance().deviceKey
                    , device
                    , key
                    , mki
                    , new hApi.HiroApiHandler() {
                        @Override
                        public void onResult(String result) {
                            // On any reply, success or error, isMaketing is set to on and settings
                            // are saved, so later registrations send 0.
                            Log.e("newToken", result);
                            UserManager.getInstance().isMaketing = "on";
                            UserManager.getInstance().saveSetting(context);
                        }
                    });
        } else {
            Log.e("newToken", UserManager.getInstance().userNick);
            Log.e("newToken", "not registerDevice");
        }
    }

    /**
     * Binds the permission popup; its only button starts the permission request.
     */
    public void initDevice() {
        devicePopup = findViewById(R.id.devicePopup);

        deivceSubmit = findViewById(R.id.deivceSubmit);
        deivceSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initialize();
            }
        });
    }

    /**
     * The previous and next buttons only move guideStep by one; refreshGuide decides what to show
     * and ends the guide past step 3.
     */
    public void initGuide() {
        guideLayout = findViewById(R.id.guideLayout);
        guideImage = findViewById(R.id.guideImage);
        guidePreBtn = findViewById(R.id.guidePreBtn);
        guideNextBtn = findViewById(R.id.guideNextBtn);

        guidePreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guideStep--;
                refreshGuide();
            }
        });

        guideNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guideStep++;
                refreshGuide();
            }
        });
    }

    /**
     * Past step 3 it hides the guide, saves it as seen and, when the server reported qna1 as 0 and
     * today's date differs from qnaDate, opens the survey. Steps 1 to 3 swap the guide image, and
     * only step 1 hides the previous button.
     */
    public void refreshGuide() {
        if (guideStep > 3) {
            guideLayout.setVisibility(View.GONE);

            UserManager.getInstance().saveGuide(context);

            if (UserManager.getInstance().qna1 == 0) {
                long timestamp = System.currentTimeMillis();
                Date date = new Date(timestamp);

                // Today's date as yyyy-MM-dd in the device's default time zone; the survey opens
                // only when this string differs from the stored qnaDate.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String strDateKor = sdf.format(date);

                if (!strDateKor.equals(UserManager.getInstance().qnaDate)) {
                    qnaPopupBack.setVisibility(View.VISIBLE);
                    qnaPopup.setVisibility(View.VISIBLE);
                }
            }
        } else if (guideStep == 1) {
            guideImage.setImageResource(R.drawable.guide1);

            guidePreBtn.setVisibility(View.GONE);
            guideNextBtn.setVisibility(View.VISIBLE);
        } else if (guideStep == 2) {
            guideImage.setImageResource(R.drawable.guide2);

            guidePreBtn.setVisibility(View.VISIBLE);
            guideNextBtn.setVisibility(View.VISIBLE);
        } else if (guideStep == 3) {
            guideImage.setImageResource(R.drawable.guide3);

            guidePreBtn.setVisibility(View.VISIBLE);
            guideNextBtn.setVisibility(View.VISIBLE);
        }
    }

    /*
    * 단말기 체크 시작
    * */
    public void initialize() {
        // Runs checkPermission on a new thread; the user's answer comes back through
        // onRequestPermissionsResult.
        Runnable runnable = new InitializationRunnable();
        new Thread(runnable).start();
    }

    class InitializationRunnable implements Runnable {
        public void run() {
            checkPermission();
        }
    }

    /**
     * Requests read and write storage together, with request code 100, when either is not granted;
     * any exception is swallowed, and then StartApp is not reached and the permission popup stays
     * up.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        try {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Ignores requestCode and the result arrays and checks both permissions again directly;
     * StartApp runs only when both are granted, otherwise the popup stays so the user can tap
     * again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        try {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                StartApp();
            }

        } catch (Exception e) {

        }
    }
    /*
    * 단말기 체크 종료
    * */

    /*
    * 약관동의 시작
    * */

    public void initAgree() {

        // All four entries start unchecked.
        AgreeList = new int[]{-1, -1, -1, -1};

        agreePopup = findViewById(R.id.agreePopup);

        agreeAllBtn = findViewById(R.id.agreeAllBtn);
        agree1Btn = findViewById(R.id.agree1Btn);
        agree2Btn = findViewById(R.id.agree2Btn);
        agree3Btn = findViewById(R.id.agree3Btn);

        agreeCheckAll = findViewById(R.id.agreeCheckAll);
        agreeCheck1 = findViewById(R.id.agreeCheck1);
        agreeCheck2 = findViewById(R.id.agreeCheck2);
        agreeCheck3 = findViewById(R.id.agreeCheck3);

        check1arrow = findViewById(R.id.check1arrow);
        check2arrow = findViewById(R.id.check2arrow);
        check3arrow = findViewById(R.id.check3arrow);

        AgreeSubmit = findViewById(R.id.AgreeSubmit);

        agreeAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All-agree turns every box off when it was on and on otherwise, so with only
                // terms 1 and 3 checked (index 0 is -1) one tap checks all four.
                if (AgreeList[0] == -1) {
                    AgreeList[0] = 1;
                    AgreeList[1] = 1;
                    AgreeList[2] = 1;
                    AgreeList[3] = 1;
                } else {
                    AgreeList[0] = -1;
                    AgreeList[1] = -1;
                    AgreeList[2] = -1;
                    AgreeList[3] = -1;
                }

                refreshAgree();
            }
        });

        agree1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Multiplying by -1 flips between checked and unchecked; refreshAgree then
                // recomputes the all-agree state.
                AgreeList[1] = AgreeList[1] * -1;
                refreshAgree();
            }
        });

        agree2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AgreeList[2] = AgreeList[2] * -1;
                refreshAgree();
            }
        });

        agree3Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AgreeList[3] = AgreeList[3] * -1;
                refreshAgree();
            }
        });

        check1arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each arrow opens its terms page in the in-app web view, built from the API base
                // URL plus a page path, with a matching title.
                String url = getString(R.string.url_api) + getString(R.string.url_terms);
                ViewManager.getInstance().WebViewShow(context, url, getString(R.string.url_terms_title));
            }
        });

        check2arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getString(R.string.url_api) + getString(R.string.url_privacy);
                ViewManager.getInstance().WebViewShow(context, url, getString(R.string.url_privacy_title));
            }
        });

        check3arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = getString(R.string.url_api) + getString(R.string.url_adterms);
                ViewManager.getInstance().WebViewShow(context, url, getString(R.string.url_adterms_title));
            }
        });

        // Does nothing until terms 1 and 2 are both checked. With term 3 checked it first clears
        // isSetPush, shows a dated consent notice and, only when that dialog's listener fires,
        // turns push on, records agreement and moves to phone entry; without term 3 it leaves push
        // off and moves on at once.
        AgreeSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //agree ok
                if (AgreeList[1] == 1 && AgreeList[2] == 1) {
                    if (AgreeList[3] == 1) {
                        //광고 제공 동의
                        UserManager.getInstance().isSetPush = "";
                        UserManager.getInstance().saveSetting(context);

                        String message = context.getString(R.string.app_name) + "\n";
                        // The notice text is the app name, hUtil's dated advertising line and a
                        // line confirming consent to receive messages.
                        message += hUtil.stringTodayad();
                        message += "\n수신동의 처리되었습니다.";
                        hUtil.MessageBox(context, message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UserManager.getInstance().isSetPush = "on";
                                UserManager.getInstance().saveSetting(context);

                                UserManager.getInstance().setAgree(context);
                                agreePopup.setVisibility(View.GONE);

                                setPhone();
                            }
                        });
                    } else {
                        UserManager.getInstance().isSetPush = "";
                        UserManager.getInstance().saveSetting(context);

                        UserManager.getInstance().setAgree(context);
                        agreePopup.setVisibility(View.GONE);

                        setPhone();
                    }

                }
            }
        });

        refreshAgree();
    }

    /**
     * Derives all-agree from the three terms, paints the submit button gray (#B8B8B8) while either
     * required term is off and #950D10 otherwise, then sets each check image from its state.
     */
    public void refreshAgree() {
        if (AgreeList[1] == 1 && AgreeList[2] == 1 && AgreeList[3] == 1) {
            AgreeList[0] = 1;
        } else {
            AgreeList[0] = -1;
        }

        if (AgreeList[1] == -1 || AgreeList[2] == -1) {
            AgreeSubmit.setBackgroundColor(Color.parseColor("#B8B8B8"));
        } else {
            AgreeSubmit.setBackgroundColor(Color.parseColor("#950D10"));
        }

        if (AgreeList[0] == -1) {
            agreeCheckAll.setImageResource(R.drawable.check_all_off);
        } else {
            agreeCheckAll.setImageResource(R.drawable.check_all_on);
        }

        if (AgreeList[1] == -1) {
            agreeCheck1.setImageResource(R.drawable.check_off);
        } else {
            agreeCheck1.setImageResource(R.drawable.check_on);

        }

        if (AgreeList[2] == -1) {
            agreeCheck2.setImageResource(R.drawable.check_off);
        } else {
            agreeCheck2.setImageResource(R.drawable.check_on);
        }

        if (AgreeList[3] == -1) {
            agreeCheck3.setImageResource(R.drawable.check_off);
        } else {
            agreeCheck3.setImageResource(R.drawable.check_on);
        }
    }
    /*
    * 약관동의 종료
    * */

    /*
     * 전화번호 시작
     * */

    public void initPhone() {

        // Binds the two-stage phone popup: stage one takes the number, stage two takes the SMS
        // code with its countdown and starts hidden.
        phonePopup = findViewById(R.id.phonePopup);
        phonePopupTitile = findViewById(R.id.phonePopupTitile);
        phone_frame1 = findViewById(R.id.phone_frame1);
        phone_frame2 = findViewById(R.id.phone_frame2);
        edit_phone = findViewById(R.id.edit_phone);
        edit_phone_clear = findViewById(R.id.edit_phone_clear);
        phoneSubmit = findViewById(R.id.phoneSubmit);
        phoneReSubmit = findViewById(R.id.phoneReSubmit);
        edit_code = findViewById(R.id.edit_code);
        edit_code_clear = findViewById(R.id.edit_code_clear);
        codeSubmit = findViewById(R.id.codeSubmit);
        phoneTimeLabel = findViewById(R.id.phoneTimeLabel);

        edit_phone_clear.setVisibility(View.GONE);
        edit_code_clear.setVisibility(View.GONE);

        phone_frame2.setVisibility(View.GONE);

        // Both clear icons start hidden and only empty their field; the text watchers bring them
        // back once the field has text.
        edit_phone_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edit_phone.setText("");
            }
        });

        edit_code_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edit_code.setText("");
            }
        });

        edit_phone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
            }
        });

        edit_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
            }
        });

        // Both text watchers only show the clear icon and switch the submit button between gray
        // and #950D10 by whether the field is empty; submission itself is gated later, in
        // requestSMS and requestCode.
        edit_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String content = charSequence.toString();

                if (content.length() < 1) {
                    edit_phone_clear.setVisibility(View.GONE);
                    phoneSubmit.setBackgroundColor(Color.parseColor("#B8B8B8"));
                } else {
                    edit_phone_clear.setVisibility(View.VISIBLE);
                    phoneSubmit.setBackgroundColor(Color.parseColor("#950D10"));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        edit_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                String content = charSequence.toString();

                if (content.length() < 1) {
                    edit_code_clear.setVisibility(View.GONE);
                    codeSubmit.setBackgroundColor(Color.parseColor("#B8B8B8"));
                } else {
                    edit_code_clear.setVisibility(View.VISIBLE);
                    codeSubmit.setBackgroundColor(Color.parseColor("#950D10"));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Returns to number entry: re-enables the number field, stops the countdown and clears the
        // code, matching what codeTimeCheck does when time runs out.
        phoneReSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edit_phone.setEnabled(true);
                edit_phone.setTextColor(Color.parseColor("#444444"));

                edit_phone_clear.setVisibility(View.VISIBLE);
                phone_frame1.setVisibility(View.VISIBLE);
                phone_frame2.setVisibility(View.GONE);
                phonePopupTitile.setText(R.string.phone_text);
                codeHandler.removeCallbacks(codeTimeCheck);

                edit_code.setText("");
            }
        });

        // Opens a cancel/OK confirmation from a new thread; OK starts another thread that calls
        // requestSMS, while cancel and dismissal take no action.
        phoneSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Thread t = new Thread() {
                    public void run() {
                        hUtil.MessageBox(context, "", getString(R.string.phone_msg),
                                getString(R.string.msg_cancel),
                                getString(R.string.msg_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Thread t = new Thread() {
                                            public void run() {
                                                requestSMS();
                                            }
                                        };
                                        t.start();
                                    }
                                }, new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {

                                    }
                                });

                    }
                };
                t.start();

            }
        });

        // Verification runs off the main thread; requestCode itself ignores an empty code.
        codeSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Thread t = new Thread() {
                    public void run() {
                        requestCode();
                    }
                };
                t.start();
            }
        });
    }

    /**
     * Sends the entered number and code to hApi.smsAuth while the loading overlay is up;
     * showLoading and hideLoading go through loadingHandler, so the overlay views change on the
     * main thread, and the reply goes to smsauth_Handler.
     */
    public void requestCode() {
        String phone = edit_phone.getText().toString();
        String auth = edit_code.getText().toString();
        if (auth.length() > 0) {
            showLoading();
            hApi engine = new hApi();
            engine.smsAuth(context, phone, auth, new hApi.HiroApiHandler() {
                @Override
                public void onResult(String result) {
                    hideLoading();
                    Message msg = smsauth_Handler.obtainMessage();
                    msg.obj = result;
                    smsauth_Handler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * On success the server's result_msg is the new device key, which is stored and saved before
     * the profile popup replaces the phone popup. Known error codes map to string resources, any
     * other code is appended to the generic error text, and a malformed reply is only logged.
     */
    private void smsAuth_handleMessage(Message msg) {
        String result = (String) msg.obj;

        try {
            JSONObject obj = new JSONObject(result);
            if (obj.getString("result").equals("success")) {
                String deviceKey = obj.getString("result_msg");

                UserManager.getInstance().deviceKey = deviceKey;
                UserManager.getInstance().saveUserData(context);

                phonePopup.setVisibility(View.GONE);
                profilePopup.setVisibility(View.VISIBLE);
            } else {
                String errorMsg = obj.getString("result_msg");
                switch (errorMsg) {
                    case "error_time":
                        hUtil.MessageBox(context, getString(R.string.error_time));
                        break;
                    case "error_nodata":
                        hUtil.MessageBox(context, getString(R.string.error_nodata));
                        break;
                    case "error_code":
                        hUtil.MessageBox(context, getString(R.string.error_code));
                        break;
                    case "error_insert":
                        hUtil.MessageBox(context, getString(R.string.error_insert));
                        break;
                    default:
                        hUtil.MessageBox(context, getString(R.string.error_) + errorMsg);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to send a code to the entered number, when one was typed; the reply goes to
     * smsReg_Handler.
     */
    public void requestSMS() {
        String phone = edit_phone.getText().toString();

        if (phone.length() > 0) {
            showLoading();
            hApi engine = new hApi();
            engine.smsReg(context, phone, new hApi.HiroApiHandler() {
                @Override
                public void onResult(String result) {
                    hideLoading();
                    hLog("requestSMS:" + result);
                    Message msg = smsReg_Handler.obtainMessage();
                    msg.obj = result;
                    smsReg_Handler.sendMessage(msg);
                }
            });
        }

    }

    /**
     * Success locks the number field, switches to code entry and starts a 180-second (3-minute)
     * countdown whose first tick comes one second later; known errors map to string resources as
     * in smsAuth_handleMessage.
     */
    private void smsReg_handleMessage(Message msg) {
        String result = (String) msg.obj;

        try {
            JSONObject obj = new JSONObject(result);
            if (obj.getString("result").equals("success")) {
                phoneTimeLimit = 60 * 3;
                codeHandler.postDelayed(codeTimeCheck, 1000);

                edit_phone.setEnabled(false);
                edit_phone.setTextColor(Color.parseColor("#AAAAAA"));

                edit_phone_clear.setVisibility(View.GONE);
                phone_frame1.setVisibility(View.GONE);
                phonePopupTitile.setText(R.string.code_text);
                phone_frame2.setVisibility(View.VISIBLE);

                edit_code.requestFocus();
            } else {
                String errorMsg = obj.getString("result_msg");
                switch (errorMsg) {
                    case "error_60sec":
                        hUtil.MessageBox(context, getString(R.string.error_60sec));
                        break;
                    case "error_phone":
                        hUtil.MessageBox(context, getString(R.string.error_phone));
                        break;
                    case "error_insert":
                        hUtil.MessageBox(context, getString(R.string.error_insert));
                        break;
                    default:
                        hUtil.MessageBox(context, getString(R.string.error_) + errorMsg);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Connection callbacks are required by the client builder but need no action here.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Shows the phone popup and opens the system phone-number hint picker; the chosen number
     * arrives in onActivityResult under ACTION_REQUEST_SMS. Any failure to launch the picker is
     * swallowed, leaving manual entry.
     */
    public void setPhone() {
        phonePopup.setVisibility(View.VISIBLE);

        HintRequest hintRequest = new HintRequest.Builder().setPhoneNumberIdentifierSupported(true).build();
        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(mGoogleApiClient, hintRequest);
        try {
            startIntentSenderForResult(intent.getIntentSender(), ACTION_REQUEST_SMS, null, 0, 0, 0);
        } catch (Exception e) {
        }
    }

    /*
     * 전화번호 종료
     * */


    public void updateChecker() {
        // Runs on the worker thread started by updateCheck: sends the installed version name, or
        // Unknown if the package lookup fails, and routes the reply by substring. Replies
        // containing ForceUpdate or NewUpdate both lead to the same update dialog; anything else
        // continues the signup chain.
        Log.e("newToken", "updateChecker");

        String version;
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "Unknown";
        }

        hApi engine = new hApi();
        engine.updateCheck(context, version, new hApi.HiroApiHandler() {
            @Override
            public void onResult(String result) {
                hLog("onResult" + result);

                if (result.contains("ForceUpdate")) {
                    Message msg = updateMsgHandler.obtainMessage();
                    msg.obj = result;
                    updateMsgHandler.sendMessage(msg);
                } else if (result.contains("NewUpdate")) {
                    Message msg = updateMsgHandler.obtainMessage();
                    msg.obj = result;
                    updateMsgHandler.sendMessage(msg);
                } else {
                    Message msg = updateResultHandler.obtainMessage();
                    msg.obj = result;
                    updateResultHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Shows the update dialog whichever update keyword arrived; the reply is only logged.
     */
    private void updateMsg_handleMessage(Message msg) {
        String result = (String) msg.obj;
        updatemsgbox();
        hLog("handler_updatemsg result:" + result);
    }

    /**
     * Resumes signup at the first unfinished step: agreement when getAgree returns 0, phone entry
     * when there is no device key, nickname when there is no nick, otherwise authentication on a
     * worker thread. The reply text is only logged.
     */
    private void update_handleMessage(Message msg) {
        String result = (String) msg.obj;

        if (UserManager.getInstance().getAgree(context) == 0) {
            agreePopup.setVisibility(View.VISIBLE);
        } else {
            if (UserManager.getInstance().deviceKey.length() == 0) {
                phonePopup.setVisibility(View.VISIBLE);
                setPhone();
            } else {
                if (UserManager.getInstance().userNick.length() == 0) {
                    profilePopup.setVisibility(View.VISIBLE);
                }
                else {
                    Thread t = new Thread() {
                        public void run() {
                            requestAuth();
                        }
                    };
                    t.start();
                }
            }
        }

        hLog("handler result:" + result);
    }

    /**
     * Every way out of this dialog closes the activity: the exit button, cancelling, or the update
     * button, which first opens the app's store page through a market URI.
     */
    public void updatemsgbox() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.update_title);
        builder.setMessage(R.string.update_desc);
        builder.setNegativeButton(R.string.update_exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setPositiveButton(R.string.update_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
                startActivity(i);
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Full-screen shade and spinner shown while an SMS, code or profile request is in flight.
     */
    ProgressBar shadowprogress;
    LinearLayout shadowBack;

    /**
     * Posts a message instead of touching the views, so worker threads can call it; the text show
     * or hide picks the state in loading_handleMessage.
     */
    public void showLoading() {
        Message msg = loadingHandler.obtainMessage();
        msg.obj = "show";
        loadingHandler.sendMessage(msg);
    }

    public void hideLoading() {
        Message msg = loadingHandler.obtainMessage();
        msg.obj = "hide";
        loadingHandler.sendMessage(msg);
    }

    private void loading_handleMessage(Message msg) {
        String result = (String) msg.obj;

        // Any text other than show hides the overlay.
        if (result.equals("show")) {
            shadowBack.setVisibility(View.VISIBLE);
            shadowprogress.setVisibility(View.VISIBLE);
        } else {
            shadowBack.setVisibility(View.GONE);
            shadowprogress.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the nickname popup; tapping the profile image opens the context menu registered for
     * it, whose items are added in onCreateContextMenu.
     */
    public void initProfile() {
        profilePopup = findViewById(R.id.profilePopup);
        frame_profile_image = findViewById(R.id.frame_profile_image);
        profile_back = findViewById(R.id.profile_back);
        edit_nick = findViewById(R.id.edit_nick);
        edit_nick_clear = findViewById(R.id.edit_nick_clear);
        nickSubmit = findViewById(R.id.nickSubmit);
        edit_nick_size = findViewById(R.id.edit_nick_size);

        edit_nick_clear.setVisibility(View.GONE);

        registerForContextMenu(profile_back);

        profile_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openContextMenu(profile_back);
            }
        });

        edit_nick.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
            }
        });

        edit_nick.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String content = charSequence.toString();

                if (content.length() < 1) {
                    edit_nick_clear.setVisibility(View.GONE);
                    nickSubmit.setBackgroundColor(Color.parseColor("#B8B8B8"));
                } else {
                    edit_nick_clear.setVisibility(View.VISIBLE);
                    nickSubmit.setBackgroundColor(Color.parseColor("#950D10"));
                }

                // For example a four-character nickname shows 4/10.
                edit_nick_size.setText(String.format(Locale.KOREA, "%d/10", content.length()));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        edit_nick_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edit_nick.setText("");
            }
        });

        nickSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty nicknames are ignored here, before any thread starts.
                if (edit_nick.getText().length() > 0) {
                    Thread t = new Thread() {
                        public void run() {
                            requestNick();
                        }
                    };
                    t.start();
                }
            }
        });

    }


    /**
     * Sends the device key, nickname, the currently picked bitmap (null after the default-image
     * item) and a fixed 0 to hApi.updateProfile with the loading overlay up; the reply goes to
     * nickHandler.
     */
    public void requestNick() {

        String nick = edit_nick.getText().toString();

        if (nick.length() > 0) {

            showLoading();
            hApi engine = new hApi();
            engine.updateProfile(context, UserManager.getInstance().deviceKey, nick, ViewManager.getInstance().pickBitmap, 0, new hApi.HiroApiHandler() {
                @Override
                public void onResult(String result) {
                    hideLoading();
                    hLog("requestNick:" + result);
                    Message msg = nickHandler.obtainMessage();
                    msg.obj = result;
                    nickHandler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * Hides the soft keyboard only when some view has focus; an AssertionError from the input
     * method manager is caught and logged.
     */
    public void hideKeyboard() {
        InputMethodManager immhide = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = this.getCurrentFocus();
        if (focusedView != null) {
            try {
                immhide.hideSoftInputFromWindow(
                        focusedView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (AssertionError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Success saves the nickname from the text field, not from the reply, closes the popup and
     * starts authentication. Here error_auth only shows a message, unlike in auth_handleMessage,
     * where it restarts phone verification.
     */
    private void nick_handleMessage(Message msg) {
        String result = (String) msg.obj;

        try {
            JSONObject obj = new JSONObject(result);
            if (obj.getString("result").equals("success")) {
                UserManager.getInstance().userNick = edit_nick.getText().toString();
                UserManager.getInstance().saveUserData(context);

                hideKeyboard();
                profilePopup.setVisibility(View.GONE);

                Thread t = new Thread() {
                    public void run() {
                        requestAuth();
                    }
                };
                t.start();
            } else {
                String errorMsg = obj.getString("result_msg");
                switch (errorMsg) {
                    case "error_notuse":
                        hUtil.MessageBox(context, getString(R.string.error_notuse));
                        break;
                    case "error_update":
                        hUtil.MessageBox(context, getString(R.string.error_update));
                        break;
                    case "error_auth":
                        hUtil.MessageBox(context, getString(R.string.error_auth));
                        break;
                    default:
                        hUtil.MessageBox(context, getString(R.string.error_) + errorMsg);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Once the user acknowledges the message, clears device key and nickname, saves them and
     * reopens phone verification, so the chain restarts from the SMS step while the stored
     * agreement is kept.
     */
    public void requestReAuth() {
        hUtil.MessageBox(context, getString(R.string.error_auth), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserManager.getInstance().deviceKey = "";
                UserManager.getInstance().userNick = "";
                UserManager.getInstance().saveUserData(context);

                setPhone();
            }
        });
    }

    /**
     * Does nothing without a device key; otherwise sends the device key and the purchase data last
     * stored by billingUpdate, and posts the reply to authHandler.
     */
    public void requestAuth() {
        if (UserManager.getInstance().deviceKey.length() > 0) {
            hApi engine = new hApi();
            engine.auth(context, UserManager.getInstance().deviceKey, UserManager.getInstance().purchase, new hApi.HiroApiHandler() {
                @Override
                public void onResult(String result) {
                    Message msg = authHandler.obtainMessage();
                    msg.obj = result;
                    authHandler.sendMessage(msg);
                }
            });
        }
    }

    /**
     * Ignores the reply content: any answer from registerQna thanks the user, closes the survey
     * and calls saveQnaDate, as the skip button does.
     */
    private void qna_handleMessage(Message msg) {
        hUtil.MessageBox(context, "설문에 참여해 주셔서 감사합니다.");

        qnaPopupBack.setVisibility(View.GONE);
        qnaPopup.setVisibility(View.GONE);

        UserManager.getInstance().saveQnaDate(context);
    }

    /**
     * On success copies the user object into UserManager. While no fragment is visible it also
     * starts the main content and then shows the guide when isGuide is empty, or else runs the
     * daily survey check; later successes only refresh user data and any open payment fragment. On
     * failure, error_auth clears credentials through requestReAuth and other codes show messages.
     */
    private void auth_handleMessage(Message msg) {
        String result = (String) msg.obj;
        hLog(result);

        try {
            JSONObject obj = new JSONObject(result);
            if (obj.getString("result").equals("success")) {
                String userInfo = obj.getString("user");
                JSONObject userobj = new JSONObject(userInfo);

                UserManager.getInstance().userIdx = userobj.getInt("idx");
                UserManager.getInstance().roomidx = userobj.getInt("room_idx");
                UserManager.getInstance().userNick = userobj.getString("nick");
                UserManager.getInstance().userImage = userobj.getString("image");
                UserManager.getInstance().startDate = userobj.getString("startdate");
                UserManager.getInstance().endDate = userobj.getString("enddate");
                UserManager.getInstance().userPhone = userobj.getString("phone");
                UserManager.getInstance().paymentUrl = userobj.getString("payment_url");
                // A qna1 of 0 is what lets the end of the guide and the daily check offer the
                // survey.
                UserManager.getInstance().qna1 = userobj.getInt("qna1");

                if (ViewManager.getInstance().getVisibleFragment(context) == null) {
                    StartServer();

                    if (UserManager.getInstance().isGuide.length() == 0) {
                        guideLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (UserManager.getInstance().qna1 == 0) {
                            //설문지를 보지 않은 상태 -> 매일 한번씩 확인!

                            long timestamp = System.currentTimeMillis();
                            Date date = new Date(timestamp);

                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            String strDateKor = sdf.format(date);

                            if (!strDateKor.equals(UserManager.getInstance().qnaDate)) {
                                qnaPopupBack.setVisibility(View.VISIBLE);
                                qnaPopup.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                // Lets an open payment fragment, the nav tab's or the one movePayPage opens, redraw
                // its buttons with the purchase and date data just stored.
                for (String tag : new String[]{"tagPayFrag", "tagPaymentFrag"}) {
                    // Each fragment found under either tag is cast to PaymentFrag, so only
                    // PaymentFrag instances may use these tags.
                    Fragment Frag = ViewManager.getInstance().getFragment(context, tag);
                    if (Frag != null) {
                        PaymentFrag f = (PaymentFrag) Frag;
                        f.refreshBtn();
                    }
                }
            } else {
                String errorMsg = obj.getString("result_msg");
                switch (errorMsg) {
                    case "error_notuse":
                        hUtil.MessageBox(context, getString(R.string.error_notuse));
                        break;
                    case "error_update":
                        hUtil.MessageBox(context, getString(R.string.error_update));
                        break;
                    case "error_auth":
                        requestReAuth();
                        break;
                    default:
                        hUtil.MessageBox(context, getString(R.string.error_) + errorMsg);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared shape of every result handler below: a static class holding the activity weakly, so a
     * queued reply does not keep a finished activity alive, and a reply that arrives after the
     * activity is collected is dropped.
     */
    private static class AuthHandler extends Handler {
        private final WeakReference<MainActivity> activity;

        private AuthHandler(MainActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = this.activity.get();
            if (activity != null) {
                activity.auth_handleMessage(msg);
            }
        }
    }


    /**
     * Receives the survey registration reply and forwards it to qna_handleMessage.
     */
    private static class QnaHandler extends Handler {
        private final WeakReference<MainActivity> activity;

        private QnaHandler(MainActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = this.activity.get();
            if (activity != null) {
                activity.qna_handleMessage(msg);
            }
        }
    }


    /**
     * Receives the profile update reply from requestNick and forwards it to nick_handleMessage.
     */
    private static class NickHandler extends Handler {
        private final WeakReference<MainActivity> activity;

        private NickHandler(MainActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = this.activity.get();
            if (activity != null) {
                activity.nick_handleMessage(msg);
            }
        }
    }

    /**
     * Receives show and hide requests from showLoading and hideLoading and forwards them to
     * loading_handleMessage.
     */
    private static class LoadingHandler extends Handler {
        private final WeakReference<MainActivity> activity;

        private LoadingHandler(MainActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = this.activity.get();
            if (activity != null) {
                activity.loading_handleMessage(msg);
            }
        }
    }

    /**
     * Receives update-check replies without an update keyword and forwards them to
     * update_handleMessage.
     */
    private static class UpdateHandler extends Handler {
        private final WeakReference<MainActivity> activity;

        private UpdateHandler(MainActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = this.activity.get();
            if (activity != null) {
                activity.update_handleMessage(msg);
            }
        }
    }

    /**
     * Receives update-check replies naming ForceUpdate or NewUpdate and forwards them to
     * updateMsg_handleMessage.
     */
    private static class UpdateMsgHandler extends Handler {
        private final WeakReference<MainActivity> activity;

        private UpdateMsgHandler(MainActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = this.activity.get();
            if (activity != null) {
                activity.updateMsg_handleMessage(msg);
            }
        }
    }

    /**
     * Receives the SMS request reply from requestSMS and forwards it to smsReg_handleMessage.
     */
    private static class SmsRegHandler extends Handler {
        private final WeakReference<MainActivity> activity;

        private SmsRegHandler(MainActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = this.activity.get();
            if (activity != null) {
                activity.smsReg_handleMessage(msg);
            }
        }
    }

    /**
     * Receives the code verification reply from requestCode and forwards it to
     * smsAuth_handleMessage.
     */
    private static class SmsAuthHandler extends Handler {
        private final WeakReference<MainActivity> activity;

        private SmsAuthHandler(MainActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = this.activity.get();
            if (activity != null) {
                activity.smsAuth_handleMessage(msg);
            }
        }
    }

    /**
     * Adds items only for the profile image: id 1 picks a photo from the album and id 2 resets to
     * the default image; onContextItemSelected acts on these ids.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.profile_back) {

            menu.setHeaderTitle("프로필사진");
            menu.add(Menu.NONE, 1, Menu.NONE, "앨범에서 사진 선택");
            menu.add(Menu.NONE, 2, Menu.NONE, "기본 이미지로 변경");
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Item 1 opens the document picker; item 2 drops the picked bitmap, so requestNick sends null,
     * and redraws the default image.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getItemId() == 1) {
            pickFromGalleryProfile();
        } else if (item.getItemId() == 2) {
            ViewManager.getInstance().pickBitmap = null;
            updateProfileimage();
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Uses ACTION_OPEN_DOCUMENT for a single image with read and persistable grant flags, so
     * onActivityResult can call takePersistableUriPermission on the returned URI.
     */
    public void pickFromGalleryProfile() {
        Intent intentGallery = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        intentGallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intentGallery.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intentGallery.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentGallery.setType("image/*");
        startActivityForResult(intentGallery, ACTION_REQUEST_PROFILE);
    }

    /**
     * Posts to the UI thread, so any thread may call it. A picked bitmap is encoded to PNG bytes,
     * where the 85 quality hint has no effect because PNG is lossless, and Glide draws them as a
     * circle crop; with no bitmap the default drawable is shown.
     */
    public void updateProfileimage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ViewManager.getInstance().pickBitmap != null) {
                    Bitmap bitmap = ViewManager.getInstance().pickBitmap;

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 85, stream);
                    byte[] byteArray = stream.toByteArray();
                    Glide.with(context).load(byteArray).apply(RequestOptions.circleCropTransform()).into(profile_back);
                } else {
                    profile_back.setImageResource(R.drawable.profile_default);
                }
            }
        });
    }

    /**
     * Navigation bar taps are only logged here.
     */
    @Override
    public void onClick_NavigationBar(int page) {
        hLog("onClick_NavigationBar" + page);
    }

    /**
     * ViewManager gets the first chance to handle back; only when it reports nothing to go back
     * from does the two-press exit apply.
     */
    @Override
    public void onBackPressed() {
        boolean view = ViewManager.getInstance().isBackFragment(context, true);

        if (!view) {
            appExit();
        }
    }

    /**
     * A second press within 2000 ms of the press that showed the toast finishes the activity;
     * otherwise this press is remembered and the toast shown. Presses at t and t + 1500 exit,
     * while t and t + 2500 only show the toast again; a negative interval after a clock change
     * also counts as a first press.
     */
    public void appExit() {
        long tempTime = System.currentTimeMillis();
        long intervalTime = tempTime - backPressedTime;

        if (0 <= intervalTime && 2000 >= intervalTime) {
            finish();
        } else {
            backPressedTime = tempTime;

            Toast toast = Toast.makeText(getApplicationContext(), R.string.app_exit_toast, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Debug-level log under the MainActivity tag.
     */
    public void hLog(String message) {
        Log.d("MainActivity", message);
    }

    /**
     * Releases the billing processor before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (bp != null) {
            bp.release();
        }

        super.onDestroy();
    }

    /**
     * Lets other screens switch tabs as if the navigation bar had been tapped.
     */
    public void moveMenuPage(int page) {
        navigationBar.onClickRun(page);
    }

    /**
     * Refreshes purchase data and starts a background re-authentication, then opens the payment
     * view at once; when the reply arrives, auth_handleMessage redraws the payment fragment's
     * buttons with the new data.
     */
    public void movePayPage() {
        billingUpdate();
        Thread t = new Thread() {
            public void run() {
                requestAuth();
            }
        };
        t.start();
        ViewManager.getInstance().PaymentViewShow(context);
    }

    /**
     * For an already open payment fragment: reloads its page and buttons at once, and the
     * re-authentication started here redraws the buttons again when its reply arrives.
     */
    public void PaymentUpdate() {
        billingUpdate();
        Thread t = new Thread() {
            public void run() {
                requestAuth();
            }
        };
        t.start();
        Fragment frag = ViewManager.getInstance().getFragment(context, "tagPaymentFrag");
        if (frag != null) {
            PaymentFrag f = (PaymentFrag) frag;
            f.LoadPaymentPage();
            f.refreshBtn();
        }
    }

    /**
     * Starts the subscription purchase only when the Google Play billing service is available, and
     * otherwise shows a message; the purchase result passes through onActivityResult to the
     * billing processor.
     */
    public void requestSubscribe() {

        if (!BillingProcessor.isIabServiceAvailable(context)) {
            hUtil.MessageBox(context, getString(R.string.not_google_service));
        }
        else {
            bp.subscribe((Activity) context, SUBSCRIPTION_ID);
        }
    }

    /**
     * Reloads owned purchases from Google Play; when that succeeds and a subscription transaction
     * exists, its raw response data becomes UserManager.purchase for the next requestAuth. With no
     * subscription found, the previous value is left as it was.
     */
    public void billingUpdate() {
        // 등록된 구매 이력 중에 유효한 정보가 있는지 확인
        if (bp.loadOwnedPurchasesFromGoogle()) {
            TransactionDetails transactionDetails = bp.getSubscriptionTransactionDetails(SUBSCRIPTION_ID);

            if (transactionDetails != null) {
                String purchaseInfo = transactionDetails.purchaseInfo.responseData;
                UserManager.getInstance().purchase = purchaseInfo;
            }
        }

    }

    /**
     * Refreshes purchase data once the billing processor reports it is ready.
     */
    @Override
    public void onBillingInitialized() {
        billingUpdate();
    }

    /**
     * A completed purchase is only logged as an event; its data reaches UserManager on the next
     * billingUpdate.
     */
    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        AppEventsLogger.newLogger(context).logEvent("EVENT_NAME_INAPP_PURCHASED");
    }

    /**
     * Restored purchase history needs no action here, because billingUpdate reads owned purchases
     * directly.
     */
    @Override
    public void onPurchaseHistoryRestored() {
    }

    /**
     * Billing errors are ignored, so a failed purchase leaves the stored purchase data unchanged.
     */
    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
    }
}
