/*
 * Tests the local HTTP service that the home screen starts, by making real HTTP requests to its
 * loopback port while the Robolectric phone keeps running. get runs each request on another
 * thread, keeps the phone running with phone.live until the body arrives, stores the response code
 * in status and parses the body as JSON. The tests cover status, homing, calibration calls, click
 * and slide after calibration, refused parameters, the transaction token rules, and stopping and
 * starting the service from the home screen.
 */
package com.melnovo.nextap;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;

/** The local HTTP service as the home screen starts it, called over HTTP. */
public class LocalServiceTest extends AppTest {
    /**
     * Response code of the last get, written on the request thread and read once the body future
     * has completed.
     */
    private int status;

    /** Calls the service off the main thread while the phone keeps running. */
    private JSONObject get(String path) throws Exception {
        // The request runs on the common pool so this thread can keep running the phone, which has
        // to process the request before a reply comes back.
        CompletableFuture<String> body = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:9099" + path).openConnection();
                status = connection.getResponseCode();
                // Codes of 400 and above are read from the error stream, which still carries a
                // JSON body.
                try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Allows up to 60 s of phone time for the reply.
        assertTrue(phone.live(body::isDone, 60_000));
        return new JSONObject(body.get());
    }

    @Test public void statusConnectsToTheArmAndAnswersJson() throws Exception {
        JSONObject reply = get("/status");
        assertEquals(200, status);
        assertTrue(reply.getBoolean("ok"));
        assertTrue(reply.getBoolean("connected"));
        assertEquals("NexTap-1A2B", reply.getString("name"));
        // A status call makes the client connect and query the arm with STATE.
        assertTrue(arm.received.contains("STATE"));
    }

    @Test public void motionReachesTheArm() throws Exception {
        JSONObject reply = get("/home");
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertTrue(arm.received.contains("HOME"));
        assertEquals("1", reply.getJSONObject("data").getString("homed"));
    }

    @Test public void calibrationCallsReachTheArm() throws Exception {
        assertEquals("CAL res=720x1280", get("/calibration/resolution?width=720&height=1280").getString("message"));
        assertEquals("ZCAL active=1", get("/calibration/z?mode=start").getString("message"));
        assertTrue(get("/calibration/z?mode=status").getString("message").startsWith("ZCAL active=1"));
        assertEquals("ZCAL active=0", get("/calibration/z?mode=cancel").getString("message"));
        // An unknown Z calibration mode gets ok false and a message rather than an HTTP error
        // code.
        JSONObject bogus = get("/calibration/z?mode=bogus");
        assertFalse(bogus.getBoolean("ok"));
        assertEquals("无效 Z 标定操作", bogus.getString("message"));
        // containsAll checks only that each command arrived, not their order.
        assertTrue(arm.received.containsAll(List.of("CAL RES 720 1280", "ZCAL START", "ZCAL STATUS", "ZCAL CANCEL")));
    }

    /** After 校准设备, a click lands on the screen at its pixel; a slide reaches the arm. */
    @Test public void motionCallsTouchTheScreenWhereAsked() throws Exception {
        connect();
        calibrate();
        float[] down = new float[2];
        // A full-size view on top of the content records where the first DOWN lands, in screen
        // pixels.
        View pad = new View(phone.top());
        pad.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                int[] at = new int[2];
                view.getLocationOnScreen(at);
                down[0] = event.getX() + at[0];
                down[1] = event.getY() + at[1];
            }
            return true;
        });
        ((ViewGroup) phone.top().findViewById(android.R.id.content)).addView(pad, -1, -1);
        phone.run(50);
        JSONObject click = get("/click?x=200&y=300");
        assertTrue(click.toString(), click.getBoolean("ok"));
        // The touch must land within 2 px of the requested pixel on each axis.
        assertEquals(200, down[0], 2);
        assertEquals(300, down[1], 2);
        assertTrue(get("/slide?x0=100&y0=400&x1=100&y1=100&dur=300").getBoolean("ok"));
        // Slide coordinates are sent with two decimals, followed by the duration and a trailing 0.
        assertTrue(arm.received.contains("SLIDE 100.00 400.00 100.00 100.00 300 0"));
    }

    @Test public void badParametersAreRefusedBeforeTheBridge() throws Exception {
        JSONObject reply = get("/click?x=abc&y=10");
        assertEquals(400, status);
        assertEquals("参数错误：x 必须是数字", reply.getString("message"));
        get("/multiclick?x=1&y=1&count=2");
        assertEquals(400, status);
        get("/nothing");
        assertEquals(400, status);
        // None of these requests made the client connect.
        assertFalse("the bridge was not called", client.connected || client.connecting);
    }

    @Test public void transactionTokenRules() throws Exception {
        // A token that was never acquired is answered with the expired-or-released message.
        JSONObject stale = get("/home?token=123456789");
        assertEquals("事务锁已到期或已释放，请重新获取锁", stale.getString("message"));
        String token = get("/lock/acquire?timeout=5000&lease=20000").getString("token");
        // While the lock is held, a call without the token is refused.
        assertFalse(get("/home").getBoolean("ok"));
        JSONObject homed = get("/home?token=" + token);
        assertTrue(homed.toString(), homed.getBoolean("ok"));
        // With the token, the command reaches the arm wrapped as XDO token HOME.
        assertTrue(arm.received.contains("XDO " + token + " HOME"));
        assertTrue(get("/lock/release?token=" + token).getBoolean("ok"));
        assertTrue(arm.received.contains("XLOCK RELEASE " + token));
    }

    @Test public void homeScreenButtonStopsAndStartsTheService() throws Exception {
        assertTrue(NexTapService.isRunning());
        click("停止服务");
        phone.run(300);
        assertFalse(NexTapService.isRunning());
        assertEquals("●  已停止", text("●  已停止"));
        try {
            new URL("http://127.0.0.1:9099/status").openConnection().getInputStream();
            // Reached only if the connection opened after the service stopped.
            fail("the port is closed");
        } catch (java.net.ConnectException expected) {
        }
        click("启动服务");
        phone.run(300);
        assertTrue(NexTapService.isRunning());
        assertEquals("●  运行中", text("●  运行中"));
    }
}
