package jp.quatenex.common.android.notice.bo;

import jp.quatenex.common.android.notice.LineNoticeCallback;
import jp.quatenex.common.android.notice.commons.CustomAsyncTask;
import jp.quatenex.common.android.notice.model.NoticeApiResultPack;
import jp.quatenex.common.android.notice.model.NoticeCallbackResult;

/**
 * One server request: preApiExecute on the calling thread (a non-null result ends the task with
 * it), getApiResult on a pooled thread, then postExecute and the callback on the main thread.
 */
public abstract class NoticeAsyncTask<T> extends CustomAsyncTask<Void, Void, NoticeCallbackResult<T>> {

    private final LineNoticeCallback<T> callback;

    private NoticeCallbackResult<T> preResult;

    public NoticeAsyncTask(LineNoticeCallback<T> callback) {
        this.callback = callback;
    }

    public void executeParallel() {
        execute();
    }

    /**
     * Checks made before the request; null lets the request go.
     */
    protected NoticeCallbackResult<T> preApiExecute() {
        return null;
    }

    protected abstract NoticeApiResultPack<T> getApiResult();

    /**
     * Runs on the main thread before the callback hears the result.
     */
    protected void postExecute(NoticeCallbackResult<T> result) {
    }

    @Override
    protected void onPreExecute() {
        preResult = preApiExecute();
    }

    @Override
    protected NoticeCallbackResult<T> doInBackground(Void... params) {
        if (preResult != null) {
            return preResult;
        }
        return new NoticeCallbackResult<T>(getApiResult());
    }

    @Override
    protected void onPostExecute(NoticeCallbackResult<T> result) {
        postExecute(result);
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
