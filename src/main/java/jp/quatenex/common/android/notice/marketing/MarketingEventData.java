/*
 * Holds one marketing event parsed from JSON. parseToModel reads each field with opt lookups, so a
 * missing key leaves 0, an empty string or false rather than failing. dpi and the targets list are
 * filled only when their keys hold an object or an array. Targets go through getTargets, which
 * turns each array element into a NotificationTarget via toNotificationTargetFromJson, and every
 * top-level key is also copied as text into reserveMap. parseToModel fills this instance and
 * returns it, so MarketingEventListData creates a new instance for each entry.
 */
package jp.quatenex.common.android.notice.marketing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.quatenex.common.android.notice.handler.NoticeJsonParser;
import jp.quatenex.common.android.notice.notification.model.NotificationTarget;
import jp.quatenex.common.android.notice.util.ModeToString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 이벤트 마케팅의 각 이벤트
 */
public class MarketingEventData extends NoticeJsonParser<MarketingEventData> {
    
    private static final String NOTIFICATION_JSON_KEY_TARGETS = "targets";
    
    private static final String NOTIFICATION_TARGET_JSON_KEY_TYPE = "type";
    
    private static final String NOTIFICATION_TARGET_JSON_KEY_VALUE = "value";

    private static final String NOTIFICATION_TARGET_JSON_KEY_CONDITION = "condition";

    public long id;
    public long revision;
    public String title;
    public long open;
    public long close;
    public String type;
    public String format;
    public boolean immediately;
    public boolean startupOnly;
    public boolean repeat;
    public String status;
    public Map<String, String> dpi;
    public String bgType;
    public long exposureTime;
    public String keywords;
    public String linkUrl;
    /**
     * Stays null when the JSON has no targets array; it is read through getTargets().
     */
    private List<NotificationTarget> targets;
    /** 이벤트 JSON의 모든 키와 값(문자열) */ 
    public Map<String, String> reserveMap;
    
    
    /**
     * JSon 형식의 Targets 값을 Target List 형식으로 변환한다.
     * @param jsonTargets
     * @return List<NotificationTarget>
     * @throws JSONException
     */
    private static List<NotificationTarget> getTargets(JSONArray jsonTargets) throws JSONException {
        // Keeps the array order; an empty array yields an empty list, not null.
        List<NotificationTarget> list = new ArrayList<NotificationTarget>();
        
        for (int i = 0; i < jsonTargets.length(); i++) {
            // Each element must be a JSON object; it is serialized to text and parsed again by the
            // helper below.
            list.add(toNotificationTargetFromJson(((JSONObject) jsonTargets.get(i)).toString()));
        }
        
        return list;
    }
    
    
    private static NotificationTarget toNotificationTargetFromJson(String jsonText) throws JSONException {
        final JSONObject jsonObject = new JSONObject(jsonText);
        final NotificationTarget notificationTarget = new NotificationTarget();
        // Unlike the event fields, type, value and condition use getString, so a target missing
        // any of them throws JSONException and aborts the whole parse.
        notificationTarget.setType(jsonObject.getString(NOTIFICATION_TARGET_JSON_KEY_TYPE));
        notificationTarget.setValue(jsonObject.getString(NOTIFICATION_TARGET_JSON_KEY_VALUE));
        notificationTarget.setCondition(jsonObject.getString(NOTIFICATION_TARGET_JSON_KEY_CONDITION));

        return notificationTarget;
    }
    

    public List<NotificationTarget> getTargets() {
        return targets;
    }
    
    
    @Override
    public MarketingEventData parseToModel(String jsonText) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonText);
        
        id = jsonObject.optLong("id");
        revision = jsonObject.optLong("revision");
        title = jsonObject.optString("title");
        open = jsonObject.optLong("open");
        close = jsonObject.optLong("close");
        type = jsonObject.optString("type");
        format = jsonObject.optString("format");
        immediately = jsonObject.optBoolean("immediately");
        startupOnly = jsonObject.optBoolean("startupOnly");
        repeat = jsonObject.optBoolean("repeat");
        status = jsonObject.optString("status");
        
        JSONObject jsonDpi = jsonObject.optJSONObject("dpi");
        // Without a dpi object the field keeps its earlier value, which is null on a fresh
        // instance.
        if (null != jsonDpi) {
            Iterator<String> iterator = jsonDpi.keys();
            String key, value;
            dpi = new HashMap<String, String>(3);
            while (iterator.hasNext()) {
                key = iterator.next();
                // Values are stored as text; a numeric dpi entry such as 2 becomes "2".
                value = jsonDpi.optString(key);
                dpi.put(key, value);
            }
        }
        
        bgType = jsonObject.optString("bgType");
        exposureTime = jsonObject.optLong("exposureTime");
        keywords = jsonObject.optString("keywords");
        linkUrl = jsonObject.optString("linkUrl");
        
        JSONArray jsonTargets = jsonObject.optJSONArray(NOTIFICATION_JSON_KEY_TARGETS);
        if (null != jsonTargets) {
            targets = MarketingEventData.getTargets(jsonTargets);
        }
        
        // 예비 필드: 모든 키를 문자열로 보관 
        Iterator<String> iterator = jsonObject.keys();
        // Created anew on every parse, so keys from an earlier parse do not linger.
        reserveMap = new HashMap<String, String>(8);
        String key, value;
        while (iterator.hasNext()) {
            key = iterator.next();
            // Keys already mapped to fields above are included too; nested objects and arrays such
            // as dpi are kept as their JSON text.
            value = jsonObject.optString(key);
            
            reserveMap.put(key, value);
        }
        
        return this;
    }
    
    @Override
    public JSONObject parseToJson(MarketingEventData model) throws JSONException {
        return null;
    }
    
    @Override
    public String toString() {
        return ModeToString.Mode2String(this);
    }
}
