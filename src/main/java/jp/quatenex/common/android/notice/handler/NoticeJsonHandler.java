package jp.quatenex.common.android.notice.handler;

import org.json.JSONException;
import org.json.JSONObject;

import jp.quatenex.common.android.notice.model.NoticeApiResultPack;
import jp.quatenex.common.android.notice.model.NoticeException;

/**
 * Hands a server answer to its parser. An answer that is no JSON object, or that the parser can't
 * read, becomes a PARSE failure.
 */
public class NoticeJsonHandler<T> {

    private final NoticeJsonParser<T> parser;

    public NoticeJsonHandler(NoticeJsonParser<T> parser) {
        this.parser = parser;
    }

    public NoticeApiResultPack<T> handle(String jsonText) {
        try {
            new JSONObject(jsonText);
            return new NoticeApiResultPack<T>(parser.parseToModel(jsonText));
        } catch (JSONException | RuntimeException e) {
            return new NoticeApiResultPack<T>(new NoticeException(NoticeException.Type.PARSE, String.valueOf(e.getMessage()), e));
        }
    }
}
