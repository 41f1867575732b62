/*
 * Stand-in for the phone's screen capture and hardware H.264 encoder (devices, not rebuilt): the
 * user's answer to the screen-capture consent with a MediaProjection token, a "video/avc" encoder
 * registered with Robolectric that passes its input through, and a screen that puts frames into
 * that encoder as the virtual display drawing into its input surface would. As a real encoder, it
 * gives its input surface only once configured.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaCodec.class)
public class Screen extends ShadowMediaCodec {
    private static final long WAIT_MS = 10000;
    private static final int INPUT_BUFFERS = 4;
    private static volatile MediaCodec encoder;
    private static final Set<MediaCodec> running = ConcurrentHashMap.newKeySet();

    @RealObject
    private MediaCodec codec;

    /**
     * Registers the phone's encoder: H.264 High profile up to 1920x1080, for surface input, with
     * these bitrate modes ("VBR,CBR", say).
     */
    public static void install(String bitrateModes) {
        encoder = null;
        running.clear();
        ShadowMediaCodecList.reset();
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        format.setString("feature-bitrate-modes", bitrateModes);
        MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
        high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("standin.avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{high})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        ShadowMediaCodec.addEncoder("video/avc", new CodecConfig(65536, 65536, (in, out) -> out.put(in)));
    }

    @Implementation
    protected void native_start() {
        super.native_start();
        encoder = codec;
        running.add(codec);
    }

    @Implementation
    protected void native_stop() {
        running.remove(codec);
    }

    @Implementation
    protected Surface createInputSurface() {
        if (getInputFormat() == null) {
            throw new IllegalStateException("the encoder is not configured");
        }
        return null;
    }

    /** How many encoders have started and not stopped. */
    public static int running() {
        return running.size();
    }

    /** The user allows the screen capture that the activity asked for. */
    public static void allowCapture(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        Intent consent = activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        long deadline = System.currentTimeMillis() + WAIT_MS;
        ShadowActivity.IntentForResult request;
        // Other requests of the app (a permission's, say) are passed over.
        while ((request = shadow.getNextStartedActivityForResult()) == null || !request.intent.filterEquals(consent)) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("no screen-capture consent was asked for");
            }
            HeadUnit.idleFor(50);
        }
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Token());
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
    }

    /** Shows a frame: once the capture runs, it goes into the encoder, whose output the app sends on. */
    public static void show(byte[] frame) {
        // The encoder offers its input buffers through the main looper once it has started.
        long deadline = System.currentTimeMillis() + WAIT_MS;
        int index;
        while ((index = offeredInput()) < 0) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("no encoder input buffer was offered");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        encoder.getInputBuffer(index).put(frame);
        encoder.queueInputBuffer(index, 0, frame.length, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int offeredInput() {
        for (int index = 0; encoder != null && index < INPUT_BUFFERS; index++) {
            if (encoder.getInputBuffer(index) != null) {
                return index;
            }
        }
        return -1;
    }

    /** The system's projection token: it allows video only, and nothing is to be done on its calls. */
    private static class Token extends IMediaProjection.Stub {
        @Override public void start(IMediaProjectionCallback callback) {}
        @Override public void stop() {}
        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) {}
        @Override public void unregisterCallback(IMediaProjectionCallback callback) {}
        @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
        @Override public void setTaskId(int taskId) {}
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int displayId) {}
    }
}
