package jp.quatenex.common.android.notice.model;

/**
 * A "lan://host?query" link split into its host and query.
 */
public class LanSchmePair {

    public final String host;
    public final String query;

    public LanSchmePair(String host, String query) {
        this.host = host;
        this.query = query;
    }

    /**
     * The link again, for example "lan://event?id=3"; an empty query adds no "?".
     */
    public String getFullScheme() {
        return "lan://" + host + (query == null || query.length() == 0 ? "" : "?" + query);
    }
}
