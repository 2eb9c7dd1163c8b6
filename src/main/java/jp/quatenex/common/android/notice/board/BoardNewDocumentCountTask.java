/*
 * Asks the server how many documents in a board category, optionally limited to sub-categories,
 * appeared after the category was last read, and stores that count. preApiExecute reads the
 * last-read time from preferences on the calling thread. getApiResult then sends that time in the
 * URL from a pooled thread. postExecute saves the answer on the main thread before the callback
 * hears it. The last-read time and the count are the keys that BoardDocumentListTask writes when
 * it marks a category read, and it resets the count to 0.
 */
package jp.quatenex.common.android.notice.board;

import java.util.ArrayList;

import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.api.ApiHelper;
import jp.quatenex.common.android.notice.api.LineNoticeGetter;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.bo.NoticeAsyncTask;
import jp.quatenex.common.android.notice.handler.NoticeJsonHandler;
import jp.quatenex.common.android.notice.model.NoticeApiResultPack;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.model.NoticeException;
import jp.quatenex.common.android.notice.util.NoticePreference;

/**
 * Counts a board category's documents published after it was last read, and keeps the count in
 * "new_document_count_&lt;category&gt;".
 */
public class BoardNewDocumentCountTask extends NoticeAsyncTask<BoardNewCount> {

    /**
     * The %s slots are app id, category, the last read time and the comma-joined sub-categories.
     */
    public static final String BOARD_NEW_COUNT_URL = "/v1/%s/android/%s/documents/newCount?timestamp=%s&categories=%s";
    private String category;
    private ArrayList<String> categories;
    /**
     * Set in preApiExecute and read in getApiResult; CustomAsyncTask hands the background work to
     * the pool only after preApiExecute has returned.
     */
    private long timestamp;

    public BoardNewDocumentCountTask(String category, ArrayList<String> categories, LineNoticeCallback<BoardNewCount> actualCallback) {
        super(actualCallback);
        this.category = category;
        this.categories = categories;
    }

    @Override
    protected NoticeCallbackResult<BoardNewCount> preApiExecute() {
        // 0 when the category was never read, so every document counts.
        try {
            // Reading preferences throws IllegalStateException when no context is set. That
            // becomes an ILLEGAL_PARAMETER result, which ends the task without a request.
            timestamp = NoticePreference.getLong("board_request_timestamp_" + category, 0);
        } catch (IllegalStateException e) {
            return new NoticeCallbackResult<BoardNewCount>(new NoticeException(NoticeException.Type.ILLEGAL_PARAMETER, "context is null"));
        }
        return null;
    }

    @Override
    protected NoticeApiResultPack<BoardNewCount> getApiResult() {
        LineNoticeGetter<BoardNewCount> noticeGetter = new LineNoticeGetter<BoardNewCount>();
        noticeGetter.setJsonHandler(new NoticeJsonHandler<BoardNewCount>(new BoardNewCount()));
        // With categories null, joinCategories gives "", so for category "news" read at time 0 the
        // URL ends in "/news/documents/newCount?timestamp=0&categories=".
        return noticeGetter.getData(ApiHelper.getHost() + String.format(BOARD_NEW_COUNT_URL, LineNoticeConfig.getAppId(), category, timestamp, BoardDocumentListTask.joinCategories(categories)));
    }

    @Override
    protected void postExecute(NoticeCallbackResult<BoardNewCount> data) {
        if (data.isSuccess()) {
            // Saved only on success, so a failed request keeps the previous count. This runs
            // before the callback, so the callback can already read the new value.
            NoticePreference.saveInt("new_document_count_" + category, data.getResult().count);
        }
    }
}
