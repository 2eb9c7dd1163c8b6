/*
 * Success depends only on whether an exception is held. A pack that holds a result gives success;
 * a pack or constructor with an exception gives failure, with a null result.
 */
package jp.quatenex.common.android.notice.model;

/**
 * What a {@link jp.quatenex.common.android.notice.LineNoticeCallback} hears: the result, or the
 * exception when the request failed.
 */
public class NoticeCallbackResult<T> {

    /**
     * Not final so that setResult can replace the result later; that does not change isSuccess.
     */
    private T result;
    private final NoticeException exception;

    public NoticeCallbackResult(NoticeException exception) {
        this.exception = exception;
    }

    public NoticeCallbackResult(NoticeApiResultPack<T> pack) {
        this.result = pack.getResult();
        this.exception = pack.getException();
    }

    public boolean isSuccess() {
        // A pack that holds a null result and no exception still counts as success.
        return exception == null;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public NoticeException getException() {
        return exception;
    }

    @Override
    public String toString() {
        return isSuccess() ? "success: " + result : "failure: " + exception;
    }
}
