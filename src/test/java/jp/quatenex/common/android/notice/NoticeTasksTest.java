/*
 * Runs the board, help and log tasks against a local NoticeServer, with LineNoticeConfig set to
 * its host, the app id "demo" and the user "player-1". State kept between calls lives in the
 * "line_notice" shared preferences. For each board they hold the time it was last read and the
 * last new-document count, and the tests check when these keys are written or left alone. list and
 * newCount run a task with executeParallel, wait through NoticeWait and require success before
 * returning. The error tests check the NoticeException type for a missing context, server errors,
 * a failed connection and answers that cannot be parsed.
 */
package jp.quatenex.common.android.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import jp.quatenex.common.android.notice.api.ApiHelper;
import jp.quatenex.common.android.notice.board.BoardDocumentListTask;
import jp.quatenex.common.android.notice.board.BoardHelpContentTask;
import jp.quatenex.common.android.notice.board.BoardNewDocumentCountTask;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.board.model.DocumentList;
import jp.quatenex.common.android.notice.handler.NoticeJsonHandler;
import jp.quatenex.common.android.notice.model.NoticeApiResultPack;
import jp.quatenex.common.android.notice.model.NoticeException;
import jp.quatenex.common.android.notice.util.codec.ByteUtils;
import jp.quatenex.noticeserver.NoticeServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeTasksTest {
    private NoticeServer server;
    private SharedPreferences prefs;
    /**
     * These are five categories; documents in "Others" fall outside them, as the count test shows.
     */
    private final ArrayList<String> categories = new ArrayList<>(Arrays.asList("Event", "Important", "Campaign", "Update", "Maintenance"));

    @Before
    public void setUp() throws Exception {
        server = NoticeServer.start();
        LineNoticeConfig.setContext(RuntimeEnvironment.getApplication());
        LineNoticeConfig.setHost(server.getHost());
        LineNoticeConfig.setAppId("demo");
        LineNoticeConfig.setUserId("player-1");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("line_notice", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * updateTimestamp decides whether the call records a read time; the assertion message is the
     * callback result, so a failure shows what came back.
     */
    private DocumentList list(long nextSeq, boolean updateTimestamp) throws Exception {
        NoticeWait<DocumentList> wait = new NoticeWait<>();
        new BoardDocumentListTask("notice", nextSeq, updateTimestamp, categories, wait).executeParallel();
        assertTrue(String.valueOf(wait.get()), wait.result.isSuccess());
        return wait.result.getResult();
    }

    private int newCount() throws Exception {
        NoticeWait<BoardNewCount> wait = new NoticeWait<>();
        new BoardNewDocumentCountTask("notice", categories, wait).executeParallel();
        assertTrue(String.valueOf(wait.get()), wait.result.isSuccess());
        return wait.result.getResult().count;
    }

    @Test
    public void configPointsRequestsAtTheServerAndCachesTheUserHash() throws Exception {
        // The expected hash is SHA-256 over "player-1" followed by "demo", since update takes the
        // user id and digest the app id, written as hex.
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update("player-1".getBytes());
        String hash = ByteUtils.bytesToHex(sha.digest("demo".getBytes()));
        // The log URL is the host, /v1, the app id, android/log, the log type and the id, with the
        // hash as userHash; building it also caches the hash.
        assertEquals(server.getHost() + "/v1/demo/android/log/close/7?userHash=" + hash, ApiHelper.getSendLogUrl("close", "7"));
        assertEquals(hash, LineNoticeConfig.getUserHashCache());
        // With the context set to null, getContext throws IllegalStateException instead of
        // returning null.
        LineNoticeConfig.setContext(null);
        try {
            LineNoticeConfig.getContext();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void boardListPagesBySeqAndMarksTheBoardRead() throws Exception {
        DocumentList first = list(0, false);
        // The first page holds 105, 104 and 103 in falling order and reports another page; with
        // updateTimestamp false, no read time is stored.
        assertEquals(Arrays.asList(105L, 104L, 103L), Arrays.asList(first.documents.get(0).id, first.documents.get(1).id, first.documents.get(2).id));
        assertTrue(first.hasNext);
        assertFalse(prefs.contains("board_request_timestamp_notice"));

        // A stored count of 4 shows that the second call resets it to 0.
        prefs.edit().putInt("new_document_count_notice", 4).apply();
        long before = System.currentTimeMillis();
        // first.nextSeq fetches the last two documents, and hasNext is false; updateTimestamp true
        // stores a read time no earlier than the time taken just before the call.
        DocumentList second = list(first.nextSeq, true);
        assertEquals(2, second.documents.size());
        assertEquals("Important", second.documents.get(1).category);
        assertFalse(second.hasNext);
        assertTrue(prefs.getLong("board_request_timestamp_notice", 0) >= before);
        assertEquals(0, prefs.getInt("new_document_count_notice", -1));
    }

    @Test
    public void newCountIsOfDocumentsAfterTheLastRead() throws Exception {
        // Never read: every document of the categories counts ("Others" is left out).
        assertEquals(5, newCount());
        // The count is saved under new_document_count_notice as well as returned.
        assertEquals(5, prefs.getInt("new_document_count_notice", -1));
        // Read between documents 103 and 104.
        prefs.edit().putLong("board_request_timestamp_notice", 1720000000000L).apply();
        // Only documents newer than that read time count, giving 2.
        assertEquals(2, newCount());
        // Listing with updateTimestamp true stores the current time, after which no document is
        // newer and the count is 0.
        list(0, true);
        assertEquals(0, newCount());
    }

    @Test
    public void helpContentIsTheRawDocumentAndMarksHelpRead() throws Exception {
        prefs.edit().putInt("new_document_count_help", 2).apply();
        NoticeWait<String> wait = new NoticeWait<>();
        BoardHelpContentTask.getBoardHelpContent("202", wait);
        // The help task returns the raw JSON text with the document under "result". It also stores
        // a positive help read time and resets the help count from 2 to 0.
        JSONObject document = new JSONObject(wait.get().getResult()).getJSONObject("result");
        assertEquals("A purchase did not arrive", document.getString("title"));
        assertTrue(document.getString("body").contains("restored"));
        assertTrue(prefs.getLong("board_request_timestamp_help", 0) > 0);
        assertEquals(0, prefs.getInt("new_document_count_help", -1));
    }

    @Test
    public void sendLogIsRecordedByTheServer() throws Exception {
        NoticeWait<String> wait = new NoticeWait<>();
        LineNotice.sendLog("notice", "103", wait);
        // The server answers with a count of 1 and records the log as the type, the id and the
        // cached user hash.
        assertEquals(1, new JSONObject(wait.get().getResult()).getJSONObject("result").getInt("count"));
        assertEquals(Arrays.asList("notice", "103", LineNoticeConfig.getUserHashCache()), Arrays.asList(server.logs.get(0)));
    }

    @Test
    public void withoutContextTasksEndBeforeAnyRequest() throws Exception {
        // Without a context, each task ends in ILLEGAL_PARAMETER, and the empty server log shows
        // that none of them sent a request; the category lists here are null.
        LineNoticeConfig.setContext(null);
        NoticeWait<String> log = new NoticeWait<>();
        LineNotice.sendLog("notice", "103", log);
        NoticeWait<DocumentList> list = new NoticeWait<>();
        new BoardDocumentListTask("notice", 0, true, null, list).executeParallel();
        NoticeWait<BoardNewCount> count = new NoticeWait<>();
        new BoardNewDocumentCountTask("notice", null, count).executeParallel();
        assertEquals(NoticeException.Type.ILLEGAL_PARAMETER, log.get().getException().getType());
        assertEquals(NoticeException.Type.ILLEGAL_PARAMETER, list.get().getException().getType());
        assertEquals(NoticeException.Type.ILLEGAL_PARAMETER, count.get().getException().getType());
        assertTrue(server.logs.isEmpty());
    }

    @Test
    public void serverAndNetworkErrorsLeaveThePreferences() throws Exception {
        NoticeWait<String> missing = new NoticeWait<>();
        // An unknown help id gives SERVER, and no help read time is saved.
        BoardHelpContentTask.getBoardHelpContent("999", missing);
        assertEquals(NoticeException.Type.SERVER, missing.get().getException().getType());
        assertFalse(prefs.contains("board_request_timestamp_help"));

        // An app id unknown to the server also gives SERVER, with no notice read time stored.
        LineNoticeConfig.setAppId("other");
        NoticeWait<DocumentList> unknownApp = new NoticeWait<>();
        new BoardDocumentListTask("notice", 0, true, null, unknownApp).executeParallel();
        assertEquals(NoticeException.Type.SERVER, unknownApp.get().getException().getType());
        assertFalse(prefs.contains("board_request_timestamp_notice"));

        // The request to this host fails as NETWORK, and no count is saved.
        LineNoticeConfig.setHost("http://127.0.0.1:1");
        NoticeWait<BoardNewCount> down = new NoticeWait<>();
        new BoardNewDocumentCountTask("notice", null, down).executeParallel();
        assertEquals(NoticeException.Type.NETWORK, down.get().getException().getType());
        assertFalse(prefs.contains("new_document_count_notice"));
    }

    @Test
    public void answersThatAreNoEnvelopeFailToParse() {
        // Text that is not JSON, and JSON without the result envelope, both end as PARSE
        // exceptions.
        NoticeApiResultPack<DocumentList> html = new NoticeJsonHandler<>(new DocumentList()).handle("<html>busy</html>");
        assertEquals(NoticeException.Type.PARSE, html.getException().getType());
        NoticeApiResultPack<BoardNewCount> noResult = new NoticeJsonHandler<>(new BoardNewCount()).handle("{\"count\":3}");
        assertEquals(NoticeException.Type.PARSE, noResult.getException().getType());
    }
}
