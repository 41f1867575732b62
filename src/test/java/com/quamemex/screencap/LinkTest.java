package com.quamemex.screencap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.HeadUnit.*;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import standin.AccessoryUsbManager;
import standin.HeadUnit;
import standin.Screen;

/** The accessory link, with the head unit and the screen stand-ins as the app's peers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LinkTest {
    private static final int STRANGER = 999;
    private HeadUnit headUnit;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Screen.install("VBR,CBR");
        headUnit = new HeadUnit(4242, false);
    }

    @After
    public void unplug() {
        // Without a link, destroying MainActivity would end the process: it is left as it is.
        if (activity != null && activity.getAoaConnState()) {
            headUnit.detach();
        }
        headUnit.close();
    }

    private HeadUnit.Reply next() throws InterruptedException {
        HeadUnit.Reply reply = headUnit.next(5000);
        assertNotNull("no reply", reply);
        return reply;
    }

    private void assertAck(int command, int session) throws InterruptedException {
        HeadUnit.Reply reply = next();
        assertEquals(ACK_SUC, reply.command);
        assertEquals(session, reply.session);
        assertEquals(command, reply.intAt(0));
    }

    /** Attaches, starts session 1 and connects session 2. */
    private void link() throws Exception {
        activity = headUnit.attach(MODEL);
        headUnit.send(START, SESSION_MAIN);
        assertAck(START, SESSION_MAIN);
        headUnit.send(CONNECT, SESSION_SCREENCAP);
        assertAck(CONNECT, SESSION_SCREENCAP);
    }

    @Test
    public void matchingAccessoryLinksAndDetachStopsIt() throws Exception {
        link();
        assertEquals(1, AccessoryUsbManager.permissionRequests);
        assertTrue(activity.getAoaConnState());

        headUnit.detach();
        assertFalse(activity.getAoaConnState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherAccessoryIsNotAskedForPermission() {
        activity = headUnit.attach("other");
        assertEquals(0, AccessoryUsbManager.permissionRequests);
        assertFalse(activity.getAoaConnState());
    }

    @Test
    public void pingOfThePeerIsEchoedAndAStrangersIsNot() throws Exception {
        link();
        headUnit.send(PING, SESSION_MAIN);
        assertNotNull(headUnit.pings.poll(5, TimeUnit.SECONDS));
        headUnit.sendAs(STRANGER, PING, SESSION_MAIN);
        assertNull(headUnit.pings.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void noPingForThreeSecondsResetsTheLink() throws Exception {
        link();
        headUnit.send(SET_PARAM, SESSION_SCREENCAP, 1280, 720);
        assertAck(SET_PARAM, SESSION_SCREENCAP);

        // The check runs each second of the looper's clock and compares the wall clock.
        Thread.sleep(3200);
        HeadUnit.idleFor(1100);
        headUnit.send(SET_PARAM, SESSION_SCREENCAP, 1280, 720);
        assertNull(headUnit.next(1000));
    }

    @Test
    public void captureSessionRefusesBadParamsAndStrangers() throws Exception {
        link();
        headUnit.send(SET_PARAM, SESSION_SCREENCAP, 1280, 0);
        HeadUnit.Reply refused = next();
        assertEquals(ACK_FAIL, refused.command);
        assertEquals(SET_PARAM, refused.intAt(0));
        assertEquals("Invalid param", refused.reason());

        headUnit.sendAs(STRANGER, SET_PARAM, SESSION_SCREENCAP, 1280, 720);
        refused = next();
        assertEquals(ACK_FAIL, refused.command);
        assertEquals("Unknown fingerprint", refused.reason());

        // A payload that arrives in parts is read whole.
        headUnit.sendInParts(SET_PARAM, SESSION_SCREENCAP, 1280, 0);
        assertEquals("Invalid param", next().reason());
    }

    private static void awaitNoEncoderRunning() throws InterruptedException {
        for (int i = 0; i < 50 && Screen.running() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, Screen.running());
    }

    @Test
    public void capturedFrameReachesTheHeadUnitInChunks() throws Exception {
        link();
        headUnit.send(SET_PARAM, SESSION_SCREENCAP, 1280, 720);
        assertAck(SET_PARAM, SESSION_SCREENCAP);
        headUnit.send(CAPTURE_START, SESSION_SCREENCAP);
        assertAck(CAPTURE_START, SESSION_SCREENCAP);
        // A second start keeps the capture that runs.
        headUnit.send(CAPTURE_START, SESSION_SCREENCAP);
        assertAck(CAPTURE_START, SESSION_SCREENCAP);

        Screen.allowCapture(activity);
        byte[] frame = new byte[20000];
        new Random(1).nextBytes(frame);
        Screen.show(frame);
        int[] sizes = {8192, 8192, 3616};
        for (int i = 1; i <= 3; i++) {
            HeadUnit.Reply chunk = next();
            assertEquals(H264_STREAM, chunk.command);
            assertArrayEquals(new int[]{20000, sizes[i - 1], 3, i, 0, 1280, 720},
                    new int[]{chunk.intAt(0), chunk.intAt(1), chunk.intAt(2), chunk.intAt(3),
                            chunk.intAt(4), chunk.intAt(5), chunk.intAt(6)});
        }
        assertArrayEquals(frame, headUnit.frames.poll(5, TimeUnit.SECONDS));

        // The end of the link's stream stops the capture, once each start has had its polls of
        // 200 ms to set up.
        Thread.sleep(1000);
        headUnit.hangUp();
        awaitNoEncoderRunning();
    }

    @Test
    public void encoderWithoutVbrOrCbrFallsBackToOneConstantQualityEncoder() throws Exception {
        Screen.install("CQ");
        link();
        headUnit.send(CAPTURE_START, SESSION_SCREENCAP);
        assertAck(CAPTURE_START, SESSION_SCREENCAP);
        Screen.allowCapture(activity);
        Screen.show(new byte[100]);
        assertEquals(100, headUnit.frames.poll(5, TimeUnit.SECONDS).length);

        headUnit.detach();
        awaitNoEncoderRunning();
    }

    @Test
    public void backAndOutsideTouchMoveTheTaskBack() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
