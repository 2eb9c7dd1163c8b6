/*
 * Fetches one help-category board document from the notice server and hands its raw JSON text to
 * the callback. getBoardHelpContent creates a task and starts it with executeParallel.
 * getApiResult builds the request URL and parses the response through HelpContentParser.
 * postExecute then records the request time for the "help" category and clears its new-document
 * count.
 */
package jp.quatenex.common.android.notice.board;

import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.api.ApiHelper;
import jp.quatenex.common.android.notice.api.LineNoticeGetter;
import jp.quatenex.common.android.notice.bo.NoticeAsyncTask;
import jp.quatenex.common.android.notice.handler.NoticeJsonHandler;
import jp.quatenex.common.android.notice.handler.NoticeJsonParser;
import jp.quatenex.common.android.notice.model.NoticeApiResultPack;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.util.NoticePreference;

import org.json.JSONException;
import org.json.JSONObject;

public class BoardHelpContentTask extends NoticeAsyncTask<String> {

    /**
     * The placeholders are filled with the app id, the category and the document id, in that
     * order, and the result is appended to ApiHelper.getHost(); for document id "42" the path
     * becomes /v1/<appId>/android/help/document/42.
     */
    public static final String BOARD_HELP_CONTENT_URL = "/v1/%s/android/%s/document/%s";
    private String documentId;
    private String category = "help";

    public BoardHelpContentTask(String documentId, LineNoticeCallback<String> actualCallback) {
        super(actualCallback);
        this.documentId = documentId;
    }

    public static void getBoardHelpContent(String documentIdStr, final LineNoticeCallback<String> actualCallback) {
        new BoardHelpContentTask(documentIdStr, actualCallback).executeParallel();
    }

    @Override
    protected NoticeApiResultPack<String> getApiResult() {
        LineNoticeGetter<String> noticeGetter = new LineNoticeGetter<String>();
        noticeGetter.setJsonHandler(new NoticeJsonHandler<String>(new HelpContentParser()));
        return noticeGetter.getData(ApiHelper.getHost() + String.format(BOARD_HELP_CONTENT_URL, LineNoticeConfig.getAppId(), category, documentId));
    }

    @Override
    protected void postExecute(NoticeCallbackResult<String> data) {
        if (data.isSuccess()) {
            // Both preference keys end with the category, so only the "help" entries change. A
            // failed request leaves the stored timestamp and count untouched.
            NoticePreference.saveLong("board_request_timestamp_" + category, System.currentTimeMillis());
            NoticePreference.saveInt("new_document_count_" + category, 0);
        }
    }

    public final class HelpContentParser extends NoticeJsonParser<String> {
        @Override
        public JSONObject parseToJson(String data) throws JSONException {
            return new JSONObject(data);
        }

        @Override
        public String parseToModel(String jsonText) throws JSONException {
            return jsonText;
        }
    }
}
