/*
 * Drives the Editbox_AOS singleton, a text bar shown over an activity, and checks the messages it
 * sends through UnityPlayer.messages, read as receiver, method and payload. setUp resets the
 * private mInstance field by reflection so that each test gets a new box. It then names the
 * receiver and method for the height, send, gallery and change events and sets the hint. Showing
 * and hiding only take effect once the main looper is idled, so each showEditBox is followed by an
 * idle before the views are checked. The views are found by their resource names, send_et and
 * send_btn.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class EditboxTest {
    private Activity activity;
    private Editbox_AOS box;

    @Before
    public void setUp() throws Exception {
        Field instance = Editbox_AOS.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Nulling the static field before getInstance forces a new instance; without it, settings
        // such as the gallery flag or max length would carry over between tests.
        instance.set(null, null);
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        box = Editbox_AOS.getInstance();
        // Each pair is a receiver and then a method; the tests look messages up by method name
        // only, through last.
        box.setSendObjectName("H", "OnHeight", "S", "OnSend", "I", "OnGallery", "C", "OnChange");
        box.setEditHint("Say hi");
    }

    private CusTomEditText edit() {
        return activity.findViewById(activity.getResources().getIdentifier("send_et", "id", activity.getPackageName()));
    }

    private ImageView button() {
        return activity.findViewById(activity.getResources().getIdentifier("send_btn", "id", activity.getPackageName()));
    }

    private int drawable(String name) {
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    /**
     * Returns the payload of the latest message with that method, or null when none was sent.
     */
    private String last(String method) {
        String found = null;
        for (String[] m : UnityPlayer.messages) {
            if (m[1].equals(method)) found = m[2];
        }
        return found;
    }

    @Test
    public void showTypeSendAndHide() {
        box.showEditBox(activity, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(box.isTextBoxShowing());
        assertEquals("Say hi", edit().getHint().toString());
        // The button is identified by the resource its background was built from: ico_send_disable
        // while the box is empty, ico_send once it holds text.
        assertEquals(drawable("ico_send_disable"), shadowOf(button().getBackground()).getCreatedFromResId());

        // Setting the text sends OnChange with the whole text at once.
        edit().setText("hello");
        assertEquals("hello", last("OnChange"));
        assertEquals(drawable("ico_send"), shadowOf(button().getBackground()).getCreatedFromResId());
        // A click sends the text, then empties the box, which sends one more OnChange with "".
        button().performClick();
        assertEquals("hello", last("OnSend"));
        assertEquals("", edit().getText().toString());
        assertEquals("", last("OnChange"));

        box.showEditBox(activity, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(box.isTextBoxShowing());
    }

    @Test
    public void emptyBoxButtonOpensGalleryOnlyWhenEnabled() {
        box.setGalleryBtn(true);
        box.showEditBox(activity, true);
        shadowOf(Looper.getMainLooper()).idle();
        // With the gallery flag on and the box empty, the button shows ico_img and a click sends
        // OnGallery with an empty payload.
        assertEquals(drawable("ico_img"), shadowOf(button().getBackground()).getCreatedFromResId());
        button().performClick();
        assertEquals("", last("OnGallery"));

        // With the flag off, the same click on an empty box sends nothing at all.
        box.setGalleryBtn(false);
        UnityPlayer.messages.clear();
        button().performClick();
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void maxLengthSingleLineAndTextWhileHidden() {
        box.setMaxLength(3);
        box.setSingleLine(true);
        box.showEditBox(activity, true);
        shadowOf(Looper.getMainLooper()).idle();
        // A max length of 3 cuts "hello" to "hel".
        box.setInputText("hello");
        assertEquals("hel", edit().getText().toString());

        // -1 lifts the limit; in single-line mode Enter is consumed and leaves the text as it was.
        box.setMaxLength(-1);
        box.setInputText("hello");
        assertTrue(edit().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertEquals("hello", edit().getText().toString());
        box.showEditBox(activity, false);
        shadowOf(Looper.getMainLooper()).idle();
        // While the box is hidden, setInputText leaves the text unchanged, but clearText still
        // empties it and sends OnChange with "".
        box.setInputText("ignored");
        assertEquals("hello", edit().getText().toString());
        box.clearText();
        assertEquals("", last("OnChange"));
    }

    @Test
    public void keyboardLiftsTheBarAndBackHidesItOnlyWhileUp() throws Exception {
        box.showEditBox(activity, true);
        shadowOf(Looper.getMainLooper()).idle();
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // The height and layout listeners are private, so the test reaches them by reflection and
        // feeds keyboard heights to them directly.
        Field listener = Editbox_AOS.class.getDeclaredField("mChangeListener");
        listener.setAccessible(true);
        View bar = (View) edit().getParent();
        View overlay = (View) bar.getParent();

        ((Editbox_AOS.HeightListener) listener.get(box)).onHeightChange(800);
        // For a height of 800, OnHeight reports 800 plus the bar's height, and the overlay, the
        // bar's parent, moves up by exactly 800.
        assertEquals(String.valueOf(800 + bar.getHeight()), last("OnHeight"));
        assertEquals(-800f, overlay.getY(), 0f);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the height is above zero, Back is consumed: it closes the keyboard and puts the
        // overlay back at 0.
        assertTrue(edit().onKeyPreIme(KeyEvent.KEYCODE_BACK, back));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals(0f, overlay.getY(), 0f);

        ((Editbox_AOS.HeightListener) listener.get(box)).onHeightChange(0);
        // Once the height is 0, onKeyPreIme returns false for Back.
        assertFalse(edit().onKeyPreIme(KeyEvent.KEYCODE_BACK, back));

        // Turned to the shorter landscape frame with the keyboard closed: still no keyboard.
        RuntimeEnvironment.setQualifiers("+land");
        Field provider = Editbox_AOS.class.getDeclaredField("mKeyboardHeightProvider");
        provider.setAccessible(true);
        ((ViewTreeObserver.OnGlobalLayoutListener) provider.get(box)).onGlobalLayout();
        // The layout pass reports only the bar's height and leaves the overlay at 0, so the
        // shorter frame is not taken for a keyboard.
        assertEquals(String.valueOf(bar.getHeight()), last("OnHeight"));
        assertEquals(0f, overlay.getY(), 0f);
    }
}
