package jp.quatenex.common.android.notice;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.notice.board.BoardDocumentListTask;
import jp.quatenex.common.android.notice.board.BoardNewDocumentCountTask;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.board.model.DocumentList;
import jp.quatenex.common.android.notice.model.NoticeOption;
import jp.quatenex.common.android.notice.notification.NotificationManager;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.notification.model.NotificationType;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;

/**
 * Entry points for LG notices, the board document list and banners.<br/>
 * To use this class, you have to set your own environment in {@link LineNoticeConfig} first.
 * <p/>
 * Board requests made here use the "notice" category.
 */
public final class LineNoticeLG {
    /**
     * Get default LG option.
     *
     * @see NoticeOption
     */
    public static NoticeOption generateDefaultNoticeOption() {
        // The returned option has the default notice types set and can be changed further before
        // it is passed to showNotices or getNotices.
        NoticeOption option = new NoticeOption();
        option.addDefaultType();
        return option;
    }

    /**
     * Get the list of default LG category names.
     *
     * @see #generateDefaultNoticeOption()
     */
    public static ArrayList<String> generateDefaultLgCategorys() {
        // Each call builds a new mutable list, so callers may trim it to the categories they want.
        // The capacity of 6 matches the six names added below.
        ArrayList<String> LgCategorys = new ArrayList<>(6);
        // These are the fixed default category names. Callers pass them back unchanged as
        // LgCategorys, so keep their spelling and case.
        LgCategorys.add("Event");
        LgCategorys.add("Important");
        LgCategorys.add("Campaign");
        LgCategorys.add("Update");
        LgCategorys.add("Maintenance");
        LgCategorys.add("Others");
        return LgCategorys;
    }

    /**
     * Request LG notices and show them.
     *
     * @param remoteCall      whether to request the server.
     * @param option          Decides what type of data to check.
     * @param LgCategorys     To get LG list only for specific categories, pass the LG category strings.
     * @param actualCallback  The callback interface of implementation which is the result of LG retrieval.
     * @see #generateDefaultNoticeOption()
     */
    public static void showNotices(boolean remoteCall, NoticeOption option, ArrayList<String> LgCategorys, final LineNoticeCallback<UnifiedNotices> actualCallback) {
        // The leading true is the only difference from getNotices: it asks NotificationManager to
        // show the results as well as hand them to the callback. The other arguments are passed
        // through unchanged.
        NotificationManager.executeNotices(true, remoteCall, option, LgCategorys, actualCallback);
    }

    /**
     * Request LG notices. Unlike {@link #showNotices(boolean, NoticeOption, ArrayList, LineNoticeCallback)}, the data is only
     * returned to the callback and not shown.
     *
     * @param remoteCall      whether to request the server.
     * @param option          Decides what type of data to check.
     * @param LgCategorys     To get LG list only for specific categories, pass the LG category strings.
     * @param actualCallback  The callback interface of implementation which is the result of LG retrieval.
     * @see #generateDefaultNoticeOption()
     */
    public static void getNotices(boolean remoteCall, NoticeOption option, ArrayList<String> LgCategorys, final LineNoticeCallback<UnifiedNotices> actualCallback) {
        // The leading false means the results go only to actualCallback and nothing is shown.
        // Otherwise this matches showNotices, with the same remoteCall, option and category
        // handling.
        NotificationManager.executeNotices(false, remoteCall, option, LgCategorys, actualCallback);
    }

    /**
     * Request the list of LG board documents.
     *
     * @param nextSeq        When you open the list again after reading more, use this value only.
     * @param LgCategorys    To get LG list only for specific categories, pass the LG category strings.
     * @param actualCallback The callback interface of implementation which is the result of LG retrieval.
     */
    public static void getBoardList(long nextSeq, ArrayList<String> LgCategorys, final LineNoticeCallback<DocumentList> actualCallback) {
        new BoardDocumentListTask("notice", nextSeq, true, LgCategorys, actualCallback).executeParallel();
    }

    /**
     * Request the list of LG board documents.
     *
     * @param nextSeq        When you open the list again after reading more, use this value only.
     * @param updateTimestamp check if you want to update timestamp.
     * @param LgCategorys    To get LG list only for specific categories, pass the LG category strings.
     * @param actualCallback The callback interface of implementation which is the result of LG retrieval.
     */
    public static void getBoardList(long nextSeq, boolean updateTimestamp, ArrayList<String> LgCategorys, final LineNoticeCallback<DocumentList> actualCallback) {
        new BoardDocumentListTask("notice", nextSeq, updateTimestamp, LgCategorys, actualCallback).executeParallel();
    }

    /**
     * Request the number of new LG board documents.
     *
     * @param LgCategorys    To get the number for specific categories, pass the LG category strings.
     * @param actualCallback The callback interface of implementation which is the result of LG retrieval.
     */
    public static void getBoardNewCount(ArrayList<String> LgCategorys, final LineNoticeCallback<BoardNewCount> actualCallback) {
        new BoardNewDocumentCountTask("notice", LgCategorys, actualCallback).executeParallel();
    }

    /**
     * Get the list of the Banner.
     *
     * @param bannerViewId Receive a unique ID so that you can filter the data you need.
     * @param types        Receive the show types so that you can filter the data you need.
     * @see NoticeOption
     */
    public static List<NotificationData> getBanners(String bannerViewId, ArrayList<NotificationType> types) {
        // This runs synchronously and returns the list directly, unlike the callback-based
        // requests above. bannerViewId and types narrow the banners that NotificationManager
        // returns.
        return NotificationManager.getBanners(bannerViewId, types);
    }
}
