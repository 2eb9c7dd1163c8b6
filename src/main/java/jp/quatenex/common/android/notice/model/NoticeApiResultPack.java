package jp.quatenex.common.android.notice.model;

/**
 * What a request brought back: the parsed model, or the exception that stopped it.
 */
public class NoticeApiResultPack<T> {

    private final T result;
    private final NoticeException exception;

    public NoticeApiResultPack(T result) {
        this.result = result;
        this.exception = null;
    }

    public NoticeApiResultPack(NoticeException exception) {
        this.result = null;
        this.exception = exception;
    }

    public T getResult() {
        return result;
    }

    public NoticeException getException() {
        return exception;
    }
}
