/*
 * Checks NotificationStatusChecker against the notification manager of a Robolectric activity: the
 * channel it creates and the enabled state it reports. The instance method and the static context
 * method must both follow the manager's flag.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationStatusCheckerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final NotificationManager manager = activity.getSystemService(NotificationManager.class);

    @Test
    public void createsTheAppChannel() {
        // The channel is looked up by the id "default" and must be named "Unity Player" with
        // default importance.
        new NotificationStatusChecker(activity).createNotificationChannel();

        assertEquals("Unity Player", manager.getNotificationChannel("default").getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel("default").getImportance());
    }

    @Test
    public void enabledFollowsTheNotificationManager() {
        NotificationStatusChecker checker = new NotificationStatusChecker(activity);
        assertTrue(checker.areNotificationsEnabled());
        assertTrue(NotificationStatusChecker.areNotificationsEnabledFromContext(activity));

        // The checker was built before this change, yet its answer follows it, so the state is
        // read at each call.
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(checker.areNotificationsEnabled());
        assertFalse(NotificationStatusChecker.areNotificationsEnabledFromContext(activity));
    }
}
