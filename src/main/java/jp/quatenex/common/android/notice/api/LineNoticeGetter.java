/*
 * Sends a GET with a 10-second connect and read timeout, reads the whole body as UTF-8 text and
 * passes it to the json handler, whose result pack is returned. A status other than 200 or an
 * IOException, including a malformed URL, comes back as a failure pack rather than a thrown
 * exception. The handler must be set with setJsonHandler before getData is called. The connection
 * is disconnected on every path that returns.
 */
package jp.quatenex.common.android.notice.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.quatenex.common.android.notice.commons.LogObject;
import jp.quatenex.common.android.notice.handler.NoticeJsonHandler;
import jp.quatenex.common.android.notice.model.NoticeApiResultPack;
import jp.quatenex.common.android.notice.model.NoticeException;

/**
 * Sends one GET to the notice server and parses the answer through its json handler.
 */
public class LineNoticeGetter<T> {

    private static LogObject log = new LogObject("LAN-Getter");

    /**
     * Applied separately to connecting and to each read, so a stalled server ends the request
     * after about 10 seconds at either stage.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private NoticeJsonHandler<T> jsonHandler;

    public void setJsonHandler(NoticeJsonHandler<T> jsonHandler) {
        this.jsonHandler = jsonHandler;
    }

    /**
     * An unreachable server gives a NETWORK failure, a status other than 200 a SERVER failure.
     */
    public NoticeApiResultPack<T> getData(String url) {
        log.debug("GET " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("GET");

            // getResponseCode is what actually sends the request, so an unreachable host throws
            // IOException here and becomes a NETWORK failure below.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // The message carries the status and URL, for example "HTTP 404 " followed by the
                // URL.
                return new NoticeApiResultPack<T>(new NoticeException(NoticeException.Type.SERVER, "HTTP " + code + " " + url));
            }
            return jsonHandler.handle(read(connection.getInputStream()));
        } catch (IOException e) {
            return new NoticeApiResultPack<T>(new NoticeException(NoticeException.Type.NETWORK, e.toString(), e));
        } finally {
            // connection stays null when building the URL or opening the connection throws, hence
            // the check.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two reads still decodes correctly.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            // Runs even when a read throws, so the stream is closed on failure too.
            in.close();
        }
    }
}
