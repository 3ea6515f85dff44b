/*
 * Handles Google Cloud Messaging pushes as an IntentService, which runs onHandleIntent on a worker
 * thread. Only regular data messages with non-empty extras reach sendNotification; send-error and
 * deleted types are ignored. The wake lock held by GcmBroadcastReceiver is released at the end of
 * onHandleIntent. sendNotification reads the "aps" JSON payload and the badge count, posts one
 * notification that opens either AlertsActivity or the launcher activity, stores the count through
 * RobinLocalManager and forwards it to the static FEED activity when one is set.
 */
package com.quarevik.businessontapp.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.quarevik.businessontapp.R;
import com.quarevik.businessontapp.model.managers.RobinLocalManager;
import com.quarevik.businessontapp.ui.AlertsActivity;
import com.quarevik.businessontapp.ui.FeedActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

    /**
     * Fixed id, so each new notification replaces the one already shown instead of stacking beside
     * it.
     */
    private final int NOTIFICATION_ID = 474747;

    /**
     * Static reference shared with the activity side; when non-null it makes AlertsActivity the
     * tap target and receives the badge count.
     */
    public static FeedActivity FEED;
    private NotificationManager mNotificationManager;


    /**
     * Android creates services through a public no-argument constructor; the name passed up labels
     * the IntentService worker thread.
     */
    public GcmIntentService() {
        super("gcmRobin");
    }
    public GcmIntentService(String name) {
        super(name);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Just ignore any message
             * types you're not interested in, or that you don't recognize.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // ignored
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                sendNotification(extras);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    /**
     * Nothing is posted unless the "aps" extra is non-empty. The badge comes from the "badge"
     * extra when present, otherwise from the "badge" field of the aps JSON, where optInt gives 0
     * if it is absent.
     */
    private void sendNotification(Bundle msg) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        String alertMessage = null;
        final String postId = msg.getString("postId");
        final String notificationId = msg.getString("_id");
        final String aps = msg.getString("aps");
        final String badgeNumberStr = msg.getString("badge");
        Integer badgeNumber = null;
        if(!TextUtils.isEmpty(badgeNumberStr))
            badgeNumber = Integer.parseInt(badgeNumberStr);


        if (!TextUtils.isEmpty(aps)){

            JSONObject info = null;
            try {
                info = new JSONObject(aps);
                // The post and notification ids from the extras are merged into the aps object.
                info.put("postId",postId);
                info.put("_id",notificationId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(badgeNumber == null){
                badgeNumber = info != null ? info.optInt("badge") : 0;
            }
            if(info!= null)
                alertMessage = info.optString("alert");

            // Example: a badge of 3 gives the text "3 alerts available now."; a badge of 0 or 1
            // keeps the aps "alert" text.
            if(badgeNumber > 1){
                alertMessage = badgeNumber + " alerts available now.";
            }
            Intent intent = null;
            // With the feed activity known to exist, the tap opens AlertsActivity directly;
            // otherwise it relaunches the app's launcher activity with CLEAR_TOP.
            if(FEED != null) {
                intent = new Intent(getApplicationContext(), AlertsActivity.class);
            }
            else {
                intent = getPackageManager().getLaunchIntentForPackage(
                        getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            // A time-based request code, the low 32 bits of the current milliseconds, gives each
            // PendingIntent its own identity; with FLAG_UPDATE_CURRENT a repeated code would
            // instead update the extras of an existing PendingIntent.
            int requestCode = (int) Calendar.getInstance().getTimeInMillis();
            PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode,
                   intent, PendingIntent.FLAG_UPDATE_CURRENT);

            FeedActivity.FROM_NOTIFICATION = true;
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle("Tapp Back In")
                            .setOnlyAlertOnce(true)
                            .setAutoCancel(true)
                            .setSound(alarmSound)
                            .setContentText(alertMessage);


            if (contentIntent != null) {
                mBuilder.setContentIntent(contentIntent);
            }
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            // Persists the badge as the alert count; a failure here is only logged and does not
            // stop the FEED callback below.
            if(badgeNumber != null){
                try {
                    RobinLocalManager.setAlertCount(getApplicationContext(), badgeNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {

                // Runs on this service's worker thread, not the UI thread; any exception from the
                // activity is caught and logged.
                if(FEED != null){
                    FEED.notificationReceived(badgeNumber);
                }

            } catch (Exception e){e.printStackTrace(); }

        }

    }
}
