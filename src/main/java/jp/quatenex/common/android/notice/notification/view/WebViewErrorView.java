package jp.quatenex.common.android.notice.notification.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Covers a WebView whose page failed to load: a message and a button that reloads the page.
 */
public class WebViewErrorView extends LinearLayout {
    private final Button reloadButton;

    public WebViewErrorView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.parseColor("#f2f2f2"));
        // Swallows touches so the failed page underneath can't be tapped.
        setClickable(true);

        TextView message = new TextView(context);
        message.setText("The page could not be loaded.");
        message.setTextColor(Color.parseColor("#333333"));
        message.setGravity(Gravity.CENTER);
        addView(message, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        reloadButton = new Button(context);
        reloadButton.setText("Reload");
        addView(reloadButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setReloadOnClickListener(View.OnClickListener listener) {
        reloadButton.setOnClickListener(listener);
    }
}
