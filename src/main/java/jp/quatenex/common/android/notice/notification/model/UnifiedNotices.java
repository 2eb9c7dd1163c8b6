package jp.quatenex.common.android.notice.notification.model;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.notice.commons.StringUtils;
import jp.quatenex.common.android.notice.handler.NoticeJsonParser;
import jp.quatenex.common.android.notice.util.ModeToString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notice list: the notices in the order they are shown, and the banners.
 */
public class UnifiedNotices extends NoticeJsonParser<UnifiedNotices> {

    private List<NotificationData> notices = new ArrayList<NotificationData>();
    private List<NotificationData> banners = new ArrayList<NotificationData>();

    public UnifiedNotices() {
    }

    public UnifiedNotices(List<NotificationData> notices, List<NotificationData> banners) {
        this.notices = notices;
        this.banners = banners;
    }

    /**
     * The notices to show, in order. Right after parsing, every notice of the list.
     */
    public List<NotificationData> getNotices() {
        return notices;
    }

    public List<NotificationData> getBanners() {
        return banners;
    }

    @Override
    public UnifiedNotices parseToModel(String jsonText) throws JSONException {
        // The list is read from the "result" object of the response, like the marketing list.
        JSONObject jsonObject = new JSONObject(jsonText).getJSONObject("result");
        JSONArray jsonNotifications = jsonObject.optJSONArray("notifications");

        notices = new ArrayList<NotificationData>();
        if (null != jsonNotifications) {
            for (int i = 0; i < jsonNotifications.length(); i++) {
                String jsonNoti = jsonNotifications.optString(i);

                if (!jsonNotifications.isNull(i) && StringUtils.isNotEmpty(jsonNoti)) {
                    notices.add(new NotificationData().parseToModel(jsonNoti));
                }
            }
        }

        return this;
    }

    @Override
    public JSONObject parseToJson(UnifiedNotices model) throws JSONException {
        return null;
    }

    @Override
    public String toString() {
        return ModeToString.Mode2String(this);
    }
}
