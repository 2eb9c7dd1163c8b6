/*
 * Answers whether the app may post notifications, using NotificationManagerCompat, and hands
 * notification channel creation to NMessageService. The instance methods use the context given to
 * the constructor. The static method lets callers check without creating an instance.
 */
package com.unity3d.player;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.supermates.android.NMessageService;

public class NotificationStatusChecker {
    private Context context;

    public NotificationStatusChecker(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {
        return areNotificationsEnabledFromContext(context);
    }

    public static boolean areNotificationsEnabledFromContext(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public void createNotificationChannel() {
        NMessageService.createNotificationChanel(context);
    }

}
