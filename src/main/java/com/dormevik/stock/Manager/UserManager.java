/*
 * Keeps the current user's session state in one shared instance and copies parts of it to and from
 * the private SharedPreferences file "inside". getInstance creates the instance on its first call,
 * setting -1 for userIdx and roomidx and empty strings for most text fields, and leaving mediaSize
 * null. Only getInstance is synchronized; callers read and write the public fields directly. Each
 * save method writes a fixed set of keys with apply, and loadUserData reads six of them back,
 * using empty strings for keys never written.
 */
package com.dormevik.stock.Manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UserManager {

    public int userIdx;
    public int qna1 = 0;

    public String userNick;
    public String mediaSize;
    public String userPhone;
    public String userImage;
    public String deviceKey;
    public String userPushkey;
    public String qnaDate;

    public String isSetPush;
    public String isMaketing;
    public String isGuide;

    public String purchase;
    public String startDate;
    public String endDate;

    public String weburl;
    public String webtitle;

    public String paymentUrl;
    public String vipinfoUrl;

    public int roomidx;
    public String open_group_id;
    public String open_category;
    public String open_board_idx;
    public String open_board_title;

    private static UserManager instance;
    private UserManager() {

    }
    public static synchronized UserManager getInstance() {
        if(instance == null) {
            instance = new UserManager();
            instance.userIdx = -1;
            instance.qna1 = 0;
            instance.userNick = "";
            instance.userPhone = "";
            instance.userImage = "";
            instance.deviceKey = "";
            instance.userPushkey = "";

            instance.weburl = "";
            instance.webtitle = "";

            instance.purchase = "";
            instance.startDate = "";
            instance.endDate = "";

            instance.roomidx = -1;
            instance.isSetPush = "";
            instance.isMaketing = "";
            instance.isGuide = "";

            instance.paymentUrl = "";
            instance.vipinfoUrl = "";

            instance.open_group_id = "";
            instance.open_category = "";
            instance.open_board_idx = "";
            instance.open_board_title = "";

            instance.qnaDate = "";
        }
        return instance;
    }

    /**
     * Persists only the two preference flags, so callers set isSetPush and isMaketing on the
     * instance before calling this.
     */
    public void saveSetting(Context context) {
        SharedPreferences data = context.getSharedPreferences("inside", context.MODE_PRIVATE);
        SharedPreferences.Editor autoLogin = data.edit();
        autoLogin.putString("isSetPush", isSetPush);
        autoLogin.putString("isMaketing", isMaketing);
        autoLogin.apply();
    }

    /**
     * Overwrites these six fields with the stored values, so in-memory changes not yet saved are
     * lost; call this before reading the fields.
     */
    public void loadUserData(Context context) {
        SharedPreferences data = context.getSharedPreferences("inside", context.MODE_PRIVATE);
        userNick = data.getString("userNick", "");
        deviceKey = data.getString("deviceKey", "");
        isSetPush = data.getString("isSetPush", "");
        isMaketing = data.getString("isMaketing","");
        isGuide = data.getString("isGuide", "");
        qnaDate = data.getString("qnaDate", "");
    }

    /**
     * Stores today's date as yyyy-MM-dd under qnaDate, but the qnaDate field keeps its old value
     * until the next loadUserData.
     */
    public void saveQnaDate(Context context) {
        long now = System.currentTimeMillis(); // 현재시간을 msec으로 구한다.
        Date date = new Date(now); // 현재시간을 date 형태로 변환
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd"); // 현재시간 표시
        String formatDate = sdfNow.format(date); // 표시한 현재시간을 저장

        SharedPreferences data = context.getSharedPreferences("inside", context.MODE_PRIVATE);
        SharedPreferences.Editor qnadate = data.edit();
        qnadate.putString("qnaDate", formatDate);
        qnadate.apply();
    }

    /**
     * Writes the fixed value "on" for isGuide; the isGuide field itself is not updated here.
     */
    public void saveGuide(Context context) {
        SharedPreferences data = context.getSharedPreferences("inside", context.MODE_PRIVATE);
        SharedPreferences.Editor isguide = data.edit();
        isguide.putString("isGuide", "on");
        isguide.apply();
    }

    /**
     * Only userNick and deviceKey are written; the other public fields live in memory only.
     */
    public void saveUserData(Context context) {
        SharedPreferences data = context.getSharedPreferences("inside", context.MODE_PRIVATE);
        SharedPreferences.Editor autoLogin = data.edit();
        autoLogin.putString("userNick", userNick);
        autoLogin.putString("deviceKey", deviceKey);
        autoLogin.apply();
    }

    /**
     * Returns 0 until setAgree has stored 1 under AGREE; no method here resets it.
     */
    public int getAgree(Context context) {
        SharedPreferences data = context.getSharedPreferences("inside", context.MODE_PRIVATE);
        return data.getInt("AGREE", 0);
    }

    public void setAgree(Context context) {
        SharedPreferences data = context.getSharedPreferences("inside", context.MODE_PRIVATE);
        SharedPreferences.Editor autoLogin = data.edit();
        autoLogin.putInt("AGREE", 1);
        autoLogin.apply();
    }
}
