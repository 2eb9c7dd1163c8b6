package jp.quatenex.common.android.notice.util;

/**
 * Makes versions comparable: a fixed number of numeric parts.
 */
public final class VersionUtil {

    private VersionUtil() {
    }

    /**
     * The first count parts of version, each cut to its leading digits, missing parts as 0; for
     * example ("7.1.2.9", 3) gives "7.1.2", ("15", 3) gives "15.0.0" and ("2.3b", 2) gives "2.3".
     */
    public static String getNormalizedVersion(String version, int count) {
        String[] parts = version == null ? new String[0] : version.split("\\.");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            String digits = i < parts.length ? parts[i].replaceAll("^(\\d*).*$", "$1") : "";
            if (i > 0) {
                sb.append(".");
            }
            sb.append(digits.length() == 0 ? "0" : digits);
        }
        return sb.toString();
    }
}
