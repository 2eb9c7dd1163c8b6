/*
 * Downloads an image and stores it for a notification. doInBackground reads the whole body at
 * imageUrl into a byte array, and onPostExecute passes a non-null result to
 * NotificationPrefDBHelper, keyed by the URL and the notification id. An empty URL, a malformed
 * URL or any I/O error yields null, so nothing is stored.
 */
package jp.quatenex.common.android.notice.notification;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.commons.CustomAsyncTask;
import jp.quatenex.common.android.notice.commons.LogObject;
import jp.quatenex.common.android.notice.commons.StringUtils;
import jp.quatenex.common.android.notice.notification.db.NotificationPrefDBHelper;

public class ImageDownloadTask extends CustomAsyncTask<Void, Void, byte[]> {
    
    private static LogObject log = new LogObject("LAN-ImageDownloadTask");
    
    String imageUrl;
    long notiId;

    public ImageDownloadTask(String imageUrl, long notiId) {
        this.imageUrl = imageUrl;
        this.notiId = notiId;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected byte[] doInBackground(Void... params) {
        return downloadImage();
    }

    @Override
    protected void onPostExecute(byte[] result) {
        // 다운로드된 이미지를 DB에 저장
        if (null != result) {
            // Writing needs LineNoticeConfig's context; the DB helper is built just for this one
            // insert.
            new NotificationPrefDBHelper(LineNoticeConfig.getContext()).insertBannerImg(imageUrl, notiId, result);
        }
        super.onPostExecute(result);
    }
    
    private byte[] downloadImage() {
        log.info("downloadImage imageUrl:" + imageUrl);
        
        // Checked before any connection is opened, so an empty URL costs no network call.
        if (StringUtils.isEmpty(imageUrl)) {
            Log.e("error", "ImageDownloadTask downloadImage imageUrl is null!" ); 
            return null;
        }
        long startTime = System.currentTimeMillis();
        byte[] imageData = null;
        InputStream in = null;
        ByteArrayOutputStream byteArrayStream = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl.trim());
            connection = (HttpURLConnection) url.openConnection();
        
            in = new BufferedInputStream(connection.getInputStream());
            byteArrayStream = new ByteArrayOutputStream();
            
            // A 1 MiB buffer; the loop below appends each chunk, so images larger than the buffer
            // are still read whole.
            byte[] bytes = new byte[1024 * 1024];
            int count = 0;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((count = in.read(bytes)) > 0) {
                byteArrayStream.write(bytes, 0, count);
            }
            // Only reached when every read succeeded; any exception leaves imageData null, so
            // partial data is never returned.
            imageData = byteArrayStream.toByteArray();
        } catch (MalformedURLException e) { 
            Log.e("error", "ImageDownloadTask e1:" + e); 
        } catch (IOException e) { 
            Log.e("error", "ImageDownloadTask e2:" + e); 
        } finally {
            // Each close has its own try, so a failure in one still lets the next close and the
            // disconnect run.
            try {
                if (null != byteArrayStream) {
                    byteArrayStream.close();
                }
            } catch (IOException e) { Log.e("error", "ImageDownloadTask e3:" + e); }
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException e) { Log.e("error", "ImageDownloadTask e4:" + e); }
            if (null != connection) {
                connection.disconnect();
            }
        }
        // Elapsed time, covering both connect and read, is logged only in debug mode.
        if (LineNoticeConfig.isDebug()) {
            log.info("downloadImage time:" + (System.currentTimeMillis() - startTime));
        }
        return imageData;
    }

}
