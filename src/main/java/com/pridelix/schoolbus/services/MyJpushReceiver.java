/*
 * Receives push broadcasts from the JPush SDK and turns custom messages into a system
 * notification. onReceive first logs every broadcast and its extras through printBundle, then
 * branches on the action. Registration, notification-received and notification-opened broadcasts
 * are only logged. A custom message has its JSON extra parsed into the apstype and cardid fields,
 * which are the state shared with sendNotification. sendNotification packs those fields into a
 * broadcast PendingIntent that fires when the user taps the notification. The outer catch in
 * onReceive prints any exception, so a malformed broadcast does not escape the receiver.
 */
package com.pridelix.schoolbus.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.pridelix.schoolbus.R;
import com.pridelix.schoolbus.common.Contant;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJpushReceiver extends BroadcastReceiver {
    private static final String TAG = "JIGUANG-Example";
    /**
     * Message type read from a custom message's extra JSON. It keeps its previous value when the
     * extra has no apstype key, and is forwarded to the tap broadcast under Contant.BROADCAST_MSG.
     */
    private int apstype = 0;
    /**
     * Card id read from the same extra. Like apstype, it is left unchanged when the key is absent
     * or the JSON fails to parse, and it is forwarded under Contant.BROADCAST_MSG_CARDID.
     */
    private String cardid = "12345";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle;
        try {
            bundle = intent.getExtras();
            // printBundle runs before the action check. If a broadcast has no extras, bundle is
            // null and the NullPointerException from keySet goes to the outer catch, so none of
            // the branches run.
            Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {

                Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                // The inner try keeps a bad extra from stopping the notification. If the EXTRA
                // string is missing or is not JSON, the constructor throws, the fields keep their
                // old values and sendNotification still runs.
                try {
                    JSONObject jsonObject = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    if (jsonObject.has("apstype")) {
                        apstype = jsonObject.getInt("apstype");
                    }
                    if (jsonObject.has("cardid")) {
                        cardid = jsonObject.getString("cardid");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The message text, not the extra JSON, becomes the notification body, and the tap
                // intent carries the apstype and cardid values just parsed.
                sendNotification(context, bundle.getString("cn.jpush.android.MESSAGE"));

            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
                // Bundle.getInt gives 0 when the key is absent.
                int notificationId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);
            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one "\nkey:..., value:..." line per extra for the log, reading each key with the
     * getter its type needs: int for the notification id, boolean for the connection-change flag,
     * and string for everything else. EXTRA is expanded into one line per JSON key; for example,
     * {"apstype":2,"cardid":"A1"} gives "value: [apstype - 2]" and "value: [cardid - A1]". An
     * empty EXTRA is skipped with an info log, and unparsable EXTRA JSON adds no lines.
     */
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Log.i(TAG, "This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next().toString();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Get message extra JSON error!");
                }

            } else {
                // Bundle.getString returns null for a value that is not a String, so such extras
                // print as "null".
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    /**
     * Posts a notification whose tap sends a broadcast with action Contant.SERVICE_RECEIVER,
     * carrying the current apstype and cardid. Both branches use notification id 0, so each new
     * message replaces the previous notification instead of stacking.
     */
    private void sendNotification(Context context, String pushContent) {
        Intent intent = new Intent(Contant.SERVICE_RECEIVER);
        intent.putExtra(Contant.BROADCAST_MSG, apstype);
        intent.putExtra(Contant.BROADCAST_MSG_CARDID, cardid);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras with the newest values. FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification must name a channel, so the channel is registered first.
        // Registering an existing channel id again does not create a second channel, so repeating
        // this for each message adds no duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("my_channel_01", "我是渠道名字", NotificationManager.IMPORTANCE_DEFAULT);
            Log.i(TAG, channel.toString());
            manager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(context)
                    .setChannelId("my_channel_01")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(pushContent)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .build();

            manager.notify(0, notification);
        } else {
            // Below API 26 there are no channels, so the support-library builder is used without a
            // channel id.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(pushContent)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);


            manager.notify(0, builder.build());
        }


    }
}
