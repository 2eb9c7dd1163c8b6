package jp.quatenex.common.android.notice.notification.view;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * A page notice on screen. The listener hears when the user closes it and when its page has been
 * read.
 */
public abstract class EventPageBaseView extends RelativeLayout {

    public interface EventPageListener {
        void onClickClose();

        void onReadEvent();
    }

    protected EventPageListener eventListener;

    public EventPageBaseView(Context context) {
        super(context);
    }

    public void setEventListener(EventPageListener listener) {
        eventListener = listener;
    }

    /**
     * Loads the notice page at url.
     */
    public abstract void showView(String url);
}
