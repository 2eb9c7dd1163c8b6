/*
 * Builds and drives a native text-entry bar laid over a Unity activity, and reports its events to
 * Unity objects through UnityPlayer.UnitySendMessage. showEditBox builds the edit_box layout on
 * the UI thread the first time, then shows or hides the bar together with the soft keyboard. The
 * setters store target object and method names, the hint, the length limit, and the single-line
 * and gallery options; the listeners read these at the moment each event fires. A transparent
 * zero-width popup, KeyboardHeightProvider, measures the keyboard height, stores it in mHeight and
 * passes it to mChangeListener. That listener moves the bar above the keyboard and reports the
 * bar's height plus the keyboard's height.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class Editbox_AOS {

    /**
     * Created on the first getInstance call and never reset afterwards.
     */
    private static Editbox_AOS mInstance = null;

    private LinearLayout mBack_box;
    private ImageView mBtn;
    private FrameLayout mMain;
    private CusTomEditText mEdit;
    private Activity mActivity;

    /**
     * Set when a measured keyboard height is positive but under a tenth of the frame height. The
     * next zero-height report then hides the keyboard and clears this flag.
     */
    private boolean mIsPauseHide = false;
    /**
     * Last keyboard height in pixels from KeyboardHeightProvider. The bar's layout callback adds
     * it to the bar's own height.
     */
    private int mHeight = 0;

    private String mHint = "";
    private String mHeightObj;
    private String mHeightFun;
    private String mSendObj;
    private String mSendFun;
    private String mImgObj;
    private String mImgFun;
    private String mChangeObj;
    private String mChangeFun = "";
    private boolean mSingleLine = false;
    /**
     * Any negative value means no length filter; see setEditMax.
     */
    private int mMaxLength = -1;
    private boolean mGalleryBtn;

    private KeyboardHeightProvider mKeyboardHeightProvider = null;

    public static Editbox_AOS getInstance() {

        if (mInstance == null) {
            mInstance = new Editbox_AOS();
        }
        return mInstance;
    }

    /**
     * Inflates edit_box, attaches it full-size to the decor view, then finds the bar, the text
     * field and the button by resource names looked up at run time, and wires their listeners. It
     * must run on the UI thread, which showEditBox arranges. The activity's findViewById only
     * finds these views because mMain was added to the decor view first.
     */
    private void addEditLayout(final Activity context) {
        mActivity = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        int id_box = context.getResources()
                .getIdentifier("edit_box", "layout", context.getPackageName());

        int id_back = context.getResources().getIdentifier("edit_back", "id", context.getPackageName());
        int id_edit_et = context.getResources().getIdentifier("send_et", "id", context.getPackageName());
        int id_img_btn = context.getResources().getIdentifier("send_btn", "id", context.getPackageName());

        mMain = (FrameLayout) inflater.inflate(id_box, null);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        if (mMain != null) {
            FrameLayout root = (FrameLayout) context.getWindow().getDecorView();
            root.addView(mMain, layoutParams);
        }

        mBack_box = context.findViewById(id_back);
        mBack_box.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mBack_box != null) {
                    // Each layout pass of the bar reports the bar's height plus the last keyboard
                    // height. For example, a 120 px bar over an 800 px keyboard sends "920".
                    int height = mHeight + mBack_box.getHeight();
                    UnityPlayer.UnitySendMessage(mHeightObj, mHeightFun, height + "");
                }
            }
        });

        mEdit = context.findViewById(id_edit_et);
        mBtn = context.findViewById(id_img_btn);

        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A change message goes out only when a target object name is non-empty. The
                // button icon is refreshed on every change, so it follows whether the field is
                // empty.
                if (null != mChangeObj && mChangeObj.length() > 0) {
                    UnityPlayer.UnitySendMessage(mChangeObj, mChangeFun, s + "");
                }
                setBtnImage(context);
            }
        });

        mEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
               // In single-line mode, Enter key events that reach the view are consumed, so no
               // newline is inserted. Returning false leaves every other key to default handling.
               if (mSingleLine && keyCode == KeyEvent.KEYCODE_ENTER) {
                   return true;
               }
               return false;
            }
        });
        mEdit.setBackKeyListener(mBackListener);
        // Applies a limit that setMaxLength stored before the view existed.
        setEditMax(mMaxLength);

        mBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With text present, the button sends the text to the send target and clears the
                // field; clearing fires the change watcher again with an empty string. With an
                // empty field, it sends an image request only when the gallery option is on, and
                // otherwise does nothing.
                if (mEdit.getText() != null && mEdit.getText().length() > 0) {
                    UnityPlayer.UnitySendMessage(mSendObj, mSendFun, mEdit.getText() + "");
                    mEdit.setText("");
                } else if (mGalleryBtn == true) {
                    UnityPlayer.UnitySendMessage(mImgObj, mImgFun, "");
                }
            }
        });
    }

    /**
     * May be called from any thread, since all view work is posted to the UI thread. When the bar
     * is already built, a request that matches its current visibility returns without posting. A
     * bar that is INVISIBLE is neither VISIBLE nor GONE, so both show and hide requests proceed.
     */
    public void showEditBox(final Activity context, final boolean bShow) {
        if (mMain == null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A second call posted before this one ran finds the layout already built.
                    if (mMain == null) addEditLayout(context);
                    visibleEditBox(context, bShow);
                }
            });
        } else {
            if (bShow && mMain.getVisibility() == View.VISIBLE) {
                return;
            }
            if (!bShow && mMain.getVisibility() == View.GONE) {
                return;
            }

            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    visibleEditBox(context, bShow);
                }
            });
        }
    }

    /**
     * The height provider is created once, from the first activity passed here. Showing registers
     * the listener and makes the bar visible before asking for the keyboard. Hiding drops the
     * keyboard first and then hides the bar.
     */
    private void visibleEditBox(Activity activity, final boolean bShow) {
        if (mKeyboardHeightProvider == null) {
            mKeyboardHeightProvider = new KeyboardHeightProvider(activity);
        }
        if (bShow) {
            mKeyboardHeightProvider.init(mChangeListener);
            mMain.setVisibility(View.VISIBLE);

            mEdit.setHint(mHint);
            setBtnImage(activity);
            showKeyBoard(activity, bShow);
        } else {
            showKeyBoard(activity, bShow);
            mMain.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the button icon: ico_send when there is text, ico_img when the field is empty and the
     * gallery option is on, and ico_send_disable otherwise. The drawable ids are looked up by name
     * on every call.
     */
    private void setBtnImage(Activity activity) {
        if (mEdit != null && mBtn != null) {
            int res_send_p = activity.getResources().getIdentifier("ico_send", "drawable", activity.getPackageName());
            int res_img_n = activity.getResources().getIdentifier("ico_img", "drawable", activity.getPackageName());
            int res_send_n = activity.getResources().getIdentifier("ico_send_disable", "drawable", activity.getPackageName());
            if (mEdit.getText() != null && mEdit.getText().length() > 0) {
                mBtn.setBackgroundResource(res_send_p);
            } else {
                if(mGalleryBtn == true) {
                    mBtn.setBackgroundResource(res_img_n);
                } else {
                    mBtn.setBackgroundResource(res_send_n);
                }

            }
        }
    }

    public void setEditHint(String hint) {
        mHint = hint;
    }

    public void setSendObjectName(String heightObj, String heightFun, String objSendName, String objFunName, String imgObj, String imgFun,
                String objChangeName, String objChangeFun) {
        mHeightObj = heightObj;
        mHeightFun = heightFun;
        mSendObj = objSendName;
        mSendFun = objFunName;
        mImgObj = imgObj;
        mImgFun = imgFun;
        mChangeObj = objChangeName;
        mChangeFun = objChangeFun;
    }

    public void setGalleryBtn(boolean bEnable) {
        mGalleryBtn = bEnable;
    }

    public void setSingleLine(boolean bEnable) {
        mSingleLine = bEnable;
    }

    /**
     * Stores the limit so a later addEditLayout applies it, and applies it at once if the field
     * already exists.
     */
    public void setMaxLength(int max) {
        mMaxLength = max;
        if (mEdit != null) {
            setEditMax(max);
        }
    }

    private void setEditMax(int max) {
        if (mEdit != null) {
            // An empty filter array removes any earlier length filter. For example, max 0 allows
            // no characters, while -1 leaves the field unlimited.
            InputFilter[] filter = {};
            if (max > -1) {
                filter = new InputFilter[1];
                filter[0] = new InputFilter.LengthFilter(max);
            }
            mEdit.setFilters(filter);
        }
    }


    public boolean isTextBoxShowing() {
        // INVISIBLE counts as showing. Only GONE or a layout that has not been built yet gives
        // false.
        if (mMain != null && mMain.getVisibility() != View.GONE) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isKeyBoardShow(Context context) {
        // Reads hardKeyboardHidden from the configuration, so this reports whether a hardware
        // keyboard is exposed, not whether the on-screen keyboard is open.
        return context.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    public void showKeyBoard(Activity activity, final boolean bShow) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (mEdit != null) {
            // The field is made focusable and focused before the request, so the input method has
            // this view to attach to. Hiding also resets the bar's Y offset to 0, which undoes the
            // upward shift applied by mChangeListener.
            if (bShow) {
                mEdit.setFocusableInTouchMode(true);
                mEdit.requestFocus();
                imm.showSoftInput(mEdit, InputMethodManager.SHOW_IMPLICIT);
            } else {
                imm.hideSoftInputFromWindow(mEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                mMain.setY(0);
            }
        }
    }

    public void clearText() {
        if (mEdit != null) {
            mEdit.setText("");
        }
    }

    public void setInputText(String text) {
        // Text is set only while the bar is VISIBLE; calls made while it is hidden are dropped.
        if (mEdit != null && mMain.getVisibility() == View.VISIBLE) {
            mEdit.setText(text);
        }
    }

    /**
     * Receives each keyboard height and reports the bar's height plus that height to Unity. For a
     * positive height, it marks the keyboard as shown on the field, so Back is intercepted, and
     * shifts the bar up by that many pixels; a 700 px keyboard gives setY(-700). For zero, it
     * clears the flag and, if mIsPauseHide was set, hides the keyboard and resets that flag.
     */
    private HeightListener mChangeListener = new HeightListener() {
        @Override
        public void onHeightChange(int height) {
            if (mMain != null && mBack_box != null) {
                int heightView = mBack_box.getHeight();
                int heightAll = heightView + height;
                UnityPlayer.UnitySendMessage(mHeightObj, mHeightFun, heightAll + "");

                if (height > 0) {
                    mEdit.setmKeyBoardShow(true);
                    mMain.setY(-height);
                } else {
                    mEdit.setmKeyBoardShow(false);
                    if (mIsPauseHide) {
                        mIsPauseHide = false;
                        showKeyBoard(mActivity, false);
                    }
                }
            }
        }
    };

    /**
     * Back while the keyboard is up only hides the keyboard; the bar stays visible.
     */
    private EditTextBackKeyListener mBackListener = new EditTextBackKeyListener() {
        @Override
        public void onBackKeyEvent() {
            showKeyBoard(mActivity, false);
        }
    };

    public interface EditTextBackKeyListener {
        void onBackKeyEvent();
    }

    public interface HeightListener {
        void onHeightChange(int height);
    }

    /**
     * A zero-width, full-height transparent popup in adjust-resize mode. When the keyboard opens,
     * the popup's window shrinks, and each layout of its content view triggers a new height
     * reading through onGlobalLayout.
     */
    public class KeyboardHeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
        private final Activity mActivity;
        private View rootView;
        private int heightMax;
        private int orientation;
        private HeightListener mListener;
        private int originHeight = -1;

        private KeyboardHeightProvider(Activity activity) {
            super(activity);
            mActivity = activity;

            rootView = new View(activity);
            setContentView(rootView);

            rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setWidth(0);
            setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        }

        /**
         * Replaces the listener on every call but shows the popup only if it is not already
         * showing. Showing is posted through the decor view, so it runs after the current UI work
         * instead of inside this call.
         */
        public void init(HeightListener listener) {
            mListener = listener;
            if (!isShowing()) {
                final View view = mActivity.getWindow().getDecorView();
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
                    }
                });
            }
        }

        /**
         * The keyboard height is heightMax minus the current visible bottom; heightMax 2000 and
         * bottom 1300 give 700. A reading above zero but below heightMax/10 (under 200 here) sets
         * mIsPauseHide, and one above a tenth clears it. Zero, or exactly a tenth, leaves the flag
         * as it is. The height is stored in mHeight before the listener runs, so the bar's own
         * layout callback sees the new value.
         */
        private int getKeyboardHeight() {
            Rect rect = new Rect();
            rootView.getWindowVisibleDisplayFrame(rect);
            // heightMax keeps the largest bottom seen in the current orientation and treats it as
            // the bottom with no keyboard.
            int current = mActivity.getResources().getConfiguration().orientation;
            // orientation starts at 0, so the first reading seeds heightMax. Later, a rotation
            // discards the maximum recorded for the other screen shape.
            if (current != orientation) {
                orientation = current;
                heightMax = rect.bottom;
            }
            if (rect.bottom > heightMax) {
                heightMax = rect.bottom;
            }
            int keyboardHeight = heightMax - rect.bottom;
            if (keyboardHeight > 0 && keyboardHeight < heightMax / 10) {
                mIsPauseHide = true;
            } else if (keyboardHeight > heightMax / 10) {
                mIsPauseHide = false;
            }
            mHeight = keyboardHeight;
            mListener.onHeightChange(keyboardHeight);
            return keyboardHeight;
        }

        @Override
        public void onGlobalLayout() {
            getKeyboardHeight();
        }
    }
}
