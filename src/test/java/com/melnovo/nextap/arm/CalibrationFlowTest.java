/*
 * Drives the calibration screen end to end against the arm. A setup connects and opens 校准设备, then
 * each test runs the Z step and records three XY points, after which the app opens the self-test
 * screen by itself, first in portrait and then in landscape. One test feeds a third point in line
 * with the first two and checks that the same index can be recorded again. Other tests check that
 * jogging from the Z page sends HOME before the zero-velocity jog, and that backing out of the Z
 * step offers a retry.
 */
package com.melnovo.nextap.arm;

import static org.junit.Assert.*;

import android.app.Activity;

import com.melnovo.nextap.AppTest;

import org.junit.Before;
import org.junit.Test;

/** 校准设备 with the stand-in arm: Z, three XY points, and the self-test. */
public class CalibrationFlowTest extends AppTest {

    @Before public void openCalibration() {
        connect();
        click("校准设备");
    }

    @Test public void wholeFlowEndsCalibrated() {
        calibrateZ();
        record(0, 52, 62);
        record(1, 90, 62);
        record(2, 52, 90);
        assertTrue(phone.top() instanceof ArmXYSelfTestActivity);
        // until advances only looper time, 10 ms a frame, so the self-test must hand control back
        // to this page within 30 s of that clock.
        assertTrue(phone.until(() -> phone.top() == page, 30_000));
        assertTrue(text("竖屏校准完成") != null);
        assertTrue(client.calibrated);
        // The landscape check turns the phone; the arm taps in landscape pixels through ORIENT.
        click("横屏校准");
        assertTrue(phone.top() instanceof ArmXYSelfTestActivity);
        assertTrue(phone.until(() -> phone.top() == page, 30_000));
        assertNotNull(text("横屏校准完成"));
        click("离开");
        // The result is read from the page's shadow after 离开, so the page must have set RESULT_OK
        // before it finished.
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(page).getResultCode());
        assertNotNull(text("当前手机已校准"));
    }

    @Test public void aRefusedPointIsRecordedAgain() {
        calibrateZ();
        record(0, 52, 62);
        record(1, 90, 62);
        // (71, 62) lies on the line y = 62 through (52, 62) and (90, 62), so the three points span
        // no area and point 3 is refused.
        record(2, 71, 62);
        assertTrue(text("第 3 点记录失败").contains("DEGENERATE"));
        record(2, 52, 90);
        assertTrue(phone.top() instanceof ArmXYSelfTestActivity);
    }

    @Test public void zPageJoystickHomesAnUnhomedArmThenJogs() {
        page = phone.top();
        // mark is where the arm's command list stood before the jog, so only commands the jog
        // caused are inspected.
        int mark = arm.received.size();
        jogTo(70, 85);
        java.util.List<String> sent = arm.received.subList(mark, arm.received.size());
        // indexOf gives -1 for a missing entry, so the contains check keeps an absent HOME from
        // passing; HOME must come before the stopping JOGV 0.000 0.000.
        assertTrue(sent.toString(), sent.contains("HOME") && sent.indexOf("HOME") < sent.indexOf("JOGV 0.000 0.000"));
        assertEquals(70, arm.head()[0], 0.5);
    }

    @Test public void cancelledZStepWaitsToRetry() {
        ((Activity) phone.top()).onBackPressed();
        // 300 ms lets the Z screen close and the calibration page come back to the top before its
        // text is read.
        phone.run(300);
        page = phone.top();
        assertNotNull(text("Z 轴校准未完成"));
        click("重试 Z 校准");
        assertTrue(phone.top() instanceof ArmZTouchActivity);
    }
}
