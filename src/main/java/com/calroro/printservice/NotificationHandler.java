/*
 * Posts and cancels status-bar notifications for the print service, each identified by an integer
 * id; posting the same id again replaces the notification already shown. The constructor obtains
 * the NotificationManager and, on Android 8.0 and later, registers the one channel that every
 * notification is built on, so a handler must be constructed before anything is posted. Tapping
 * any notification opens SettingsActivity in a fresh task.
 */
package com.calroro.printservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NotificationHandler {
    public static final String CHANNEL_ID = "com.calroro.printservice";
    public static final String CHANNEL_NAME = "Print Service";
    public static final String CHANNEL_DESCRIPTION = "UniPrint printer provider service";
    
    private Context mContext;
    private NotificationManager mManager;
    /**
     * Ids already posted by addNotification on versions below 6.0, where active notifications
     * cannot be queried; entries are only added here, so on those versions each id is posted at
     * most once per handler.
     */
    private Set mActiveNotifications = Collections.synchronizedSet(new HashSet());

    NotificationHandler(Context context) {
        mContext = context;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mManager = mContext.getSystemService(NotificationManager.class);
        } else {
            mManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Registering a channel id that already exists does not create a second channel, so
        // several handlers can be constructed.
        createNotificationChannel();
    }

    private void createNotificationChannel() {
         // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(CHANNEL_DESCRIPTION);
            mManager.createNotificationChannel(channel);
        }
    }

    /**
     * Chooses whether to post: from 8.0 on it always posts and the id replaces any older copy;
     * from 6.0 to 7.1 it skips ids still shown in the status bar; below 6.0 it skips ids recorded
     * in mActiveNotifications.
     */
    private void addNotification(int notificationId, String title, String text) {
        // Only notify once with some notifications.
       boolean bNotify = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarNotification[] activeNotifications = mManager.getActiveNotifications();
                for (StatusBarNotification n : activeNotifications) {
                    if (n.getId() == notificationId) {
                        bNotify = false;
                        break;
                    }
                }
            } else {
                // Assigns and tests in one step: bNotify becomes true only when the id is not yet
                // recorded, and the id is then recorded so that a second call with it is skipped.
                if (bNotify = !mActiveNotifications.contains(notificationId)) {
                    mActiveNotifications.add(notificationId);
                }
            }
        }

        if (bNotify) {
            issueNotification(notificationId, title);
        }
    }

    public void issueNotification(int notificationId, String title) {
        Intent intent = new Intent(mContext, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 and an identical intent give every notification the same PendingIntent;
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // The caller's title becomes the body text, shown in full through BigTextStyle when
        // expanded, while the heading stays fixed.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notify_white)
                .setContentTitle("InfinityCloud SecurePrint")
                .setContentText(title)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(title))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent);

        // notificationId is a unique int for each notification that you must define
        if (mManager != null) {
             mManager.notify(notificationId, builder.build());
        }
    }

    public void cancelNotification(int notificationId) {
        // notificationId is a unique int for each notification that you must define
        if (mManager != null) {
            // Removes the notification with this id if it is shown; mActiveNotifications is left
            // as it is.
            mManager.cancel(notificationId);
        }
    }
}
