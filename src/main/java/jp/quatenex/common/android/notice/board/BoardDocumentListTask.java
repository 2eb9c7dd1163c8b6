package jp.quatenex.common.android.notice.board;

import android.net.Uri;

import java.util.ArrayList;

import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.api.ApiHelper;
import jp.quatenex.common.android.notice.api.LineNoticeGetter;
import jp.quatenex.common.android.notice.board.model.DocumentList;
import jp.quatenex.common.android.notice.bo.NoticeAsyncTask;
import jp.quatenex.common.android.notice.handler.NoticeJsonHandler;
import jp.quatenex.common.android.notice.model.NoticeApiResultPack;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.model.NoticeException;
import jp.quatenex.common.android.notice.util.NoticePreference;

/**
 * Fetches one page of a board category's documents, optionally only of some sub-categories. With
 * updateTimestamp, a successful fetch marks the category read, as BoardHelpContentTask does.
 */
public class BoardDocumentListTask extends NoticeAsyncTask<DocumentList> {

    /**
     * The %s slots are app id, category, nextSeq and the comma-joined sub-categories.
     */
    public static final String BOARD_DOCUMENT_LIST_URL = "/v1/%s/android/%s/documents?nextSeq=%s&categories=%s";
    private String category;
    private long nextSeq;
    private boolean updateTimestamp;
    private ArrayList<String> categories;

    public BoardDocumentListTask(String category, long nextSeq, boolean updateTimestamp, ArrayList<String> categories, LineNoticeCallback<DocumentList> actualCallback) {
        super(actualCallback);
        this.category = category;
        this.nextSeq = nextSeq;
        this.updateTimestamp = updateTimestamp;
        this.categories = categories;
    }

    @Override
    protected NoticeCallbackResult<DocumentList> preApiExecute() {
        // postExecute writes the preferences, which need the context.
        try {
            LineNoticeConfig.getContext();
        } catch (IllegalStateException e) {
            return new NoticeCallbackResult<DocumentList>(new NoticeException(NoticeException.Type.ILLEGAL_PARAMETER, "context is null"));
        }
        return null;
    }

    @Override
    protected NoticeApiResultPack<DocumentList> getApiResult() {
        LineNoticeGetter<DocumentList> noticeGetter = new LineNoticeGetter<DocumentList>();
        noticeGetter.setJsonHandler(new NoticeJsonHandler<DocumentList>(new DocumentList()));
        return noticeGetter.getData(ApiHelper.getHost() + String.format(BOARD_DOCUMENT_LIST_URL, LineNoticeConfig.getAppId(), category, nextSeq, joinCategories(categories)));
    }

    @Override
    protected void postExecute(NoticeCallbackResult<DocumentList> data) {
        // The same keys as BoardHelpContentTask, so BoardNewDocumentCountTask counts from here.
        if (data.isSuccess() && updateTimestamp) {
            NoticePreference.saveLong("board_request_timestamp_" + category, System.currentTimeMillis());
            NoticePreference.saveInt("new_document_count_" + category, 0);
        }
    }

    /**
     * "" for null, else the names joined by "," with each URL-encoded.
     */
    static String joinCategories(ArrayList<String> categories) {
        StringBuilder sb = new StringBuilder();
        if (categories != null) {
            for (String name : categories) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(Uri.encode(name));
            }
        }
        return sb.toString();
    }
}
