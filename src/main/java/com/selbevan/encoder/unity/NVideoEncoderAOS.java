/*
 * Encodes a numbered series of image files, and optionally a raw audio file, into an MP4 on a
 * worker thread, sending progress and results to a Unity object. execute stores the settings in
 * fields of the single instance and starts a thread that runs createEncoder, then encoding (one
 * offerEncoder per frame), then closeEncoder, in that order. Each frame is decoded, converted to
 * semi-planar YUV and fed to an H.264 MediaCodec. The first video format change adds the video
 * track and, when audio is set, encodes the whole audio file to AAC before the muxer starts.
 * mThread doubles as the run-alive flag: onSuccess and onFail clear it, which mutes later
 * callbacks and ends the frame loop. pathTouri separately maps a saved file path to a MediaStore
 * content URI.
 */
package com.selbevan.encoder.unity;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class NVideoEncoderAOS {
    /**
     * Created lazily by getInstance; every run keeps its settings, codecs and muxer in this one
     * object's fields.
     */
    private static NVideoEncoderAOS mInstance;

    private MediaMuxer mMediaMuxer;
    /**
     * Used by closeEncoder's end-of-stream drain; offerEncoder makes its own BufferInfo on each
     * call.
     */
    private MediaCodec.BufferInfo mBufferInfo;
    private MediaCodec mVideoCodec, mAudioCodec;

    /**
     * Muxer track indexes returned by addTrack when each codec first reports its output format;
     * writeSampleData needs them for every sample after that.
     */
    private int mTrackIndex;
    private int mAudioIndex;
    /**
     * Count of frames queued so far; computePresentationTime turns it into the next frame's
     * timestamp, and closeEncoder stamps end of stream with it.
     */
    private long mFrameIndex;
    /**
     * Holds the first encoder output that begins with a start code; while it is null, output
     * buffers are released without being written.
     */
    private byte[] spsPpsInfo = null;
    /**
     * Output dequeue timeout in microseconds (10 ms), used while feeding frames.
     */
    private int timeoutUSec = 10000;
    private int mFrame_cnt;
    /**
     * String.format pattern that receives the frame number, 0 to mFrame_cnt - 1, and is joined to
     * mFrame_path with a slash.
     */
    private String mFrame_name;
    private String mOutput_path;

    private String mFrame_path;
    private String mAudio_path;
    private int mWidth, mHeight;
    private int mBit_Rate;
    private int mFrame_Rate;
    private int mAudio_SampleRate;
    /**
     * Progress added per written video sample, so all frames together cover the span from
     * FRAME_START_PROCESS to FRAME_MAX_PROCESS.
     */
    private float mFrame_Process;

    private float mFrame_Current_Process = 0;
    private long mExecutionId;
    /**
     * Non-null only while a run is alive; sendCallback and encoding check it as the run's health
     * flag.
     */
    private Thread mThread;

    /**
     * Progress bands: 0 to 0.1 is setup, 0.1 to 0.9 is frame encoding, and closeEncoder reports 1
     * before finishing.
     */
    private final float FRAME_MAX_PROCESS = 0.9f;
    private final float FRAME_START_PROCESS = 0.1f;
    public final String COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm";
    /**
     * Passed to the dequeue calls in audioEncoding, which MediaCodec reads as microseconds, so
     * each wait is 5 ms.
     */
    public final int CODEC_TIMEOUT_IN_MS = 5000;


    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static NVideoEncoderAOS getInstance() {
        if (mInstance == null) {
            mInstance = new NVideoEncoderAOS();
        }
        return mInstance;
    }

    private void onStart(long executionId) {
        sendCallback(toMessage("OnStart", executionId, ""));
    }

    private void onSuccess(long executionId) {
        sendCallback(toMessage("OnSuccess", executionId, ""));
        this.mThread = null;
    }

    private void onFail(long executionId, String message) {
        sendCallback(toMessage("OnFail", executionId, message));
        this.mThread = null;
    }

    private void onProcess(long executionId, float process) {
        sendCallback(toMessage("OnProcess", executionId, String.valueOf(process)));
    }

    /**
     * Builds the Unity message as name|id|message; OnProcess with id 7 and progress 0.5 gives
     * OnProcess|7|0.5.
     */
    private String toMessage(String callbackName, long executionId, String message) {
        return callbackName + "|" + executionId + "|" + message;
    }

    private void sendCallback(String message) {
        // OnSuccess and OnFail end the run and clear mThread, so nothing is sent after them.
        if (mThread != null) UnityPlayer.UnitySendMessage("NVideoEncoderPlatformCallbackHandler", "OnPlatformCallbackEvent", message);
    }

    /**
     * Returns true at once after starting the worker thread; results arrive only through
     * callbacks. bitRate is in megabits and multiplied by 1024 × 1024, so 2.5 gives 2,621,440 bits
     * per second. The progress step is 0.8 / drawFrames, so 80 frames add 0.01 each.
     */
    public boolean execute(long executionId, float videoDuration, int frameRate, float bitRate, int audioSampleRate, int width,
                           int height, String frame_path, String frame_name, int drawFrames,
                           String audio_AbsolutePath, String destFileName) {

        this.mExecutionId = executionId;
        this.mWidth = width;
        this.mHeight = height;
        this.mFrame_path = frame_path;
        this.mFrame_Rate = frameRate;
        this.mOutput_path = destFileName;
        this.mAudio_path = audio_AbsolutePath;
        this.mFrame_Process = (FRAME_MAX_PROCESS - FRAME_START_PROCESS) / drawFrames;
        this.mFrame_Current_Process = FRAME_START_PROCESS;
        this.mBit_Rate = (int) (bitRate * 1024 * 1024);
        this.mAudio_SampleRate = audioSampleRate;
        this.mFrame_cnt = drawFrames;
        this.mFrame_name = frame_name;

        // Codecs and the muxer must exist before frames are fed, and closeEncoder drains and stops
        // them last. After a failure, later callbacks are dropped and the frame loop does not run.
        this.mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                onStart(mExecutionId);
                createEncoder();
                onProcess(mExecutionId, mFrame_Current_Process);
                encoding();
                onProcess(mExecutionId, FRAME_MAX_PROCESS);
                closeEncoder();
            }
        });
        this.mThread.start();

        return true;
    }

    /**
     * Configures an H.264 encoder for mWidth × mHeight with semi-planar YUV 4:2:0 input and a key
     * frame every 5 seconds, an AAC encoder only when an audio path is given, and the MP4 muxer at
     * mOutput_path. The muxer is not started here; tracks are added once the codecs report their
     * formats.
     */
    private void createEncoder() {
        try {
            // These are reset because the instance is reused between runs; a leftover spsPpsInfo
            // would let the new run's first output be written.
            mFrameIndex = 0;
            spsPpsInfo = null;
            mBufferInfo = new MediaCodec.BufferInfo();
            mVideoCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);

            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBit_Rate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrame_Rate);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
            mVideoCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mVideoCodec.start();

            if (mAudio_path != null && mAudio_path.length() > 0) {
                MediaFormat outputAudioFormat = MediaFormat.createAudioFormat(COMPRESSED_AUDIO_FILE_MIME_TYPE, mAudio_SampleRate, 2);

                outputAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                outputAudioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mAudio_SampleRate);
                outputAudioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
                // Bit rate of 16-bit stereo PCM at the sample rate: 44100 Hz gives 2 × 44100 × 16
                // = 1,411,200.
                outputAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 2 * mAudio_SampleRate * 16);
                outputAudioFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                // The audio input size is set to mAudio_SampleRate bytes, the same size as the
                // read array in audioEncoding.
                outputAudioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mAudio_SampleRate);

                mAudioCodec = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE);
                mAudioCodec.configure(outputAudioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                mAudioCodec.start();
            }

            mMediaMuxer = new MediaMuxer(mOutput_path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        } catch (IOException e) {
            // Codecs created before the exception are kept; closeEncoder still stops them, while
            // onFail mutes the rest of the run.
            onFail(mExecutionId, "createEncoder Fail");
            e.printStackTrace();
        }
    }

    private void encoding() {
        // Stops at the first frame that fails.
        for (int i = 0; i < mFrame_cnt && mThread != null; i++) {
            offerEncoder(mFrame_path + "/" + String.format(mFrame_name, i));
        }
    }

    /**
     * Reports 1 first, then ends the video stream, frees both codecs and stops the muxer, which
     * writes out the MP4 file. Any exception becomes onFail, so the success callback is sent only
     * when every step finished.
     */
    private void closeEncoder() {
        try {
            onProcess(mExecutionId, 1f);
            if (mVideoCodec != null) {
                // End of stream makes the codec give out the frames it still holds, which are
                // written before it stops. A failed run only stops it.
                if (mThread != null) {
                    // Blocks until an input buffer is free and queues an empty one flagged end of
                    // stream, stamped just after the last frame: 90 frames at 30 fps give
                    // 3,000,000 µs.
                    mVideoCodec.queueInputBuffer(mVideoCodec.dequeueInputBuffer(-1), 0, 0, computePresentationTime(mFrameIndex, mFrame_Rate), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    int outputBufferIndex;
                    do {
                        // Waits with no timeout and keeps reading until a buffer carries the
                        // end-of-stream flag.
                        outputBufferIndex = mVideoCodec.dequeueOutputBuffer(mBufferInfo, -1);
                        if (outputBufferIndex >= 0) {
                            if (mBufferInfo.size > 0) mMediaMuxer.writeSampleData(mTrackIndex, mVideoCodec.getOutputBuffers()[outputBufferIndex], mBufferInfo);
                            mVideoCodec.releaseOutputBuffer(outputBufferIndex, false);
                        }
                    } while ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);
                }
                mVideoCodec.stop();
                mVideoCodec.release();
                mVideoCodec = null;
            }

            if (mAudioCodec != null) {
                mAudioCodec.stop();
                mAudioCodec.release();
                mAudioCodec = null;
            }

            if (mMediaMuxer != null) {
                try {
                    // stop writes the container; release still runs in the finally when stop
                    // throws, and the exception then reaches onFail below.
                    mMediaMuxer.stop();
                } finally {
                    mMediaMuxer.release();
                    mMediaMuxer = null;
                }
            }
            onSuccess(mExecutionId);
        } catch (Exception e) {
            onFail(mExecutionId, "closeEncoder Fail");
            e.printStackTrace();
        }
    }

    /**
     * Feeds one frame, then drains whatever output is ready within 10 ms per dequeue. Output still
     * pending stays in the codec for later calls and for closeEncoder's drain.
     */
    private void offerEncoder(String input) {
        try {
            // A missing or undecodable frame gives a null bitmap and fails the run.
            Bitmap bitmap = BitmapFactory.decodeFile(input);
            // The YUV array is sized from the decoded image, not from mWidth and mHeight, so
            // frames are expected to match the configured size. getNV21 recycles the bitmap.
            byte[] data = getNV21(bitmap.getWidth(), bitmap.getHeight(), bitmap);

            ByteBuffer[] inputBuffers = mVideoCodec.getInputBuffers();
            ByteBuffer[] outputBuffers = mVideoCodec.getOutputBuffers();
            // Waits without a timeout for a free input buffer.
            int inputBufferIndex = mVideoCodec.dequeueInputBuffer(-1);

            if (inputBufferIndex >= 0) {
                // Timestamp from the frame count: frame 45 at 30 fps is 1,500,000 µs. Only a
                // queued frame advances mFrameIndex.
                long pts = computePresentationTime(mFrameIndex, mFrame_Rate);
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(data, 0, data.length);
                mVideoCodec.queueInputBuffer(inputBufferIndex, 0, data.length, pts, 0);
                mFrameIndex++;
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = mVideoCodec.dequeueOutputBuffer(bufferInfo, timeoutUSec);
            // Only the first dequeue result of each call is checked for a format change. The video
            // track is added first; when audio is set, audioEncoding adds the audio track and
            // starts the muxer, because a muxer takes no tracks after start. The whole audio file
            // is encoded here, before this call writes any video sample.
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = mVideoCodec.getOutputFormat();
                mTrackIndex = mMediaMuxer.addTrack(newFormat);
                if (mAudioCodec != null) {
                    audioEncoding();
                } else {
                    mMediaMuxer.start();
                }
            }

            while (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                byte[] outData = new byte[bufferInfo.size];
                outputBuffer.get(outData);

                if (spsPpsInfo == null) {
                    // The first buffer starting with the 0x00000001 start code holds SPS/PPS
                    ByteBuffer sbuffer = ByteBuffer.wrap(outData);
                    if(sbuffer.getInt() == 0x00000001){
                        spsPpsInfo = new byte[bufferInfo.size];
                        System.arraycopy(outData, 0, spsPpsInfo, 0, bufferInfo.size);
                    }
                } else {
                    mMediaMuxer.writeSampleData(mTrackIndex, outputBuffer, bufferInfo);
                    // Progress rises by mFrame_Process per written sample but is reported only
                    // while under 0.9; run sends 0.9 itself after the loop.
                    mFrame_Current_Process = mFrame_Current_Process + mFrame_Process;

                    if (mFrame_Current_Process < FRAME_MAX_PROCESS) {
                        onProcess(mExecutionId, mFrame_Current_Process);
                    }
                }

                mVideoCodec.releaseOutputBuffer(outputBufferIndex, false);
                // Keeps draining until nothing is ready within 10 ms or the codec returns a status
                // code.
                outputBufferIndex = mVideoCodec.dequeueOutputBuffer(bufferInfo, timeoutUSec);
            }

        }catch (Throwable t) {
            onFail(mExecutionId, "videoEncoder Fail");
            t.printStackTrace();
        }

    }

    /**
     * Reads the audio file as raw PCM with 4 bytes per sample frame, as the timestamp math
     * assumes, and encodes all of it to AAC in one go. It alternates between filling inputs and
     * draining outputs until the end-of-stream output. It runs on the worker thread from
     * offerEncoder, after the video track is added.
     */
    public void audioEncoding() {
        File audio = new File(mAudio_path);
        try (FileInputStream aud = new FileInputStream(audio)) {
            ByteBuffer[] mediaCodecInputBuffers = mAudioCodec.getInputBuffers();
            ByteBuffer[] mediaCodecOutputBuffers = mAudioCodec.getOutputBuffers();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            boolean stillReading = true;
            byte[] bufferAud = new byte[mAudio_SampleRate];
            int lastAudRead = 0;
            int bytesAudRead = 0;
            double presentationTimeUs = 0;

            do {
                int inputBufIndex = 0;
                // Fills inputs until none is free within 5 ms or the file is used up. At end of
                // file, one empty input carries the end-of-stream flag, and stillReading stops
                // further reads.
                while (inputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER && stillReading) {
                    inputBufIndex = mAudioCodec.dequeueInputBuffer(CODEC_TIMEOUT_IN_MS);
                    if (inputBufIndex >= 0) {
                        ByteBuffer buffer = mediaCodecInputBuffers[inputBufIndex];
                        buffer.clear();
                        // Reads at most the input buffer's limit, which clear set to its capacity,
                        // into bufferAud.
                        lastAudRead = aud.read(bufferAud, 0, buffer.limit());

                        if (lastAudRead == -1) {
                            stillReading = false;
                            mAudioCodec.queueInputBuffer(inputBufIndex, 0, 0, (long) presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            bytesAudRead += lastAudRead;
                            buffer.put(bufferAud, 0, lastAudRead);
                            mAudioCodec.queueInputBuffer(inputBufIndex, 0, lastAudRead, (long) presentationTimeUs, 0);
                            // Each buffer is stamped with the time of the bytes before it: after
                            // 176,400 bytes at 44100 Hz, 44,100 sample frames give 1,000,000 µs
                            // for the next buffer. bytesAudRead / 4 is integer division.
                            presentationTimeUs = 1000000L * (bytesAudRead / 4) / mAudio_SampleRate;
                        }
                    }
                }

                int outputBufferIndex = 0;

                // Drains output until none is ready within 5 ms; codec-config buffers that hold
                // data are released, not written.
                while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    outputBufferIndex = mAudioCodec.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_IN_MS);

                    if (outputBufferIndex >= 0) {
                        ByteBuffer outBuff = mediaCodecOutputBuffers[outputBufferIndex];

                        outBuff.position(bufferInfo.offset);
                        outBuff.limit(bufferInfo.offset + bufferInfo.size);

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 && bufferInfo.size != 0) {
                            mAudioCodec.releaseOutputBuffer(outputBufferIndex, false);
                        } else {
                            mMediaMuxer.writeSampleData(mAudioIndex, mediaCodecOutputBuffers[outputBufferIndex], bufferInfo);
                            mAudioCodec.releaseOutputBuffer(outputBufferIndex, false);
                        }
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                        MediaFormat newFormat = mAudioCodec.getOutputFormat();
                        // Adding the audio track and starting the muxer here registers both tracks
                        // before start; offerEncoder skips its own start when an audio codec
                        // exists.
                        mAudioIndex = mMediaMuxer.addTrack(newFormat);
                        mMediaMuxer.start();
                    }
                }

            } while (bufferInfo.flags != MediaCodec.BUFFER_FLAG_END_OF_STREAM);

        } catch (Exception e) {
            onFail(mExecutionId, "audioEncoder Fail");
            e.printStackTrace();
        }
    }

    /**
     * Lists the .png files in a folder, matched case-insensitively on the absolute path, in the
     * order listFiles returns. listFiles gives null for a path that is not a readable directory,
     * so path must name one.
     */
    private List<String> getFrameFiles(String path) {
        File directory = new File(path);
        File[] frame_files = directory.listFiles();
        List<String> return_list = new ArrayList<>();

        for (int i = 0; i < frame_files.length; i++) {
            if (frame_files[i].getAbsolutePath().toLowerCase().endsWith(".png")) {
                return_list.add(frame_files[i].getAbsolutePath());
            }
        }
        return return_list;
    }

    /**
     * Converts a frame index to microseconds; the long frameIndex keeps 1000000 * frameIndex from
     * int overflow. frameRate must be nonzero.
     */
    private long computePresentationTime(long frameIndex, int frameRate) {
        return 1000000 * frameIndex / frameRate;
    }

    /**
     * Copies the bitmap's pixels as ARGB ints, converts them to a w × h × 3/2 byte array and
     * recycles the bitmap, so callers must not use it afterwards. 1280 × 720 gives 921,600 luma
     * bytes plus 460,800 chroma bytes.
     */
    private byte[] getNV21(int inputWidth, int inputHeight, Bitmap scaled) {
        int[] argb = new int[inputWidth * inputHeight];
        scaled.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);
        byte[] yuv = new byte[inputWidth * inputHeight * 3 / 2];
        encodeYUV420SP(yuv, argb, inputWidth, inputHeight);
        scaled.recycle();
        return yuv;
    }

    /**
     * Converts ARGB pixels with the integer BT.601 formulas into a full luma plane followed by
     * interleaved chroma, U then V, one pair per 2 × 2 block. White (255, 255, 255) gives Y =
     * (56228 >> 8) + 16 = 235 and U = V = 128; black gives Y = 16.
     */
    private void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
        final int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;
        int a, R, G, B, Y, U, V;
        int index = 0;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                a = (argb[index] & 0xff000000) >> 24;
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = (argb[index] & 0xff) >> 0;
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // Each result is clamped to 0..255 before narrowing to a byte.
                yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // Chroma comes from the top-left pixel of each 2 × 2 block: even rows and an even
                // pixel index, which for even widths are the even columns.
                if (j % 2 == 0 && index % 2 == 0) {
                    yuv420sp[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                    yuv420sp[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                }
                index++;
            }
        }
    }

    /**
     * Finds the MediaStore row whose DATA column equals the path. Paths ending in .mp4 are looked
     * up in the video table and all others in the images table. Returns the content URI for the
     * first matching row, or null when there is none.
     */
    public String pathTouri(Context ctx, String savedFile) {
        Cursor cursor;
        if (savedFile.toLowerCase().endsWith(".mp4")) {
            cursor = ctx.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.DATA + " = ?", new String[]{savedFile}, null);
        } else {
            cursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + " = ?", new String[]{savedFile}, null);
        }

        // A path that the media store has not indexed yet gives null.
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        // The row id is read as an int and appended to the same table that was queried, chosen by
        // the same .mp4 test.
        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
        cursor.close();
        Uri uri;
        if (savedFile.toLowerCase().endsWith(".mp4")) {
            uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        } else {
            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        }
        return uri.toString();
    }
}
