/*
 * Unit checks of rules that need no phone or arm. They cover frame parsing and limit bits in
 * ArmProtocol, the joystick dead zone, keep-alive summaries and vendor guides, the accuracy
 * start-point chooser, rectangle edge accuracy, and the automation bridge's parameter limits. Each
 * test pins exact outputs, including the Chinese messages the user sees, so a change in wording or
 * in a bound fails here.
 */
package com.melnovo.nextap.arm;

import static org.junit.Assert.*;

import com.melnovo.nextap.KeepAliveDiagnostics;
import com.melnovo.nextap.KeepAliveDiagnostics.Action;
import com.melnovo.nextap.KeepAliveDiagnostics.Item;
import com.melnovo.nextap.KeepAliveDiagnostics.Snapshot;
import com.melnovo.nextap.KeepAliveDiagnostics.State;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the app rests on, each with its edge cases. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void protocolFrames() {
        // A frame is session, sequence, status and then a body. Fields are key=value words: a
        // later duplicate wins (x becomes 2), an empty value is kept (a=), and a word with an
        // empty key (=v) is dropped.
        ArmProtocol.Reply reply = ArmProtocol.parse("3 42 OK STATE x=1.5 a= x=2 =v");
        assertEquals(3, reply.session);
        assertEquals(42, reply.sequence);
        assertEquals("STATE x=1.5 a= x=2 =v", reply.body);
        assertEquals("2", reply.fields.get("x"));
        assertEquals("", reply.fields.get("a"));
        assertFalse(reply.fields.containsKey(""));
        // ERR with nothing after it gives an empty body, not null.
        assertEquals("", ArmProtocol.parse("1 2 ERR").body);
        // Each of these must parse to null: empty text, a frame with no status, an unknown status
        // word, a non-numeric or negative number, a ten-digit sequence, and 9 2 OK.
        for (String bad : new String[]{"", "1 2", "1 2 MAYBE", "9 2 OK", "1 x OK", "1 1234567890 OK", "-1 2 OK"}) {
            assertNull(bad, ArmProtocol.parse(bad));
        }
        // limitBits reads four binary digits as a number, so 1010 gives 10; a non-binary digit or
        // a fifth digit gives -1.
        assertEquals(10, ArmProtocol.limitBits("1010"));
        assertEquals(-1, ArmProtocol.limitBits("2"));
        assertEquals(-1, ArmProtocol.limitBits("10101"));
    }

    @Test public void joystickDeadZone() {
        // (0.1, 0.05) lies inside the dead zone, so x comes out as zero.
        JoystickVector inside = JoystickVector.from(0.1f, 0.05f);
        assertEquals(0f, inside.x, 0f);
        // 0.56 maps to exactly 0.5, so input past the dead zone is rescaled rather than passed
        // through unchanged.
        JoystickVector half = JoystickVector.from(0.56f, 0f);
        assertEquals(0.5f, half.x, 1e-6f);
        // A y of -3 is clamped to -1, and a NaN x gives a zero component instead of spreading NaN.
        JoystickVector beyond = JoystickVector.from(0f, -3f);
        assertEquals(-1f, beyond.y, 1e-6f);
        assertEquals(0f, JoystickVector.from(Float.NaN, 1f).y, 0f);
    }

    @Test public void keepAliveSummariesAndVendorGuide() {
        Item manual = new Item(Action.RECENTS, "t", State.MANUAL, "s", "d");
        Item unknown = new Item(Action.BATTERY, "t", State.UNKNOWN, "s", "d");
        Item attention = new Item(Action.POWER_SAVE, "t", State.ATTENTION, "s", "d");
        // homeSummary reports only the most urgent kind present: attention first, then unknown,
        // then manual; an empty list reads 系统项正常.
        assertEquals("1项需调整", new Snapshot(List.of(manual, unknown, attention)).homeSummary());
        assertEquals("1项待核实", new Snapshot(List.of(manual, unknown)).homeSummary());
        assertEquals("1项待手动确认", new Snapshot(List.of(manual)).homeSummary());
        assertEquals("系统项正常", new Snapshot(List.of()).homeSummary());
        // summary counts normal, attention and unknown items on its first line and puts the manual
        // item on a line of its own.
        assertEquals("系统检测：0项正常，1项需调整，1项待核实。\n另有1项需手动确认。点击项目可查看操作指引。",
                new Snapshot(List.of(manual, unknown, attention)).summary());
        // A recognised maker gets its own guide, HONOR gets the guide that begins 华为, and an
        // unrecognised maker gets the generic settings text.
        assertTrue(KeepAliveDiagnostics.vendorGuide("Xiaomi", "Redmi").startsWith("小米"));
        assertTrue(KeepAliveDiagnostics.vendorGuide("HONOR", "").startsWith("华为"));
        assertTrue(KeepAliveDiagnostics.vendorGuide("Acme", "Acme").startsWith("请在系统设置"));
    }

    @Test public void accuracyStartPoint() {
        // The minimum gap between starts depends on the area: 64 for 800×600 and 100 for
        // 2000×1000.
        assertEquals(64f, AccuracyTestPoint.minimumGap(0, 0, 800, 600), 0f);
        assertEquals(100f, AccuracyTestPoint.minimumGap(0, 0, 2000, 1000), 0f);
        Random random = new Random(1);
        // The excluded rectangle (300..700, 700..1300) is widened by 100 on each side to 200..800
        // and 600..1400, and the point must fall outside that. A NaN previous point means there is
        // none.
        AccuracyTestPoint.Point first = AccuracyTestPoint.choose(random, 0, 0, 1000, 2000, 300, 700, 700, 1300, Float.NaN, Float.NaN);
        assertTrue(first.x < 200 || first.x > 800 || first.y < 600 || first.y > 1400);
        AccuracyTestPoint.Point next = AccuracyTestPoint.choose(random, 0, 0, 1000, 2000, 300, 700, 700, 1300, first.x, first.y);
        // The next start must lie at least 100, the minimum gap for a 1000×2000 area, from the
        // previous start.
        assertTrue(Math.hypot(next.x - first.x, next.y - first.y) >= 100);
        // choose returns null when the excluded rectangle covers the whole area, when the area has
        // zero width, or when no Random is given.
        assertNull(AccuracyTestPoint.choose(random, 0, 0, 1000, 2000, 0, 0, 1000, 2000, Float.NaN, Float.NaN));
        assertNull(AccuracyTestPoint.choose(random, 0, 0, 0, 2000, 300, 700, 700, 1300, Float.NaN, Float.NaN));
        assertNull(AccuracyTestPoint.choose(null, 0, 0, 1000, 2000, 300, 700, 700, 1300, Float.NaN, Float.NaN));
    }

    @Test public void rectangleAccuracy() {
        // The rectangle runs from (100, 100) to (300, 200). A sample counts toward its nearest
        // edge, and the result is complete only once all four edges have one.
        RectangleAccuracy rectangle = new RectangleAccuracy(100, 100, 300, 200);
        rectangle.add(200, 101);
        rectangle.add(301, 150);
        rectangle.add(200, 199);
        assertFalse("an edge without samples", rectangle.result().complete);
        // (100, 105) is too close to a corner to count, so the left edge still lacks a sample.
        rectangle.add(100, 105); // near a corner: not counted
        assertFalse(rectangle.result().complete);
        rectangle.add(99, 150);
        // The NaN sample is ignored: it neither blocks completion nor turns the result into NaN.
        rectangle.add(Float.NaN, 150);
        RectangleAccuracy.Result result = rectangle.result();
        assertTrue(result.complete);
        // The offsets cancel: top +1 (101), bottom −1 (199), right +1 (301) and left −1 (99)
        // average to zero in x and y, while the largest single miss is 1.
        assertEquals(0f, result.offsetX, 1e-6f);
        assertEquals(0f, result.offsetY, 1e-6f);
        assertEquals(1f, result.maxEdgeError, 1e-6f);
        assertEquals(0, rectangle.nearestEdge(100, 100));
    }

    /**
     * Bridge calls return JSON text, and only its message field is compared.
     */
    private static String message(String json) throws Exception { return new JSONObject(json).getString("message"); }

    @Test public void bridgeParameterChecks() throws Exception {
        // A NaN coordinate and a duration of 3001 ms get the same refusal.
        assertEquals("参数错误：坐标必须有效，dur 范围为 1..3000ms", message(ArmAutomationBridge.click(Float.NaN, 1, 0)));
        assertEquals("参数错误：坐标必须有效，dur 范围为 1..3000ms", message(ArmAutomationBridge.click(1, 1, 3001)));
        String budget = "参数错误：count 2..10，interval 40..300ms，总请求时长不超过10秒";
        // 10 taps of 3000 ms exceed the 10 s total budget, and a count of 1 is below 2; both get
        // the same message.
        assertEquals(budget, message(ArmAutomationBridge.multiClick(1, 1, 3000, 10, 40)));
        assertEquals(budget, message(ArmAutomationBridge.multiClick(1, 1, 20, 1, 100)));
        // control_points must hold whole x,y pairs, at most 8: three values (an odd count) and 18
        // values (9 pairs) are both refused.
        assertEquals("参数错误：control_points 必须是最多 8 组 x,y 坐标",
                message(ArmAutomationBridge.slide(0, 0, 1, 1, 100, new float[]{1, 2, 3})));
        assertEquals("参数错误：control_points 必须是最多 8 组 x,y 坐标",
                message(ArmAutomationBridge.slide(0, 0, 1, 1, 100, new float[18])));
        // Sixteen values make 8 pairs, which the count allows, but coordinates this wide make the
        // SLIDE command text too long.
        float[] wide = new float[16];
        java.util.Arrays.fill(wide, 123456.78f);
        assertEquals("参数错误：SLIDE 命令过长，请减少控制点或坐标位数",
                message(ArmAutomationBridge.slide(0, 0, 1, 1, 100, wide)));
        // Interpolator type 4 with factor 1 and a null array is refused as an invalid type or
        // factor.
        assertEquals("参数错误：加速器类型或 factor 无效",
                message(ArmAutomationBridge.slideWithInterpolator(0, 0, 1, 1, 100, 4, 1f, null)));
    }
}
