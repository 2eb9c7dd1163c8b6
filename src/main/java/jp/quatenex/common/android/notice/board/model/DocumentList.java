package jp.quatenex.common.android.notice.board.model;

import java.util.ArrayList;

import jp.quatenex.common.android.notice.handler.NoticeJsonParser;
import jp.quatenex.common.android.notice.util.ModeToString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of board documents, newest first, and the seq that asks for the next page.
 */
public class DocumentList extends NoticeJsonParser<DocumentList> {

    public ArrayList<Document> documents;
    /** Pass this as nextSeq to get the next page; 0 when hasNext is false. */
    public long nextSeq;
    public boolean hasNext;

    @Override
    public DocumentList parseToModel(String jsonText) throws JSONException {
        // The list fields are read from the nested "result" object, as in MarketingEventListData.
        JSONObject jsonObject = new JSONObject(jsonText).getJSONObject("result");
        nextSeq = jsonObject.optLong("nextSeq");
        hasNext = jsonObject.optBoolean("hasNext");

        JSONArray jsonDocuments = jsonObject.getJSONArray("documents");
        documents = new ArrayList<Document>(jsonDocuments.length());
        for (int i = 0; i < jsonDocuments.length(); i++) {
            JSONObject jsonDocument = jsonDocuments.getJSONObject(i);
            Document document = new Document();
            document.id = jsonDocument.optLong("id");
            document.seq = jsonDocument.optLong("seq");
            document.category = jsonDocument.optString("category");
            document.title = jsonDocument.optString("title");
            document.timestamp = jsonDocument.optLong("timestamp");
            documents.add(document);
        }
        return this;
    }

    @Override
    public JSONObject parseToJson(DocumentList dataObject) throws JSONException {
        return null;
    }

    @Override
    public String toString() {
        return ModeToString.Mode2String(this);
    }

    public static class Document {
        public long id;
        public long seq;
        public String category;
        public String title;
        public long timestamp;

        @Override
        public String toString() {
            return ModeToString.Mode2String(this);
        }
    }
}
