package jp.quatenex.common.android.notice.handler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a server answer into a model and a model back into JSON.
 */
public abstract class NoticeJsonParser<T> {

    public abstract JSONObject parseToJson(T dataObject) throws JSONException;

    public abstract T parseToModel(String jsonText) throws JSONException;
}
