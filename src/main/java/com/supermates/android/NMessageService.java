package com.supermates.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The app's notification service. Only the channel creation that NotificationStatusChecker calls
 * lives here.
 */
public class NMessageService {
    public static final String CHANNEL_ID = "default";

    /**
     * Channels exist from API 26 on. Creating an existing channel again only updates its name.
     */
    public static void createNotificationChanel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }
}
