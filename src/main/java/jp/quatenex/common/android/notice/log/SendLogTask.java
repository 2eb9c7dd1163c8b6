/*
 * Sends a log request for a sub-category and id, then logs the reply. preApiExecute checks that a
 * context can be obtained from LineNoticeConfig and returns an error result if that lookup throws.
 * getApiResult requests the send-log URL built from the two constructor values and keeps the
 * response body as a plain string. postExecute writes the final result to the debug log.
 */
package jp.quatenex.common.android.notice.log;

import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.api.ApiHelper;
import jp.quatenex.common.android.notice.api.LineNoticeGetter;
import jp.quatenex.common.android.notice.bo.NoticeAsyncTask;
import jp.quatenex.common.android.notice.commons.LogObject;
import jp.quatenex.common.android.notice.handler.NoticeJsonHandler;
import jp.quatenex.common.android.notice.handler.NoticeJsonParser;
import jp.quatenex.common.android.notice.model.NoticeApiResultPack;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;
import jp.quatenex.common.android.notice.model.NoticeException;

import org.json.JSONException;
import org.json.JSONObject;

public class SendLogTask extends NoticeAsyncTask<String>{

    private static LogObject log = new LogObject("LAN-SendLogTask");
    
    private String subCategory;
    
    private String id;
    
    public SendLogTask(String subCategory, String id, LineNoticeCallback<String> callback) {
        super(callback);
        this.subCategory = subCategory;
        this.id = id;
    }

    @Override
    protected NoticeCallbackResult<String> preApiExecute() {
        
        try {
            // The returned context is discarded; the call only serves to detect whether the lookup
            // throws.
            LineNoticeConfig.getContext();
        } catch (Exception e) {
            log.error("SendLogTask context is null");
            return new NoticeCallbackResult<String>(new NoticeException(NoticeException.Type.ILLEGAL_PARAMETER, "context is null"));
        }
        
        // Null means the check passed; only the failure branch returns a result.
        return null;
    }
    
    @Override
    protected NoticeApiResultPack<String> getApiResult() {
        
        LineNoticeGetter<String> getter = new LineNoticeGetter<String>();
        
        getter.setJsonHandler(new NoticeJsonHandler<String>(new NoticeJsonParser<String>() {

            @Override
            public JSONObject parseToJson(String dataObject) throws JSONException {
                return new JSONObject(dataObject);
            }

            @Override
            public String parseToModel(String jsonText) throws JSONException {
                // The response text is returned unchanged, so the task's String result is the raw
                // body.
                return jsonText;
            }}));
        
        return getter.getData(ApiHelper.getSendLogUrl(subCategory, id));
    }

    @Override
    protected void postExecute(NoticeCallbackResult<String> result) {
        log.debug(result);
    }
    
}
