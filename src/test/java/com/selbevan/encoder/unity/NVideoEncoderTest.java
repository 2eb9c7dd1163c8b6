/*
 * Checks, under Robolectric, the encoder singleton that turns a folder of numbered frame images
 * and an optional PCM file into an MP4, reporting its progress as messages recorded in
 * UnityPlayer.messages. Each test starts a run with a job id and waits for that id's final message
 * through DeviceMedia.awaitEnd. It then reads the recorded messages back in order. setUp clears
 * the recorded messages and calls DeviceMedia.registerEncoders before every test, so messages from
 * an earlier test never reach the list.
 */
package com.selbevan.encoder.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NVideoEncoderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() {
        UnityPlayer.messages.clear();
        DeviceMedia.registerEncoders();
    }

    /**
     * Every recorded message must go to the same receiver and method, which the loop asserts; only
     * the payloads, shaped as "Event|id|text", are returned.
     */
    private List<String> callbacks() {
        List<String> list = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            assertEquals("NVideoEncoderPlatformCallbackHandler.OnPlatformCallbackEvent", m[0] + "." + m[1]);
            list.add(m[2]);
        }
        return list;
    }

    @Test
    public void encodesFramesAndPcmIntoMp4WithProgress() throws Exception {
        File dir = temp.getRoot();
        DeviceMedia.writeFrames(dir, 4, 16, 16);
        File pcm = DeviceMedia.writePcm(dir, 8000, 2000);
        File mp4 = new File(dir, "out.mp4");

        // The boolean from execute is asserted here, but the messages arrive later, so awaitEnd(7)
        // must come before any of them is read.
        assertTrue(NVideoEncoderAOS.getInstance().execute(7, 0.5f, 8, 0.5f, 8000, 16, 16, dir.getPath(),
                DeviceMedia.FRAME_NAME, 4, pcm.getPath(), mp4.getPath()));
        DeviceMedia.awaitEnd(7);

        // There are eight messages: OnStart, progress 0.1, three rising values, then 0.9, 1.0 and
        // OnSuccess.
        List<String> got = callbacks();
        assertEquals(8, got.size());
        assertEquals("OnStart|7|", got.get(0));
        assertEquals("OnProcess|7|0.1", got.get(1));
        float last = 0.1f;
        // Each middle value must be larger than the one before and below 0.9, so only a strictly
        // rising sequence passes.
        for (String m : got.subList(2, got.size() - 3)) {
            float p = Float.parseFloat(m.substring("OnProcess|7|".length()));
            assertTrue(m, m.startsWith("OnProcess|7|") && p > last && p < 0.9f);
            last = p;
        }
        // The size check after this works out to 4 × (4 + 384) = 1552 bytes for the frames, plus
        // every byte of the PCM file.
        assertEquals(List.of("OnProcess|7|0.9", "OnProcess|7|1.0", "OnSuccess|7|"), got.subList(got.size() - 3, got.size()));
        // All four frames reach the file, the last one at end of stream, then all the audio.
        assertEquals(4 * (4 + 16 * 16 * 3 / 2) + pcm.length(), mp4.length());

        // A second run on the same encoder keeps its SPS/PPS out of the file again.
        File again = new File(dir, "again.mp4");
        NVideoEncoderAOS.getInstance().execute(8, 0.5f, 8, 0.5f, 8000, 16, 16, dir.getPath(),
                DeviceMedia.FRAME_NAME, 4, pcm.getPath(), again.getPath());
        // Here awaitEnd's return value is the final message, so job 8 must end in success and
        // write a file of the same length as the first.
        assertEquals("OnSuccess|8|", DeviceMedia.awaitEnd(8));
        assertEquals(mp4.length(), again.length());
    }

    @Test
    public void failsWhenTheDestinationCannotBeWrittenOrAFrameIsMissing() throws Exception {
        File dir = temp.getRoot();
        DeviceMedia.writeFrames(dir, 2, 16, 16);

        // Writing under a folder that does not exist ends the run right after OnStart with
        // "createEncoder Fail" and no progress; the PCM path is empty.
        NVideoEncoderAOS.getInstance().execute(9, 0.5f, 8, 0.5f, 8000, 16, 16, dir.getPath(),
                DeviceMedia.FRAME_NAME, 2, "", dir + "/missing/out.mp4");
        DeviceMedia.awaitEnd(9);
        assertEquals(List.of("OnStart|9|", "OnFail|9|createEncoder Fail"), callbacks());

        // As on a device, the missing third frame decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        UnityPlayer.messages.clear();
        // Three frames are requested but only two exist; with invalid image data disallowed, the
        // run ends in "videoEncoder Fail".
        NVideoEncoderAOS.getInstance().execute(10, 0.5f, 8, 0.5f, 8000, 16, 16, dir.getPath(),
                DeviceMedia.FRAME_NAME, 3, "", dir + "/out.mp4");
        assertEquals("OnFail|10|videoEncoder Fail", DeviceMedia.awaitEnd(10));
        // Only the last message is checked, so any progress sent before the failure is left free.
        assertEquals("OnFail|10|videoEncoder Fail", callbacks().get(callbacks().size() - 1));
    }

    @Test
    public void pathTouriFindsTheMediaStoreRow() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceMedia.registerMediaStore();
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, "/sdcard/DCIM/shot.png");
        // The same ContentValues is reused, and each put replaces DATA before the next insert.
        String image = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row).toString();
        row.put(MediaStore.MediaColumns.DATA, "/sdcard/DCIM/clip.MP4");
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        row.put(MediaStore.MediaColumns.DATA, "/sdcard/DCIM/play.mp4");
        String video = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row).toString();

        // pathTouri returns the URI string of the row whose DATA equals the path, in the image and
        // video tables alike; a path with no row gives null.
        assertEquals(image, NVideoEncoderAOS.getInstance().pathTouri(context, "/sdcard/DCIM/shot.png"));
        assertEquals(video, NVideoEncoderAOS.getInstance().pathTouri(context, "/sdcard/DCIM/play.mp4"));
        assertNull(NVideoEncoderAOS.getInstance().pathTouri(context, "/sdcard/DCIM/unsaved.mp4"));
    }
}
