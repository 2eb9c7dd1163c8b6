/*
 * An EditText that lets its owner take the Back key before the input method handles it. The owner
 * installs a listener with setBackKeyListener and sets mKeyBoardShow as the on-screen keyboard
 * appears and disappears. onKeyPreIme calls the listener and consumes the Back press only while
 * both are set.
 */
package com.unity3d.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class CusTomEditText extends EditText {
    Editbox_AOS.EditTextBackKeyListener mListener;
    boolean mKeyBoardShow = false;

    public CusTomEditText(Context context) {
        super(context);
    }

    public CusTomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CusTomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CusTomEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setBackKeyListener(Editbox_AOS.EditTextBackKeyListener listener) {
        mListener = listener;
    }

    public void setmKeyBoardShow(boolean mKeyBoardShow) {
        this.mKeyBoardShow = mKeyBoardShow;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the down event is handled here, so the matching up event always goes to the
            // default handling. When no listener is set or the keyboard flag is false, Back keeps
            // its normal behaviour.
            if (mListener != null && mKeyBoardShow) {
                mListener.onBackKeyEvent();
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
