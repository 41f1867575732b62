/*
 * Serves the screen-capture session: it accepts a size command and a start command, and on start
 * captures the screen as H.264 and streams it back through the manager. StartCap launches one
 * worker thread that waits for a MediaProjection from MainActivity, configures an encoder, points
 * a virtual display at the encoder's input surface and then idles until stopped. The encoder's
 * asynchronous output callback hands each encoded buffer to Frame, which splits it into chunks
 * sent as CMD_SCRRENCAP_H264_STREAM messages. The mIsStop flag is shared by the callback, the
 * worker's loops and StopCap, and the worker's finally block releases the encoder, display and
 * projection.
 */
package com.quamemex.screencap;

import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.quamemex.screencap.Utils.Define;
import com.quamemex.screencap.Utils.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import struct.JavaStruct;
import struct.StructClass;
import struct.StructException;
import struct.StructField;

public class ScreencapSession extends Session {

    /**
     * These are the command codes carried in AMessage.command. The first two arrive from the peer
     * and get an ack, while H264_STREAM is only sent, carrying encoded video chunks.
     */
    public final static int CMD_SCRRENCAP_SET_PARAM = 0x65;
    public final static int CMD_SCRRENCAP_START = 0x66;
    public final static int CMD_SCRRENCAP_H264_STREAM = 0x67;
    private static final String TAG = ScreencapSession.class.getName();
    private static final int REQUEST_CODE_SAVE_IMAGE_FILE = 110;
    private static final int REQUEST_MEDIA_PROJECTION = 0x01;
    private static final String MIME_TYPE = "video/avc";

    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private MediaCodec mMediaCodec;
    private Surface mSurface;
    private String mVideoName = "test.mp4";
    private String mVideoPath;
    private FileOutputStream outSave;
    private Thread work_Readthread;
    /**
     * onMsg and StopCap write this stop flag, and the worker's wait loops and the encoder
     * callbacks read it from other threads.
     */
    private AtomicBoolean mIsStop = new AtomicBoolean(false);

    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private Param param = new Param();
    /**
     * Whichever encoder callback is active shares this one Frame, which reuses the same buffers
     * for every chunk it sends.
     */
    private Frame frame = new Frame();

    ScreencapSession(ScreencapManager context) {
        super(context);
        sessionid = SESSION_SCREENCAP;
    }

    @Override
    void onMsg(AMessage msg, byte[] payload) {
        Logger.d(TAG + ",onMsg: command=" + strCmd(msg.command));
        // A message whose fingerprint differs from remote_finger_print gets a failure ack and is
        // not processed.
        if (msg.local_finger_print != remote_finger_print) {
            Logger.e(TAG, "Unknown fingerprint! " + msg.local_finger_print);
            ackFail(msg.command, "Unknown fingerprint");
            return;
        }
        switch (msg.command) {
            case CMD_SCRRENCAP_SET_PARAM:
                try {
                    // A payload that fails to unpack is only logged and gets no ack. Otherwise
                    // both dimensions must be positive for a success ack, though the unpacked
                    // values stay in param even when rejected.
                    JavaStruct.unpack(param, payload, Define.byteOrder);
                    if (param.cx > 0 && param.cy > 0)
                        ackSuc(msg.command);
                    else
                        ackFail(msg.command, "Invalid param");
                } catch (StructException e) {
                    e.printStackTrace();
                    Logger.e(Log.getStackTraceString(e));
                }
                break;
            case CMD_SCRRENCAP_START: {
                Logger.d(TAG + ",onMsg: command = CMD_SCRRENCAP_START");
                // The flag is cleared first because StartCap launches the worker only while it is
                // false, so a start after a stop works.
                mIsStop.set(false);
                // StartCap returns as soon as the worker is launched or found running, so the ack
                // goes out before permission and encoder setup finish.
                if (StartCap()) {
                    ackSuc(msg.command);
                } else {
                    ackFail(msg.command, "Unknown reason");
                }
            }
            break;
        }
    }


    /**
     * 创建视频MediaFormat
     */
    private MediaFormat createVideoFormat(int width, int height, int bitrate, int frame) {
        // Builds the format for the fallback path: constant-quality mode with the caller's bitrate
        // and frame rate, surface input and the Config key-frame interval. setUpMediaCodecCompat
        // passes 2000000 and Config.FRAME_RATE.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frame);
        mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Config.I_FRAME_INTERVAL);
        return mediaFormat;
    }

    /**
     * 创建视频MediaFormat
     */
    private MediaFormat createVideoFormatForBitrateMode(String codecType, int w, int h, int bitrateMode, MediaCodecInfo.CodecCapabilities caps) {
        // Returns null when the encoder lacks this bitrate mode or this size, which makes
        // setUpMediaCodec release that encoder and try the next mode.
        if (!caps.getEncoderCapabilities().isBitrateModeSupported(bitrateMode)) {
            return null;
        }

        MediaCodecInfo.VideoCapabilities vcaps = caps.getVideoCapabilities();

        if (!vcaps.isSizeSupported(w, h)) {
            return null;
        }
        MediaFormat format = MediaFormat.createVideoFormat(codecType, w, h);
        // The width limit is global, but the height limit is the one allowed for this width. The
        // frame rate is the highest the encoder supports at w by h, truncated to int when stored.
        int maxWidth = vcaps.getSupportedWidths().getUpper(), maxHeight = vcaps
                .getSupportedHeightsFor(w).getUpper();
        double maxRate = vcaps.getSupportedFrameRatesFor(w, h).getUpper();
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode);
        if (bitrateMode == MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ) {
            // In CQ mode on API 28 and later, the lowest value of the quality range is used; below
            // 28 no quality key is set.
            if (Build.VERSION.SDK_INT >= 28) {
                int quality = caps.getEncoderCapabilities().getQualityRange().getLower();
                Logger.i(TAG, "reasonable quality for " + w + "x" + h + "@" + (int) maxRate
                        + " " + codecType + " = " + quality);
                format.setInteger(MediaFormat.KEY_QUALITY, quality);
            }
        } else {
            // The encoder's maximum bitrate is divided by the square root of the area ratio, then
            // clamped to the supported range. A maximum of 40000000, a 1920 by 1088 limit and a
            // 960 by 544 request give ratio 4 and square root 2, so the bitrate is 20000000.
            int bitrate = (int) (vcaps.getBitrateRange().getUpper() / Math.sqrt(((double) maxWidth * maxHeight) / w / h));
            bitrate = vcaps.getBitrateRange().clamp(bitrate);
            Logger.i(TAG, "reasonable bitrate for " + w + "x" + h + "@" + (int) maxRate
                    + " " + codecType + " = " + bitrate + " mode " + bitrateMode);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        }
        format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) maxRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Config.I_FRAME_INTERVAL);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        );
        return format;
    }

    private boolean isVideoMime(String mime) {
        // Tests for a video MIME prefix without regard to case.
        mime = mime.toLowerCase();
        return (mime.startsWith("video/"));
    }

    private void setUpMediaCodecCompat() throws IOException {
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        MediaFormat mediaFormat = createVideoFormat(Config.iVideoWidth, Config.iVideoHeight, 2000000, Config.FRAME_RATE);
        // The order matters: setting the callback before configure puts the codec in asynchronous
        // mode, and the input surface must be created after configure and before start.
        mMediaCodec.setCallback(new MediaCodec.Callback() {
            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            }

            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                if (mIsStop.get()) {
                    return;
                }
                ByteBuffer encodedData = mMediaCodec.getOutputBuffer(index);
                // An empty output buffer sends nothing but is still released.
                if (info.size == 0) {
                    encodedData = null;
                }
                if (encodedData != null) {
                    Logger.e(TAG, "mBufferInfo.size = " + info.size);
                    // Position and limit narrow the buffer to the valid bytes, since putData reads
                    // from the current position onward.
                    encodedData.position(info.offset);
                    encodedData.limit(info.offset + info.size);
                    frame.putData(encodedData, info.offset, info.size);
                }
                if (mIsStop.get()) {
                    return;
                }
                mMediaCodec.releaseOutputBuffer(index, false);
            }
        });
        mMediaCodec.configure(
                mediaFormat,
                null,
                null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The virtual display created later draws into this surface, which is the encoder's only
        // input.
        mSurface = mMediaCodec.createInputSurface();
        mMediaCodec.start();
        frame.setWH(Config.iVideoWidth, Config.iVideoHeight);
    }

    /***
     * 依次尝试VBR、CBR模式配置编码器，出现IllegalStateException时改用setUpMediaCodecCompat
     */
    private void setUpMediaCodec() throws IOException {

        for (int i = 0; i < 2; i++) {
            try {
                // VBR is tried before CBR. Each mode gets a new encoder, and a mode that the
                // encoder lacks or fails to configure releases it and moves on to the next mode.
                for (int bitrate : new int[]{MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR,
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR}) {
                    mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
                    MediaCodecInfo info = mMediaCodec.getCodecInfo();
                    MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(MIME_TYPE);
                    // The size comes from Config, not from param.
                    MediaFormat mediaFormat = createVideoFormatForBitrateMode(MIME_TYPE, Config.iVideoWidth, Config.iVideoHeight, bitrate, caps);
                    if (mediaFormat == null) {
                        mMediaCodec.release();
                        continue;
                    }
                    mMediaCodec.setCallback(new MediaCodec.Callback() {

                        @Override
                        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                        }

                        @Override
                        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                        }

                        @Override
                        public void onInputBufferAvailable(MediaCodec codec, int index) {
                        }

                        @Override
                        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo bufferInfo) {
                            if (mIsStop.get()) {
                                return;
                            }
                            ByteBuffer encodedData = mMediaCodec.getOutputBuffer(index);
                            if (bufferInfo.size == 0) {
                                encodedData = null;
                            }
                            if (encodedData != null) {
                                Logger.e(TAG, "mBufferInfo.size = " + bufferInfo.size);
                                encodedData.position(bufferInfo.offset);
                                encodedData.limit(bufferInfo.offset + bufferInfo.size);
                                frame.putData(encodedData, bufferInfo.offset, bufferInfo.size);
                            }
                            if (mIsStop.get()) {
                                return;
                            }
                            mMediaCodec.releaseOutputBuffer(index, false);
                        }
                    });

                    try {
                        mMediaCodec.configure(
                                mediaFormat,
                                null,
                                null,
                                MediaCodec.CONFIGURE_FLAG_ENCODE);
                        // A successful configure leaves the mode loop with mMediaCodec configured
                        // for this mode.
                        break;
                    } catch (Exception e) {
                        // A failed configure releases and drops the encoder before the next mode
                        // is tried.
                        mMediaCodec.release();
                        mMediaCodec = null;
                        Logger.e(Log.getStackTraceString(e));
                    }
                }
                // An IllegalStateException anywhere in this block switches to
                // setUpMediaCodecCompat once. That includes createInputSurface when no mode was
                // configured.
                if (mMediaCodec != null) {
                    // The surface is created between configure and start, and the frame header
                    // records the same width and height as the encoder.
                    mSurface = mMediaCodec.createInputSurface();
                    mMediaCodec.start();
                    frame.setWH(Config.iVideoWidth, Config.iVideoHeight);
                }
                return;

            } catch (IllegalStateException e) {
                Logger.e("IllegalStateException");
                mMediaCodec = null;
                Logger.e(Log.getStackTraceString(e));
                // An IOException from this path reaches the worker, which then skips the display
                // and the wait loop but still runs its cleanup.
                setUpMediaCodecCompat();
                return;
            }
        }
    }

    /**
     * 开启屏幕录制权限，并等待获得MediaProjection
     */
    private MediaProjection setUpMediaProjection() {
        // Asks MainActivity for capture permission, then polls its projection every 200 ms until
        // one exists or the stop flag is set. The result is null when the wait ends by a stop.
        MainActivity.getActivity().requestScreenCapPermission();
        int stept = 0;
        final int stepTime = 200;
        while (!mIsStop.get()) {
            try {
                Logger.e(TAG + "setUpMediaProjection,projectionObject=" + MainActivity.getActivity().projectionObject());
                Thread.sleep(stepTime);
                if (MainActivity.getActivity().projectionObject() == null) {
                    // Time without a projection adds up per poll. On the 26th empty poll it passes
                    // 5000 ms (5200) and resets, and the request is repeated only if the last
                    // result was canceled.
                    stept += stepTime;
                    if (stept > 5000) {
                        stept = 0;
                        if (MainActivity.getActivity().mRequestMediaProjResult == Define.REQUEST_STATE_CANCELED) {
                            MainActivity.getActivity().requestScreenCapPermission();
                        }
                    }
                } else
                    break;
            } catch (Exception e) {
                // Exceptions, including StopCap's interrupt, are logged and the loop re-checks the
                // stop flag. StopCap sets that flag before it interrupts.
                e.printStackTrace();
                Logger.e(Log.getStackTraceString(e));
            }
        }


        // The field is read again after the loop, so it holds whatever the activity has, even when
        // the loop ended through the stop flag.
        mMediaProjection = (MediaProjection) MainActivity.getActivity().projectionObject();
        return mMediaProjection;
    }

    //创建虚拟屏幕
    private void setUpVirtualDisplay() {
        // Mirrors the screen at the Config size and density into the encoder surface, so
        // setUpMediaCodec must have set mSurface first.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("record_screen",
                Config.iVideoWidth, Config.iVideoHeight, Config.iScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mSurface, null, null);
    }

    private void recordVirtualDisplay_loop() {
        //等待停止录制
        while (!mIsStop.get()) {
            try {
                // Holds the worker here, so the cleanup in StartCap runs only after a stop.
                // StopCap's interrupt cuts the one-second sleep short.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Logger.e(Log.getStackTraceString(e));
            }
        }
        Logger.e("recordVirtualDisplay_loop quit!");
    }

    private void createSaveFileStuff() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the save-image request code is handled, and a grant calls createSaveFileStuff.
        switch (requestCode) {
            case REQUEST_CODE_SAVE_IMAGE_FILE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createSaveFileStuff();
                }
                break;
            default:
                break;
        }
    }


    private void StopCap() {
        // The flag is set before the interrupt, so each loop that wakes sees it and exits. join
        // then waits for the worker's cleanup, so the encoder, display and projection are released
        // by the time this returns.
        mIsStop.set(true);
        if (work_Readthread != null) {

            Logger.e(TAG, "StopCap Now!!");
            try {
                work_Readthread.interrupt();
                work_Readthread.join();
                work_Readthread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                Logger.e(Log.getStackTraceString(e));
            }
        }
        // Closes the optional raw copy of the stream that putData writes to.
        if (outSave != null) {
            try {
                outSave.close();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e(Log.getStackTraceString(e));

            }
            outSave = null;
        }
        mMediaProjection = null;

    }

    private boolean StartCap() {
        Logger.e(TAG + ",StartCap!!!");
        MainActivity.getActivity();

        // The encoder and display take their size from Config, and param is set to match.
        param.cx = Config.iVideoWidth;
        param.cy = Config.iVideoHeight;
        Logger.d(TAG, "StartCap: ScreenWidth=" + Config.iScreenWidth + " ScreenHeight=" + Config.iScreenHeight);
        Logger.d(TAG, "StartCap: VideoWidth=" + Config.iVideoWidth + " VideoHeight=" + Config.iVideoHeight);

        if (mIsStop.get() == false && (work_Readthread == null || !work_Readthread.isAlive())) {
            // Setup runs on its own thread so the manager's read thread is not held while
            // permission is awaited. A start while a capture runs keeps that capture.
            work_Readthread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null projection, from a stop during the wait, skips setup and goes
                        // straight to cleanup.
                        if (setUpMediaProjection() != null) {
                            setUpMediaCodec();
                            setUpVirtualDisplay();
                            recordVirtualDisplay_loop();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.e(Log.getStackTraceString(e));
                    } finally {
                        Logger.e("finally quit!! A");
                        // Cleanup runs however setup ends. The encoder is stopped before it is
                        // released, then the display is released and the projection stopped, and
                        // each field is cleared.
                        if (mMediaCodec != null) {
                            mMediaCodec.stop();
                            mMediaCodec.release();
                            mMediaCodec = null;
                        }
                        if (mVirtualDisplay != null) {
                            mVirtualDisplay.release();
                            mVirtualDisplay = null;
                        }

                        if (mMediaProjection != null) {
                            mMediaProjection.stop();
                            mMediaProjection = null;
                        }
                        Logger.e("finally quit!! B");
                    }
                }
            });
            work_Readthread.start();
        }
        return true;
    }


    private class Frame {
        /**
         * This is the largest payload per stream message; buf holds a packed header followed by up
         * to this many bytes.
         */
        private final int maxPerTranser = 8192;
        private byte[] bufVideo = new byte[maxPerTranser];
        private FrameHead frameHead = new FrameHead();
        private byte[] buf;
        private int headSize;

        Frame() {
            try {
                // Packing the empty header once measures its size, and every chunk message uses
                // that as the header length.
                headSize = JavaStruct.pack(frameHead, Define.byteOrder).length;
                buf = new byte[headSize + maxPerTranser];
            } catch (StructException e) {
                e.printStackTrace();
                Logger.e(Log.getStackTraceString(e));
            }
        }

        void setWH(int _w, int _h) {
            frameHead.w = _w;
            frameHead.h = _h;
        }

        // 将一帧编码数据按maxPerTranser分片，每片带上帧头发送
        void putData(ByteBuffer byteBuffer, int offset, int size) {
            // Each chunk carries the whole frame size, the chunk count and its 1-based index.
            // 20000 bytes give 20000 / 8192 = 2, plus 1 for the 3616-byte remainder, so three
            // chunks of 8192, 8192 and 3616 numbered 1 to 3.
            frameHead.total_length = size;
            frameHead.idxTotal = size / maxPerTranser;
            frameHead.idxNow = 1;
            if (size % maxPerTranser != 0)
                frameHead.idxTotal++;
            while (size > 0) {
                int sizeSendNow;
                if (size > maxPerTranser)
                    sizeSendNow = maxPerTranser;
                else
                    sizeSendNow = size;

                // Each get moves the buffer's position forward, so each chunk continues where the
                // previous one stopped.
                byteBuffer.get(bufVideo, 0, sizeSendNow);
                if (outSave != null)
                    try {
                        outSave.write(bufVideo, 0, sizeSendNow);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.e(Log.getStackTraceString(e));
                    }

                try {
                    frameHead.length = sizeSendNow;
                    // The header is packed again for each chunk because length and idxNow change.
                    // The message size is the chunk length plus headSize.
                    System.arraycopy(JavaStruct.pack(frameHead, Define.byteOrder), 0, buf, 0, headSize);
                    System.arraycopy(bufVideo, 0, buf, headSize, sizeSendNow);
                    SendMsg(CMD_SCRRENCAP_H264_STREAM, buf, sizeSendNow + headSize);
                    frameHead.idxNow++;
                    size -= sizeSendNow;
                } catch (StructException e) {
                    e.printStackTrace();
                    Logger.e(Log.getStackTraceString(e));
                    // If the header fails to pack, the rest of the frame is not sent.
                    break;
                }
            }

        }
    }

    /**
     * The fields are packed in the order of their order attributes with Define.byteOrder. This
     * gives the byte layout of the header in front of each video chunk.
     */
    @StructClass
    public class FrameHead {
        @StructField(order = 0)
        public int total_length;
        @StructField(order = 1)
        public int length = 0;
        @StructField(order = 2)
        public int idxTotal;
        @StructField(order = 3)
        public int idxNow;
        @StructField(order = 4)
        public int iOrientation;
        @StructField(order = 5)
        public int w;
        @StructField(order = 6)
        public int h;

        FrameHead() {
            length = 0;
        }
    }

    /**
     * The defaults are 800 by 480 until a SET_PARAM payload is unpacked over them, and StartCap
     * overwrites both with the Config size.
     */
    @StructClass
    private class Param {
        @StructField(order = 0)
        public int cx = 800;
        @StructField(order = 1)
        public int cy = 480;
    }

    /**
     * Reset and stop both end the capture through StopCap, which blocks until the worker has
     * finished its cleanup.
     */
    @Override
    public void onReset() {
        onStop();
    }

    @Override
    public void onStop() {
        StopCap();
    }
}
