/*
 * Handles Firebase Cloud Messaging events. A refreshed registration token is stored on the shared
 * UserManager after its user data is loaded, and each incoming message becomes a system
 * notification. onMessageReceived reads a title, a message and three routing values from the data
 * payload and passes them to sendNotification. sendNotification builds the notification, registers
 * its channel on Android O and later, and attaches a one-shot pending intent that opens
 * MainActivity with the routing values as extras. The board index serves as both the notification
 * id and the request code.
 */
package com.dormevik.stock;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dormevik.stock.Manager.UserManager;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.e("NEW_TOKEN", token);

        // User data is loaded before the token is assigned, so the token lands on already loaded
        // data. This method only sets it in memory and makes no save call.
        UserManager.getInstance().loadUserData(MyFirebaseMessagingService.this);
        UserManager.getInstance().userPushkey = token;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        hLog("onMessageReceived");

        // Only the data payload is read. A missing key yields null, and a missing title or message
        // leaves that line of the notification empty.
        sendNotification(
                remoteMessage.getData().get("title"),
                remoteMessage.getData().get("message"),
                remoteMessage.getData().get("group_idx"),
                remoteMessage.getData().get("category"),
                remoteMessage.getData().get("board_idx")
        );
    }
    
    private void sendNotification(String title, String message, String groupIdx, String category, String boardIdx) {
        // Removes literal "&nbsp;" text, so "A&nbsp;B" becomes "AB" (deleted, not turned into a
        // space). The null checks leave absent payload fields null.
        if (title != null) title = title.replace("&nbsp;", "");
        if (message != null) message = message.replace("&nbsp;", "");


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id "inside" is the same id given to the NotificationChannel created below;
        // on Android O and later a notification is shown only through an existing channel.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "inside")
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSound(defaultSoundUri)
                        .setAutoCancel(true);

        // A vibration pattern alternates wait and vibrate durations in milliseconds, starting with
        // a wait, so this one waits 1000 ms before its zero-length pulses.
        long[] vibratePattern = {1000, 0,0,0,0};
        notificationBuilder.setVibrate(vibratePattern);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setSmallIcon(R.drawable.icon_noti);

            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.icon_noti);
        }

        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS
                | NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        notificationBuilder.setWhen(System.currentTimeMillis());

        int requestID;
        try{
            // A missing (null) or non-numeric board index makes parseInt throw
            // NumberFormatException. The current time in seconds is then used instead, for example
            // 5,000,123 ms gives 5,000. With a numeric index, two messages for the same board
            // share one id and replace each other, while different boards stack.
            requestID = Integer.parseInt(boardIdx);
        }catch (NumberFormatException e){
            requestID = (int) (System.currentTimeMillis() / 1000L);
        }

        //알림 클릭 시 이동할 activity 를 설정한다.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("group_idx", groupIdx);
        intent.putExtra("category", category);
        intent.putExtra("board_idx", boardIdx);
        intent.putExtra("board_title",title);

        //클릭에 관한 처리
        PendingIntent pIntent = PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_ONE_SHOT);
        notificationBuilder.setContentIntent(pIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
            // IMPORTANCE_HIGH allows heads-up display. Creating a channel that already exists does
            // not reset the importance the user may have changed, so this runs on every message.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "inside", "알림서비스", importance);
            notificationChannel.setDescription("게시물 알림을 받습니다.");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        if (notificationManager != null) {
            // Posting with an id already in use replaces the earlier notification that has that
            // id.
            notificationManager.notify(requestID /* ID of notification */, notificationBuilder.build());
        }

        hLog("sendNotification");
    }

    private void hLog(String msg){
        Log.d("MessagingService", msg);
    }
}
