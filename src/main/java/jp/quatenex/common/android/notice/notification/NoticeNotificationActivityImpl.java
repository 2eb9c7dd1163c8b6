/*
 * Runs a host Activity that shows pending notices one at a time, with the host forwarding its
 * lifecycle and key callbacks here. On each resume, and after each notice is handled,
 * showNoticesByOrder rereads the shared list from NotificationDataManager and picks the first
 * notice whose open/close window covers the current time. A page notice becomes a full-screen
 * event page and other types become dialogs; banner2 and unknown types are dropped without being
 * shown. Handling a notice marks it read through NotificationUtil, removes it from that same
 * shared list and selects again, until nothing showable remains and finishWithEvent notifies the
 * listener and finishes the activity. Terminate and force-update paths instead send the task to
 * the background, and the running flag and instance in NotificationManager are set in onCreate and
 * cleared in onPause and onDestroy.
 */
package jp.quatenex.common.android.notice.notification;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.List;

import jp.quatenex.common.android.notice.AbstractLineNoticeListener;
import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.LineNoticeStatListener;
import jp.quatenex.common.android.notice.commons.LogObject;
import jp.quatenex.common.android.notice.commons.StringUtils;
import jp.quatenex.common.android.notice.notification.control.NotificationDataManager;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.model.NotificationType;
import jp.quatenex.common.android.notice.notification.util.NotificationUtil;
import jp.quatenex.common.android.notice.notification.view.DialogBuilder;
import jp.quatenex.common.android.notice.notification.view.EventPageBaseView;
import jp.quatenex.common.android.notice.notification.view.EventPageView;
import jp.quatenex.common.android.notice.notification.view.SystemDialogBuilder;
import jp.quatenex.common.android.notice.res.NoticeLanguage;
import jp.quatenex.common.android.notice.util.LanLinkUtil;

/**
 * Holds per-activity state for the notice flow; the host must call onCreate, onResume, onPause,
 * onDestroy and onKeyDown from its own callbacks for the sequencing to work.
 */
public class NoticeNotificationActivityImpl {
    private static LogObject log = new LogObject("LAN-Activity");
    
    /**
     * Notice last chosen by showNoticesByOrder; readEventWebView and closeEventWebView act on it,
     * so it must be set before an event page can call back.
     */
    private NotificationData currentNotification = null;
    /**
     * Last dialog passed to show; it is kept so onPause can dismiss it.
     */
    private Dialog mCurrentDialog = null;
    /**
     * Full-screen view for the current page notice; null until a page notice is shown and again
     * after onDestroy.
     */
    private EventPageBaseView eventPage = null;

    /**
     * True only when onResume found the running flag cleared, that is when returning after onPause
     * rather than right after onCreate; updateNotifications syncs with the server only in that
     * case.
     */
    private boolean mIsShowingResumed = false;
	
	private Activity activity;
	public NoticeNotificationActivityImpl(Activity activity)
	{
		this.activity = activity;
	}

    /**
     * Registers this activity as the notification instance; the link button listeners later fetch
     * it through NotificationManager.getNotificationInstance to launch stores and browsers.
     */
    public void onCreate(Bundle savedInstanceState) {
        log.debug("NoticeNotificationActivity onCreate");

        NotificationManager.setRunning(true);
        NotificationManager.setNotificationInstance(activity);

        // set orientation
        if( NotificationConfig.getOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED ) {
            // Applied only when a specific orientation is configured; the unspecified default
            // leaves the orientation untouched.
            activity.setRequestedOrientation(NotificationConfig.getOrientation());
        }
 
    }

    public void onResume() {
        log.debug("NoticeNotificationActivity onResume");

        // onCreate has already set the flag, so a first resume leaves mIsShowingResumed false;
        // only a resume after onPause cleared the flag sets it.
        if(!NotificationManager.isRunning()) {
            NotificationManager.setRunning(true);
            mIsShowingResumed = true;
        }
        
        List<NotificationData> noticeList = NotificationDataManager.getLastNoticeList();
        
        // With no list or an empty one, the listener is told the sequence is over and the activity
        // finishes without showing anything.
        if(noticeList == null || noticeList.isEmpty()) {
            finishWithEvent();
            return;
        }
        
        log.debug("onResume noticeList cnt:" + noticeList.size());
        
        showNoticesByOrder();
    }

    public void onPause() {
        log.debug("NoticeNotificationActivity onPause");
    
        NotificationManager.setRunning(false);
        mIsShowingResumed = false;
        
        // dismiss does not fire the cancel listeners, so the notice is neither marked read nor
        // removed, and the next onResume shows it again from the list.
        if(mCurrentDialog != null && mCurrentDialog.isShowing()) {
            mCurrentDialog.dismiss();
        }
    }

    public void onDestroy() {
        
        log.debug("NoticeNotificationActivity onDestroy");
        
        // Unregisters the activity that onCreate set as the notification instance.
        NotificationManager.setNotificationInstance(null);
        
        if(eventPage != null) {
            eventPage.removeAllViews();  
        }
        eventPage = null;
        
        mCurrentDialog = null;
        currentNotification = null;
    }

    /**
     * Back is always consumed: closeEventWebView marks a shown event page as read and then moves
     * on to the next notice, or simply reselects when no page exists.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            closeEventWebView();
            return true;
        }
        
        return false;
    }
    
    /**
     * ノーティスリストでかつ日付が一致する一ヶを表示。
     */
    private synchronized void showNoticesByOrder() {

        
        // Reread on every call because the listeners remove handled notices from this same list
        // object and then call back into this method.
        List<NotificationData> noticeList = NotificationDataManager.getLastNoticeList();
                
        if(noticeList == null || noticeList.isEmpty()) {
            finishWithEvent();
            return;
        }
        
        NotificationData notice = null;
        // Takes the first notice in list order whose window covers now; notices outside their
        // window are skipped but stay in the list. Example: for [A expired, B valid, C valid], B
        // is shown, and once B is removed the next call skips A again and shows C.
        for(NotificationData candidate : noticeList) {
            if(NotificationUtil.isValidDate(candidate.getOpen(), candidate.getClose(), NotificationUtil.ValidDateOption.BETWEEN_OPEN_CLOSE)) {
                notice = candidate;
                break;
            }
        }

        if(notice != null) {
            log.debug("show notice id:" + notice.getId() + " type:" + notice.getType() + " title:" + notice.getTitle());
        } else {
            finishWithEvent();
            return;
        }
        
        currentNotification = notice;
        
        switch (notice.getType()) {
        case page:
            showPageNotice(notice);
            break;
        // Removes the banner2 notice and selects again, so it is never displayed by this activity.
        case banner2:
            
            //  banner2はactivityとしては現状表示ない
            showBannerNotice2(notice);
            break;
        case maintenance:
        case update:    
        case forceupdate:
        case system:
        // Every remaining type goes to showPopupNotice, which builds a dialog for system, update,
        // forceupdate and maintenance and drops any other type.
        default:
            showPopupNotice(notice);
            break;
        }
    }

    /**
     * 通知に表示するものが無い場合閉じる
     */
    private void finishWithEvent() {

        // Listener is optional; the activity finishes either way.
        AbstractLineNoticeListener listener = LineNoticeConfig.getListener();
        if(listener != null) {
            listener.onFinishShowNotifications();
        }
        
        activity.finish();
    }
    
    
    // page notice

    private void showPageNotice(NotificationData noticeInfo) {
        // Clears the previous page's child views before a new page replaces the content view.
        if (eventPage != null) {
            eventPage.removeAllViews();   
        }
        
        // String form of the id, captured by the listener below for the statistics logs.
        final String noticeId = String.valueOf(noticeInfo.getId());
        eventPage = new EventPageView(activity);
        eventPage.setId(noticeInfo.getId());
        ((EventPageView) eventPage).setType(noticeInfo.getType());
        eventPage.setEventListener(new EventPageBaseView.EventPageListener() {
            // 既読ログは一度だけ送信
            boolean readEvent = false;

            @Override
            public void onClickClose() {
                // The page is closed and the next notice selected before the close statistic is
                // sent.
                closeEventWebView();

                if (LineNoticeConfig.getSendStatisitcEnable()) {
                    LineNotice.sendLog("close", noticeId, null);
                }
            }

            @Override
            public void onReadEvent() {
                readEventWebView();

                if (!readEvent) {
                    readEvent = true;

                    if (LineNoticeConfig.getSendStatisitcEnable()) {
                        LineNotice.sendLog("notice", noticeId, null);
                    }
                }
            }
        });
        
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        activity.setContentView(eventPage, params);
        
        
        // The "showNotice" log is sent on each display, including when the same page is shown
        // again after a resume.
        eventPage.showView(noticeInfo.getContentUrl());
        
        if (LineNoticeConfig.getSendStatisitcEnable()) {
            LineNotice.sendLog("showNotice", noticeId, null);
        }

        LineNoticeStatListener lineNoticeStatListener = LineNoticeConfig.getLineNoticeStatListener();
        if(lineNoticeStatListener != null) {
            // Page notices are reported to the stat listener through onDisplayPopup as well.
            lineNoticeStatListener.onDisplayPopup(noticeInfo.getId() , noticeInfo.getType());
        }
    }
    
    private void showBannerNotice2(NotificationData noticeInfo) {
        List<NotificationData> noticeList = NotificationDataManager.getLastNoticeList();
        // Assumes the returned list is mutable and is the one showNoticesByOrder rereads;
        // otherwise the same banner2 notice would be picked again and the call would recurse
        // endlessly.
        noticeList.remove(noticeInfo);
        
        showNoticesByOrder();
    }

    // dialog notice

    private void showPopupNotice(NotificationData noticeInfo) {

        Dialog dialog = null;
        switch (noticeInfo.getType()) {
        case system:
            dialog = makeNormalNotice(noticeInfo);
            break;
            
        case update:
            dialog = makeUpdateNotice(noticeInfo);
            break;
        
        case forceupdate:
            // Forced updates and maintenance trigger a server sync before the dialog is built, but
            // only when showing after a resume.
            updateNotifications();
            dialog = makeUpdateNotice(noticeInfo);
            break;
            
        case maintenance:
            updateNotifications();
            dialog = makeMaintenanceNotice(noticeInfo);
            break;

        default:
            log.debug("showPopupNotice unknown type " + noticeInfo.getType().name());
            dialog = null;
            break;
        }
        
        if(dialog != null) {
            // Touches outside the dialog are ignored; cancelable dialogs can still be cancelled
            // with back, which runs their cancel listener.
            dialog.setCanceledOnTouchOutside(false);

            mCurrentDialog = dialog;
            if(dialog != null) {
                // A failed show is logged and swallowed; the notice stays in the list and nothing
                // advances until the next resume.
                try{
                    dialog.show();
                }catch (Exception e) {
                    log.error("showPopupNotice e:" + e);
                }
            }
        } else {
            // No dialog could be built for this type, so the notice is dropped and the next one
            // selected.
            List<NotificationData> noticeList = NotificationDataManager.getLastNoticeList();
            noticeList.remove(noticeInfo);
            
            showNoticesByOrder();
        }
    }
    
    /**
     * Marks the current page notice read and removes it but leaves the page on screen; moving on
     * happens only in closeEventWebView.
     */
    private synchronized void readEventWebView() {

        NotificationUtil.notifytReadNotification(currentNotification.getId(), currentNotification.isRepeat() );
        // 消したものを削除
        List<NotificationData> noticeList = NotificationDataManager.getLastNoticeList();
        noticeList.remove(currentNotification);
    }

    private synchronized void closeEventWebView() {

        // Without an event page this only reselects; if readEventWebView already removed the
        // notice, the remove here finds nothing and changes nothing.
        if(eventPage != null) {
            NotificationUtil.notifytReadNotification(currentNotification.getId(), currentNotification.isRepeat() );
            // 消したものを削除
            List<NotificationData> noticeList = NotificationDataManager.getLastNoticeList();
            noticeList.remove(currentNotification);
            
            eventPage.setVisibility(View.GONE);
            eventPage.removeAllViews();   
            
        }
        
        showNoticesByOrder();
    }
    
    /**
     * Dialogs are always built with SystemDialogBuilder.
     */
    private DialogBuilder selectDialogBuilder() {
        return new SystemDialogBuilder(activity);
    }
    
    /**
     * 一時停止から復帰して表示している場合のみサーバーと同期する。
     */
    private void updateNotifications() {

        log.debug("updateNotifications mIsShowingResumed " + mIsShowingResumed);
        if(mIsShowingResumed) {
            NotificationManager.syncNoticeWithServer();
        }
    }
    
    private Dialog makeNormalNotice(final NotificationData notice) {

        DialogBuilder builder = selectDialogBuilder();
        builder.setTitle(notice.getTitle());
        builder.setMessage(notice.getBody());
        builder.setCancelable(true);
        
        // Format codes: 2 gives link and close, 3 gives later and do-not-show, 4 gives link, later
        // and do-not-show, and any other value gives a single OK that closes.
        if(notice.getFormat() == 2) {
            builder.setPositiveButton(NoticeLanguage.getString("go_link"), new NormalLinkButtonClickListener(notice));
            builder.setNegativeButton(NoticeLanguage.getString("close"), new NormalCloseButtonClickListener(notice));
        
        } else if(notice.getFormat() == 3) {
            builder.setPositiveButton(NoticeLanguage.getString("later"), new NormalCloseButtonClickListener(notice));
            builder.setNegativeButton(NoticeLanguage.getString("do_not_show"), new DontShowAgainButtonListener(notice));

        } else if(notice.getFormat() == 4) {
            builder.setPositiveButton(NoticeLanguage.getString("go_link"), new NormalLinkButtonClickListener(notice));
            builder.setNeutralButton(NoticeLanguage.getString("later"), new NormalCloseButtonClickListener(notice));
            builder.setNegativeButton(NoticeLanguage.getString("do_not_show"), new DontShowAgainButtonListener(notice));

        } else {
            builder.setPositiveButton(NoticeLanguage.getString("ok"), new NormalCloseButtonClickListener(notice));
        }
        
        // Cancelling with back behaves like the close button: the notice is marked read, removed
        // and the next one selected.
        builder.setOnCancelListener(new NormalCancelListener(notice));
        
        return builder.create();
    }
    
    private Dialog makeUpdateNotice(final NotificationData notice) {

        DialogBuilder builder = selectDialogBuilder();
        builder.setTitle(notice.getTitle());
        builder.setMessage(notice.getBody());
        
        // A forced update cannot be cancelled and has only the update button, whose listener sends
        // the task to the background, so the user cannot move past this notice.
        if(notice.getType() == NotificationType.forceupdate) {
            builder.setCancelable(false);
            builder.setPositiveButton(NoticeLanguage.getString("update"), new ForceUpdateLinkButtonListener(notice)); 
        
        } else {
            builder.setCancelable(true);
            builder.setPositiveButton(NoticeLanguage.getString("update"), new UpdateLinkButtonClickListener(notice));
            // Format 2 adds later and do-not-show; any other format adds a single close button.
            if(notice.getFormat() == 2) {
                builder.setNeutralButton(NoticeLanguage.getString("later"), new NormalCloseButtonClickListener(notice));
                builder.setNegativeButton(NoticeLanguage.getString("do_not_show"), new DontShowAgainButtonListener(notice));
            } else {
                builder.setNegativeButton(NoticeLanguage.getString("close"), new NormalCloseButtonClickListener(notice));
            }
            
            builder.setOnCancelListener(new NormalCancelListener(notice));
        }
        
        return builder.create();
    }
    
    private Dialog makeMaintenanceNotice(final NotificationData notice) {

        DialogBuilder builder = selectDialogBuilder();
        builder.setTitle(notice.getTitle());
        builder.setMessage(notice.getBody());
        builder.setCancelable(true);
        
        // --- for maintenance
        if(notice.getFormat() == 2) {
            builder.setPositiveButton(NoticeLanguage.getString("show_contents"), new LinkAndTerminateButtonClickListener(notice));
        }
        builder.setNegativeButton(NoticeLanguage.getString("terminate"), new TerminateButtonListener());
        
        // ホワイトリストユーザ向けメンテナンスの場合はボタンを表示
        if( NotificationUtil.isWhiteListMaintenance(notice) ) {
            builder.setNeutralButton("WhiteListUser", new NormalCloseButtonClickListener(notice));
        }
        
        // Cancelling a maintenance dialog terminates instead of advancing, and the notice is not
        // removed from the list.
        builder.setOnCancelListener(new TerminateCancelListener(notice));
        
        return builder.create();
    }
    
    /**
     * moveTaskToBack(true) sends the whole task to the background without finishing the activity;
     * onPause then dismisses the dialog and the next resume starts again from the list.
     */
    private void forceFinishApplication() {
        activity.moveTaskToBack(true);

        AbstractLineNoticeListener listener = LineNoticeConfig.getListener();
        if(listener != null) {
            listener.onMoveTaskToBack();
        }
    }
    
    private class TerminateCancelListener implements DialogInterface.OnCancelListener {

        public TerminateCancelListener(NotificationData notice) {
        }
        
        @Override
        public void onCancel(DialogInterface dialog) {
            forceFinishApplication();
        }
    }
    
    private class NormalCancelListener implements DialogInterface.OnCancelListener {
        private NotificationData mNotice;
        
        public NormalCancelListener(NotificationData notice) {
            mNotice = notice;
        }
        
        @Override
        public void onCancel(DialogInterface dialog) {

            // Same steps as the close button: mark read using the notice's repeat flag, remove it
            // and select the next one.
            NotificationUtil.notifytReadNotification(mNotice.getId(), mNotice.isRepeat());
            // 消したものを削除
            List<NotificationData> noticeList = NotificationDataManager.getLastNoticeList();
            noticeList.remove(mNotice);
            
            showNoticesByOrder();
        }
    }
    
    private class DontShowAgainButtonListener implements DialogInterface.OnClickListener {
        private NotificationData mNotice;
        
        public DontShowAgainButtonListener(NotificationData notice) {
            mNotice = notice;
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            
            // Passes false as the repeat argument instead of the notice's own flag; that is the
            // only difference from a normal close.
            NotificationUtil.notifytReadNotification(mNotice.getId(), false );
            // 消したものを削除
            List<NotificationData> noticeList = NotificationDataManager.getLastNoticeList();
            noticeList.remove(mNotice);
            
            showNoticesByOrder();
        }
    }
    
    private class ForceUpdateLinkButtonListener implements DialogInterface.OnClickListener {
        private NotificationData mNotice;

        public ForceUpdateLinkButtonListener(NotificationData notice) {
            mNotice = notice;
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            String linkUrl = mNotice.getLinkUrl();
            String marketAppLink = mNotice.getMarketAppLink();
            log.debug("ForceUpdateLinkButtonListener linkUrl:" + linkUrl + " market:" + marketAppLink);
            // Tries the store link first; if that fails it opens a browser at linkUrl, or at the
            // store link when linkUrl is empty, and the task goes to the background either way.
            if(!LanLinkUtil.checkAndExecutePlayStore(NotificationManager.getNotificationInstance(), marketAppLink)) {
                if(StringUtils.isEmpty(linkUrl)) linkUrl = marketAppLink;
                LanLinkUtil.sendToBrowser(NotificationManager.getNotificationInstance(), linkUrl);
            }
            
            forceFinishApplication();
        }
    }
    
    private class UpdateLinkButtonClickListener extends NormalCloseButtonClickListener {
        
        public UpdateLinkButtonClickListener(NotificationData notice) {
            super(notice);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // super marks the notice read, removes it and selects the next one, which may show
            // another dialog or finish the activity before the link below is opened.
            super.onClick(dialog, which);

            String linkUrl = mNotice.getLinkUrl();
            String marketUrl = mNotice.getMarketAppLink();
            log.debug("UpdateLinkButtonClickListener linkUrl:" + linkUrl + " marketUrl:" + marketUrl);
            
            // Store link first; when that fails the browser gets linkUrl with no fallback to the
            // store link.
            if(LanLinkUtil.checkAndExecutePlayStore(NotificationManager.getNotificationInstance(), marketUrl)) {
                return;
            }
            
            LanLinkUtil.sendToBrowser(NotificationManager.getNotificationInstance(), linkUrl);
        }
    }
    
    private class TerminateButtonListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            forceFinishApplication();
        }
    }
    
    private class LinkAndTerminateButtonClickListener implements DialogInterface.OnClickListener {
        private NotificationData mNotice;

        public LinkAndTerminateButtonClickListener(NotificationData notice) {
            mNotice = notice;
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Opens the notice link and then sends the task to the background.
            LanLinkUtil.sendToBrowser(NotificationManager.getNotificationInstance(), mNotice.getLinkUrl());
            
            forceFinishApplication();
        }
    }

    private class NormalLinkButtonClickListener extends NormalCloseButtonClickListener {
        
        public NormalLinkButtonClickListener(NotificationData notice) {
            super(notice);
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            super.onClick(dialog, which);
            
            // super has already closed and advanced; the URL is then offered in order to in-app
            // web browsing, to an internal link handler, and finally to sendLinkToApp, stopping at
            // the first handler that accepts it.
            final String url = mNotice.getLinkUrl();
            
            log.debug("NormalLinkButton url -> " + url);
            
            // An empty URL leaves only the close behaviour.
            if(StringUtils.isEmpty(url)) {
                return;
            }

            // InAppBrowsing
            if(LanLinkUtil.checkAndExecuteWebLink(NotificationManager.getNotificationInstance(), url)) {
                return;
            }
            
            // external app inter link, mini browser
            if(LanLinkUtil.checkAndExecuteLanLink(NotificationManager.getNotificationInstance(), url)) {
                return;
            }
            
            LanLinkUtil.sendLinkToApp(url);
        }
    }
    
    /**
     * Base close action for buttons; the link subclasses call it first and then open their links.
     */
    private class NormalCloseButtonClickListener implements DialogInterface.OnClickListener {
        protected NotificationData mNotice;
        
        public NormalCloseButtonClickListener(NotificationData notice) {
            mNotice = notice;
        }
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            
            dialog.dismiss();
            
            // Read state uses the notice's repeat flag, unlike the do-not-show button, which
            // always passes false.
            NotificationUtil.notifytReadNotification(mNotice.getId(), mNotice.isRepeat());
            
            // 消したものを削除
            List<NotificationData> noticeList = NotificationDataManager.getLastNoticeList();
            noticeList.remove(mNotice);
            
            showNoticesByOrder();
        }
    }
}
