/*
 * Stores downloaded banner images, keyed by image URL and notice id, and the ids of the notices
 * the user has read, in one SQLite database. Each method opens the database, runs one statement
 * and closes the helper again, so no connection stays open between calls and each call reopens it.
 */
package jp.quatenex.common.android.notice.notification.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores the downloaded banner images and the ids of the notices read.
 */
public class NotificationPrefDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "lan_notification.db";
    private static final int DB_VERSION = 1;

    public NotificationPrefDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key is the pair (image_url, noti_id), so one URL used by two notices is stored
        // twice, and INSERT OR REPLACE overwrites only the row of the same pair.
        db.execSQL("CREATE TABLE banner_img (image_url TEXT, noti_id INTEGER, image BLOB, PRIMARY KEY (image_url, noti_id))");
        // With id as the primary key, marking a notice read twice still leaves one row.
        db.execSQL("CREATE TABLE read_notification (id INTEGER PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores a banner image, replacing the one stored before for the same URL and notice.
     */
    public void insertBannerImg(String imageUrl, long notiId, byte[] image) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO banner_img (image_url, noti_id, image) VALUES (?, ?, ?)",
                new Object[] { imageUrl, notiId, image });
        close();
    }

    /**
     * @return the stored image, or null when none is stored.
     */
    public byte[] getBannerImg(String imageUrl, long notiId) {
        // rawQuery binds its arguments as text; SQLite turns the text back into an integer when
        // comparing it with the INTEGER column, so String.valueOf(notiId) still matches the row.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT image FROM banner_img WHERE image_url = ? AND noti_id = ?",
                new String[] { imageUrl, String.valueOf(notiId) });
        // moveToFirst is false when no row matched, which gives the null result.
        byte[] image = cursor.moveToFirst() ? cursor.getBlob(0) : null;
        cursor.close();
        close();
        return image;
    }

    public void insertReadNotification(int id) {
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO read_notification (id) VALUES (?)", new Object[] { id });
        close();
    }

    public boolean isReadNotification(int id) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM read_notification WHERE id = ?",
                new String[] { String.valueOf(id) });
        // A notice counts as read exactly when a row with its id exists.
        boolean read = cursor.moveToFirst();
        cursor.close();
        close();
        return read;
    }
}
