package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.selbevan.encoder.unity.DeviceMedia;
import com.selbevan.encoder.unity.NVideoEncoderAOS;
import com.supermates.android.NMessageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The Unity host example: does the Unity engine's part under Robolectric. It starts an activity and
 * calls the plug-in the way the game's scripts do; the UnityPlayer stand-in prints every message.
 * Run: mvn -q test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private Activity activity;

    private void result(String call, Object value) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(call + " -> " + value);
    }

    private <T extends android.view.View> T view(String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Chat input bar.
        Editbox_AOS box = Editbox_AOS.getInstance();
        box.setSendObjectName("ChatInput", "OnHeight", "ChatInput", "OnSend", "ChatInput", "OnGallery",
                "ChatInput", "OnTextChanged");
        box.setEditHint("Say something");
        box.setGalleryBtn(true);
        box.setMaxLength(12);
        box.setSingleLine(true);
        box.showEditBox(activity, true);
        EditText edit = view("send_et");
        ImageView send = view("send_btn");
        result("showEditBox(true): isTextBoxShowing", box.isTextBoxShowing() + ", hint " + edit.getHint());
        result("isKeyBoardShow", box.isKeyBoardShow(activity));
        edit.append("Hello Unity players");
        result("typed \"Hello Unity players\" (max 12): text", edit.getText());
        result("Enter in single line: consumed", edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                + ", text " + edit.getText());
        send.performClick();
        result("send tapped: text after", "\"" + edit.getText() + "\"");
        send.performClick();
        result("send tapped on the empty box with gallery on", "OnGallery above");
        box.setGalleryBtn(false);
        int before = UnityPlayer.messages.size();
        send.performClick();
        result("mistake: send tapped on empty box, gallery off: messages sent", UnityPlayer.messages.size() - before);
        box.setInputText("From script");
        box.clearText();
        box.showEditBox(activity, false);
        result("showEditBox(false): isTextBoxShowing", box.isTextBoxShowing());

        // Notifications.
        NotificationStatusChecker checker = new NotificationStatusChecker(activity);
        result("areNotificationsEnabled", checker.areNotificationsEnabled());
        result("areNotificationsEnabledFromContext", NotificationStatusChecker.areNotificationsEnabledFromContext(activity));
        checker.createNotificationChannel();
        result("createNotificationChannel: channel \"" + NMessageService.CHANNEL_ID + "\"",
                activity.getSystemService(NotificationManager.class).getNotificationChannel(NMessageService.CHANNEL_ID).getName());

        // Device settings.
        result("getTimeZone", Utils_AOS.getTimeZone());
        result("getCountryCode", Utils_AOS.getCountryCode(activity));
        result("getLanguageCode", Utils_AOS.getLanguageCode(activity));

        // Video from PNG frames and a PCM voice track, on the device's encoders.
        DeviceMedia.registerEncoders();
        File dir = Files.createTempDirectory("frames").toFile();
        DeviceMedia.writeFrames(dir, 5, 32, 32);
        File pcm = DeviceMedia.writePcm(dir, 8000, 4000);
        File mp4 = new File(dir, "replay.mp4");
        NVideoEncoderAOS encoder = NVideoEncoderAOS.getInstance();
        result("execute", encoder.execute(1, 0.5f, 10, 0.5f, 8000, 32, 32, dir.getPath(), DeviceMedia.FRAME_NAME, 5,
                pcm.getPath(), mp4.getPath()));
        result("encoding ended", DeviceMedia.awaitEnd(1) + ", " + mp4.getName() + " " + mp4.length() + " bytes");

        // The saved video's row in the media store, as the gallery would list it.
        DeviceMedia.registerMediaStore();
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, mp4.getPath());
        activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        result("pathTouri", encoder.pathTouri(activity, mp4.getPath()));

        // The shop, through IAPManager. Google Play is not installed here, so it answers unpaid:
        // setup and purchases fail with the library's own result.
        IAPManager shop = IAPManager.getInstance();
        shop.initShop(activity, 0);
        shop.setupBilling("device-1");
        settle();
        shop.purchaseItem(activity, "gem_100", "inapp", "ORDER-1", "BILLING-1");
        settle();
        shop.purchaseSubscriptionItem(activity, "vip_month", "subs", "BILLING-2", "offer-token-1");
        settle();
        shop.queryPurchases("gem_100");
        settle();
    }

    /** Runs the main looper for a second, so that results the billing library posts to it arrive. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
