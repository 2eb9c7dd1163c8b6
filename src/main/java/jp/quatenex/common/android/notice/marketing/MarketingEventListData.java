package jp.quatenex.common.android.notice.marketing;

import java.util.ArrayList;

import jp.quatenex.common.android.notice.commons.StringUtils;
import jp.quatenex.common.android.notice.handler.NoticeJsonParser;
import jp.quatenex.common.android.notice.util.ModeToString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketingEventListData extends NoticeJsonParser<MarketingEventListData> {
    
    public int count;
    public long timestamp;
    public long lastRv;
    public ArrayList<MarketingEventData> notifications;

    @Override
    public MarketingEventListData parseToModel(String jsonText) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonText);
        // All list fields are read from the nested "result" object, not from the top level of the
        // response. A reply without it, such as an error, throws JSONException.
        jsonObject = jsonObject.getJSONObject("result");
        lastRv = jsonObject.optLong("lastRv");
        count = jsonObject.optInt("count");
        timestamp = jsonObject.optLong("timestamp");
        
        JSONArray jsonNotifications = jsonObject.optJSONArray("notifications");
        
        // Stays null when the array is absent. If the array is present but has no usable entries,
        // the result is an empty list instead.
        if (null != jsonNotifications) {
            notifications = new ArrayList<MarketingEventData>(4);
            for (int i = 0; i < jsonNotifications.length(); i++) {
                // optString returns "null" for null entries, so those are skipped by isNull, and
                // empty ones by isNotEmpty. Each remaining entry is parsed into a fresh
                // MarketingEventData.
                String jsonNoti = jsonNotifications.optString(i);
                
                if (!jsonNotifications.isNull(i) && StringUtils.isNotEmpty(jsonNoti)) {
                    notifications.add(new MarketingEventData().parseToModel(jsonNoti));
                }
            }
        }
        
        return this;
    }

    @Override
    public JSONObject parseToJson(MarketingEventListData dataObject) throws JSONException {
        return null;
    }
    
    @Override
    public String toString() {
        return ModeToString.Mode2String(this);
    }
}
