/*
 * Reads the count from the "count" field of the nested "result" object into this same instance and
 * returns it, so each parse overwrites the previous count.
 */
package jp.quatenex.common.android.notice.board.model;

import jp.quatenex.common.android.notice.handler.NoticeJsonParser;
import jp.quatenex.common.android.notice.util.ModeToString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The number of board documents published since the board was last read.
 */
public class BoardNewCount extends NoticeJsonParser<BoardNewCount> {

    public int count;

    @Override
    public BoardNewCount parseToModel(String jsonText) throws JSONException {
        // A missing "result" object or "count" field throws JSONException, which NoticeJsonHandler
        // turns into a PARSE failure.
        count = new JSONObject(jsonText).getJSONObject("result").getInt("count");
        return this;
    }

    @Override
    public JSONObject parseToJson(BoardNewCount dataObject) throws JSONException {
        return null;
    }

    @Override
    public String toString() {
        return ModeToString.Mode2String(this);
    }
}
