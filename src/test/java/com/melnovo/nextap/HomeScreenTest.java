/*
 * Tests the home screen's actions against the arm: its logo and sections, that every screen it
 * launches resolves to a declared activity, the API examples page, scanning and connecting,
 * disconnecting, the station, name and interval dialogs, the XY speed bar, and homing and
 * emergency stop. Each test checks either text on screen or the command lines recorded in
 * arm.received, often their exact order.
 */
package com.melnovo.nextap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The home screen's own actions, with the stand-in arm. */
public class HomeScreenTest extends AppTest {
    @Test public void opensWithItsResourcesAndEveryScreenItStartsIsDeclared() {
        MainActivity home = phone.top();
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(found, "NexTap 标志",
                android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // The logo is found by its content description, and its drawable must come from the
        // launcher icon resource.
        ImageView logo = (ImageView) found.get(0);
        assertEquals(R.drawable.ic_launcher, shadowOf(logo.getDrawable()).getCreatedFromResId());
        for (String section : new String[]{"我的设备", "本地服务", "设备控制"}) assertNotNull(text(section));
        for (String label : new String[]{"校准设备", "电路硬件检查", "固件升级", "连续精度测试", "API 调用示例",
                "保活自检", "完整设备操作"}) {
            // Matched by prefix because some row labels carry trailing text, such as the arrow
            // after the API examples label.
            android.view.View view = find(home.getWindow().getDecorView(), label, true);
            // The keep-alive row takes the click, not its label.
            (view.hasOnClickListeners() ? view : (android.view.View) view.getParent()).performClick();
            // The intent Robolectric recorded for the click must resolve, so the target activity
            // is declared in the manifest.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertNotNull(label, phone.app.getPackageManager().resolveActivity(started, 0));
        }
    }

    @Test public void apiExamplesShowTheServiceAddressAndItsCalls() {
        click("API 调用示例  ›");
        assertTrue(phone.top() instanceof ApiExamplesActivity);
        assertNotNull(text("http://127.0.0.1:9099"));
        assertNotNull(text("curl 'http://127.0.0.1:9099/click?x=540&y=1200"));
    }

    @Test public void scanListsTheArmAndConnectShowsIt() {
        // Disconnects first so the scan starts with no arm connected.
        client.disconnectByUser();
        phone.run(100);
        click("扫描设备");
        // The item's text view sits directly inside the spinner, and the selected item holds the
        // name and address on two lines.
        Spinner spinner = (Spinner) find(phone.top().getWindow().getDecorView(), "NexTap-1A2B", true).getParent();
        assertTrue(spinner.getSelectedItem().toString().startsWith("NexTap-1A2B\n" + standin.StandInArm.ADDRESS));
        connect();
        assertEquals("●  已连接", text("●  已连接"));
        assertNotNull(text("NexTap-1A2B"));
    }

    @Test public void disconnectTurnsAutoConnectOff() {
        connect();
        click("断开");
        assertFalse(client.connected);
        assertFalse(client.automaticConnectionEnabled());
        // 4 s of phone time passes with no reconnect attempt.
        phone.run(4_000);
        assertFalse("no reconnect after a user's disconnect", client.connected || client.connecting);
    }

    @Test public void stationNameAndIntervalReachTheArm() {
        connect();
        click("设置工位号");
        answerDialog("7");
        assertEquals(7, client.stationId);
        assertTrue(text("手机 ID").endsWith("当前持久工位：7"));

        click("修改蓝牙名称");
        answerDialog("Arm_7");
        assertEquals("蓝牙名称已更新：Arm_7", ShadowToast.getTextOfLatestToast());
        click("恢复默认名称");
        answerDialog(null);
        assertEquals("NexTap-1A2B", client.name);

        // The arm refuses SET without a lock; the screen takes one for the retry.
        click("10 分钟");
        answerDialog("25");
        // The first SET is the refused one; the next three lines show the lock, the retried SET
        // and the unlock.
        int refused = arm.received.indexOf("SET autohomemin 25");
        assertEquals(java.util.List.of("SET autohomemin 25", "LOCK 10000", "SET autohomemin 25", "UNLOCK"),
                arm.received.subList(refused, refused + 4));
        assertEquals("25 分钟", text("25 分钟"));
    }

    @Test public void xySpeedBarWritesTheFeedUnderALock() {
        connect();
        SeekBar bar = seekBar();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Taps the bar's centre with a DOWN followed by an UP.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
        }
        phone.run(300);
        // The feed sent is 40 plus the bar's progress, so progress 60 gives SET feed 100.
        int feed = 40 + bar.getProgress();
        int set = arm.received.indexOf("SET feed " + feed);
        assertEquals("LOCK 10000", arm.received.get(set - 1));
        assertEquals("UNLOCK", arm.received.get(set + 1));
        assertEquals(String.valueOf(feed), client.state.get("feed"));
    }

    private SeekBar seekBar() {
        android.view.View label = find(phone.top().getWindow().getDecorView(), "XY 基础速度", true);
        android.view.ViewGroup card = (android.view.ViewGroup) label.getParent();
        // The bar is the view placed right after its label inside the same parent.
        return (SeekBar) card.getChildAt(card.indexOfChild(label) + 1);
    }

    @Test public void homeAndEmergencyStopReachTheArm() {
        connect();
        click("回零");
        phone.run(600);
        assertEquals("1", client.state.get("homed"));
        click("紧急停止");
        // STOP must appear after the last HOME the arm received.
        assertTrue(arm.received.subList(arm.received.lastIndexOf("HOME"), arm.received.size()).contains("STOP"));
    }
}
