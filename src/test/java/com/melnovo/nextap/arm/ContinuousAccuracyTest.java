/*
 * Runs the continuous accuracy screen after calibration and reads its progress from the
 * ArmAccuracy log tag. Each round adds one line there, and the end of the run adds a final line
 * with its reason. One test waits for two rounds, checks that both passed and began at different
 * points, then ends the run with 结束. The other test drops the link during a move and expects 蓝牙已断开
 * as the reason.
 */
package com.melnovo.nextap.arm;

import static org.junit.Assert.*;

import com.melnovo.nextap.AppTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** 连续精度测试 with the stand-in arm, after calibration. */
public class ContinuousAccuracyTest extends AppTest {
    @Before public void calibrateAndOpen() {
        connect();
        calibrate();
        click("连续精度测试");
        assertTrue(phone.top() instanceof ArmContinuousAccuracyActivity);
    }

    /** What the page logged: one line a round, then how the run ended. */
    private static List<String> log() {
        List<String> lines = new ArrayList<>();
        // Every message logged under the tag since the test began is returned, so the list size
        // counts the rounds so far.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ArmAccuracy")) lines.add(item.msg);
        return lines;
    }

    @Test public void roundsFollowOneAnotherFromNewStartsUntilFinished() {
        assertTrue(phone.until(() -> log().size() == 2, 20_000));
        for (String round : log()) assertTrue(round, round.contains("通过"));
        // Each round's first MOVE is its start; the next round starts elsewhere.
        List<String> starts = new ArrayList<>();
        for (int i = 0; i < arm.received.size() - 1; i++) {
            // A round is recognised by LOCK 30000 followed directly by a MOVE; that MOVE carries
            // the round's start coordinates.
            if (arm.received.get(i).equals("LOCK 30000") && arm.received.get(i + 1).startsWith("MOVE")) {
                starts.add(arm.received.get(i + 1));
            }
        }
        assertNotEquals(starts.get(0), starts.get(1));
        click("结束");
        assertFalse(phone.top() instanceof ArmContinuousAccuracyActivity);
        phone.run(2_000);
        assertEquals("连续精度测试结束：已结束", log().get(log().size() - 1));
    }

    @Test public void aDisconnectMidRoundEndsTheRunWithItsReason() {
        // Waiting until the latest command is an AMOVE places the disconnect in the middle of a
        // moving round.
        assertTrue(phone.until(() -> arm.received.get(arm.received.size() - 1).startsWith("AMOVE"), 10_000));
        arm.dropLink();
        phone.run(500);
        assertEquals("连续精度测试结束：蓝牙已断开", log().get(log().size() - 1));
    }
}
