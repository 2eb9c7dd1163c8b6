package com.selbevan.encoder.unity;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Test helper, used by the tests and the Unity host example: what a device gives NVideoEncoderAOS on
 * Robolectric (an H.264 and an AAC encoder, a media store) and the input a game hands it (PNG frames
 * and 16-bit stereo PCM).
 */
public class DeviceMedia {
    public static final String FRAME_NAME = "frame_%03d.png";

    /**
     * The H.264 encoder puts out Annex B NAL units (start code 0x00000001) one frame late, as a
     * device's does: first a start code alone (the SPS/PPS), and the last frame only for the
     * end-of-stream input. The AAC one takes 4 KB a buffer.
     */
    public static void registerEncoders() {
        ByteBuffer held = ByteBuffer.allocate(64 * 1024);
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, "device.h264.encoder", 64 * 1024, (in, out) -> {
            out.put(new byte[]{0, 0, 0, 1});
            out.put(held.flip());
            held.clear().put(in);
        });
        addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, "device.aac.encoder", 4096, (in, out) -> out.put(in));
    }

    private static void addEncoder(String mime, String name, int inputSize, ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities =
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true);
        if (mime.startsWith("video/")) {
            capabilities.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(capabilities.build()).build());
        ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(inputSize, 64 * 1024 + 4, codec));
    }

    /** Writes count width x height PNG frames named by FRAME_NAME, each in its own colour. */
    public static void writeFrames(File dir, int count, int width, int height) throws IOException {
        for (int i = 0; i < count; i++) {
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xFF000000 | (i * 0x3F5A21));
            try (FileOutputStream out = new FileOutputStream(new File(dir, String.format(FRAME_NAME, i)))) {
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** Writes a 440 Hz tone as 16-bit little-endian stereo PCM. */
    public static File writePcm(File dir, int sampleRate, int frames) throws IOException {
        File pcm = new File(dir, "voice.pcm");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pcm))) {
            for (int i = 0; i < frames; i++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / sampleRate));
                out.writeShort(Short.reverseBytes(s));
                out.writeShort(Short.reverseBytes(s));
            }
        }
        return pcm;
    }

    /**
     * Waits for the encoder's end callback (OnSuccess or OnFail) for this execution id and returns
     * it, 0.2 s later, so that a callback sent after the end is seen.
     */
    public static String awaitEnd(long executionId) throws InterruptedException {
        for (int wait = 0; wait < 600; wait++) {
            String end = null;
            synchronized (UnityPlayer.messages) {
                for (String[] m : UnityPlayer.messages) {
                    if (end == null && m[2].matches("On(Success|Fail)\\|" + executionId + "\\|.*")) end = m[2];
                }
            }
            if (end != null) {
                Thread.sleep(200);
                return end;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no end for " + executionId);
    }

    /** Registers the media store: a table of rows (_id, _data) for images and one for video. */
    public static void registerMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    public static class MediaStoreProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT)");
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT)");
            return true;
        }

        // content://media/external/{images|video}/media
        private static String table(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query(table(uri), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
