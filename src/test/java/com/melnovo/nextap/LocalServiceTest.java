package com.melnovo.nextap;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;

/** The local HTTP service as the home screen starts it, called over HTTP. */
public class LocalServiceTest extends AppTest {
    private int status;

    /** Calls the service off the main thread while the phone keeps running. */
    private JSONObject get(String path) throws Exception {
        CompletableFuture<String> body = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:9099" + path).openConnection();
                status = connection.getResponseCode();
                try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(phone.live(body::isDone, 60_000));
        return new JSONObject(body.get());
    }

    @Test public void statusConnectsToTheArmAndAnswersJson() throws Exception {
        JSONObject reply = get("/status");
        assertEquals(200, status);
        assertTrue(reply.getBoolean("ok"));
        assertTrue(reply.getBoolean("connected"));
        assertEquals("NexTap-1A2B", reply.getString("name"));
        assertTrue(arm.received.contains("STATE"));
    }

    @Test public void motionReachesTheArm() throws Exception {
        JSONObject reply = get("/home");
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertTrue(arm.received.contains("HOME"));
        assertEquals("1", reply.getJSONObject("data").getString("homed"));
    }

    @Test public void badParametersAreRefusedBeforeTheBridge() throws Exception {
        JSONObject reply = get("/click?x=abc&y=10");
        assertEquals(400, status);
        assertEquals("参数错误：x 必须是数字", reply.getString("message"));
        get("/multiclick?x=1&y=1&count=2");
        assertEquals(400, status);
        get("/nothing");
        assertEquals(400, status);
        assertFalse("the bridge was not called", client.connected || client.connecting);
    }

    @Test public void transactionTokenRules() throws Exception {
        JSONObject stale = get("/home?token=123456789");
        assertEquals("事务锁已到期或已释放，请重新获取锁", stale.getString("message"));
        String token = get("/lock/acquire?timeout=5000&lease=20000").getString("token");
        assertFalse(get("/home").getBoolean("ok"));
        JSONObject homed = get("/home?token=" + token);
        assertTrue(homed.toString(), homed.getBoolean("ok"));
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
            fail("the port is closed");
        } catch (java.net.ConnectException expected) {
        }
        click("启动服务");
        phone.run(300);
        assertTrue(NexTapService.isRunning());
        assertEquals("●  运行中", text("●  运行中"));
    }
}
