/*
 * Null-tolerant emptiness checks; a string of only spaces counts as not empty.
 */
package jp.quatenex.common.android.notice.commons;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
