/*
 * One notice of the list, filled by parseToModel from one JSON object of the "notifications"
 * array. Its fields are set only while parsing. Equality and hash use the id alone, so a notice
 * from one list matches the same notice in a list fetched later.
 */
package jp.quatenex.common.android.notice.notification.model;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.notice.handler.NoticeJsonParser;
import jp.quatenex.common.android.notice.util.ModeToString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One notice of the notice list: a popup, a page or a banner.
 */
public class NotificationData extends NoticeJsonParser<NotificationData> {

    private int id;
    private NotificationType type;
    private String category;
    private String title;
    private String body;
    private long open;
    private long close;
    private String contentUrl;
    private boolean repeat;
    private int format;
    private String linkUrl;
    private String marketAppLink;
    /** The banner view this banner belongs to. */
    private String bannerViewId;
    private String imageUrl;
    /** User ids that may pass a maintenance. */
    private List<String> whiteList;

    public int getId() {
        return id;
    }

    public NotificationType getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public long getOpen() {
        return open;
    }

    public long getClose() {
        return close;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public int getFormat() {
        return format;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public String getMarketAppLink() {
        return marketAppLink;
    }

    public String getBannerViewId() {
        return bannerViewId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<String> getWhiteList() {
        return whiteList;
    }

    @Override
    public NotificationData parseToModel(String jsonText) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonText);

        // optInt gives 0 when "id" is missing, so every notice without an id shares id 0 and
        // counts as equal to the others.
        id = jsonObject.optInt("id");
        // getString throws when "type" is missing and valueOf throws when the value is not a
        // NotificationType name; either exception leaves this parse, so one bad entry fails the
        // whole list.
        type = NotificationType.valueOf(jsonObject.getString("type"));
        // optString gives "" for a missing field, never null; a category filter must therefore
        // contain "" to keep notices that have no category.
        category = jsonObject.optString("category");
        title = jsonObject.optString("title");
        body = jsonObject.optString("body");
        // Missing times read as 0. With close 0, the open-close check (now <= close) is false at
        // any present time, so such a notice is never shown.
        open = jsonObject.optLong("open");
        close = jsonObject.optLong("close");
        contentUrl = jsonObject.optString("contentUrl");
        repeat = jsonObject.optBoolean("repeat");
        format = jsonObject.optInt("format");
        linkUrl = jsonObject.optString("linkUrl");
        marketAppLink = jsonObject.optString("marketAppLink");
        bannerViewId = jsonObject.optString("bannerViewId");
        imageUrl = jsonObject.optString("imageUrl");

        // The white list is always non-null after parsing, empty when the field is absent, so
        // callers can call contains on it without a null check.
        whiteList = new ArrayList<String>();
        JSONArray jsonWhiteList = jsonObject.optJSONArray("whiteList");
        if (null != jsonWhiteList) {
            for (int i = 0; i < jsonWhiteList.length(); i++) {
                // optString turns non-string entries into their text, for example the number 123
                // becomes "123".
                whiteList.add(jsonWhiteList.optString(i));
            }
        }

        return this;
    }

    @Override
    public JSONObject parseToJson(NotificationData model) throws JSONException {
        return null;
    }

    /**
     * A notice is its id: the notice screen removes a notice it shows from a list the server sync
     * may have replaced since.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) is false.
        return o instanceof NotificationData && ((NotificationData) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returning the id keeps the hash consistent with equals, so equal notices land in the
        // same bucket of a HashMap or HashSet.
        return id;
    }

    @Override
    public String toString() {
        return ModeToString.Mode2String(this);
    }
}
