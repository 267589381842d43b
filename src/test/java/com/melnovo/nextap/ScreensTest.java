/*
 * Tests two screens opened from the home screen: the hardware check, which must show four limit
 * inputs and report the X and Y minimum switches pressed after homing, and the keep-alive
 * self-check, whose counts must add up to seven, whose report must copy to the clipboard and whose
 * rows open a guide dialog. count totals the TextViews anywhere in a view tree whose text matches
 * exactly.
 */
package com.melnovo.nextap;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnovo.nextap.arm.ArmHardwareDiagnosticsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** 电路硬件检查 and 保活自检 from the home screen. */
public class ScreensTest extends AppTest {
    private int count(View root, String text) {
        int found = root instanceof TextView && ((TextView) root).getText().toString().equals(text) ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found += count(((ViewGroup) root).getChildAt(i), text);
        }
        return found;
    }

    @Test public void hardwareCheckShowsTheFourLimitInputs() {
        connect();
        click("电路硬件检查");
        assertTrue(phone.top() instanceof ArmHardwareDiagnosticsActivity);
        phone.run(800);
        View screen = phone.top().getWindow().getDecorView();
        // All four inputs read as released before homing.
        assertEquals(4, count(screen, "已释放"));
        // Homing brings the head against the X and Y minimum switches.
        client.homeForControl(null);
        phone.run(1_500);
        // Exactly two inputs are pressed after homing.
        assertEquals(2, count(screen, "已按下"));
        for (String label : new String[]{"X 最小（横梁左端） GPIO13", "Y 最小（左侧横梁后侧端） GPIO11"}) {
            // The label's second sibling in its row holds that input's state.
            assertEquals(label, "已按下", ((TextView) ((ViewGroup) find(screen, label).getParent()).getChildAt(1)).getText());
        }
    }

    @Test public void keepAliveListsSevenItemsCopiesTheReportAndGuides() {
        ((View) find(phone.top().getWindow().getDecorView(), "保活自检").getParent()).performClick();
        phone.run(100);
        KeepAliveActivity page = phone.top();
        int total = 0;
        for (String label : new String[]{"正常", "需调整", "待确认"}) {
            ViewGroup stat = (ViewGroup) find(page.getWindow().getDecorView(), label).getParent();
            // The number is the first child of each stat's group, and the three numbers must add
            // up to seven items.
            total += Integer.parseInt(((TextView) stat.getChildAt(0)).getText().toString());
        }
        assertEquals(7, total);
        click("复制结果");
        ClipboardManager clipboard = page.getSystemService(ClipboardManager.class);
        // The copied report must begin with its title and version line.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("NexTap 保活自检 v1\n"));
        View item = find(page.getWindow().getDecorView(), "自启动 / 关联启动");
        ((View) item.getParent().getParent()).performClick();
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        String message = ((TextView) guide.findViewById(android.R.id.message)).getText().toString();
        // The guide dialog's message must contain the note about manual items.
        assertTrue(message, message.contains("本页不会把手动项目标记为自动检测通过"));
    }
}
