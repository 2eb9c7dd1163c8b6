package jp.quatenex.common.android.notice.model;

/**
 * Why a notice request failed.
 */
public class NoticeException extends Exception {

    public enum Type {
        /** A setting or argument the request needs is missing. */
        ILLEGAL_PARAMETER,
        /** The server could not be reached or the connection broke. */
        NETWORK,
        /** The server answered with an HTTP error status. */
        SERVER,
        /** The answer is no JSON the parser can read. */
        PARSE
    }

    private final Type type;

    public NoticeException(Type type, String message) {
        super(message);
        this.type = type;
    }

    public NoticeException(Type type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "NoticeException " + type + ": " + getMessage();
    }
}
