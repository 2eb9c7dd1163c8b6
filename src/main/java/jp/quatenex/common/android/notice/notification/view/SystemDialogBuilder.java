/*
 * Backs DialogBuilder with the platform AlertDialog.Builder: each setter passes its arguments
 * straight to the builder, and create builds the dialog from the settings made so far.
 */
package jp.quatenex.common.android.notice.notification.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * DialogBuilder on the system AlertDialog.
 */
public class SystemDialogBuilder implements DialogBuilder {
    private final AlertDialog.Builder builder;

    public SystemDialogBuilder(Activity activity) {
        // The builder is bound to this activity, so the dialog it creates belongs to that
        // activity's window and needs the activity to still be running when it is shown.
        builder = new AlertDialog.Builder(activity);
    }

    @Override
    public void setTitle(String title) {
        builder.setTitle(title);
    }

    @Override
    public void setMessage(String message) {
        builder.setMessage(message);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // With false, the back key does not cancel the dialog, so the listener set through
        // setOnCancelListener is not called by it.
        builder.setCancelable(cancelable);
    }

    @Override
    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
    }

    @Override
    public void setNeutralButton(String text, DialogInterface.OnClickListener listener) {
        builder.setNeutralButton(text, listener);
    }

    @Override
    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        builder.setOnCancelListener(listener);
    }

    @Override
    public Dialog create() {
        // Each call builds a new dialog; setters called later change only dialogs created after
        // them.
        return builder.create();
    }
}
