/*
 * Tests how the home screen reports the firmware version, the upgrade run against the release
 * server, and the checks ArmFirmwareApi.Release applies to a server offer. The server's
 * versionCode and corrupt flag are shared fields that tests change, so restoreRelease resets them
 * to 130 and false after every test. Waits that involve the server or a transfer use phone.live,
 * which advances the looper in step with wall time, rather than until, which advances only looper
 * time.
 */
package com.melnovo.nextap.arm;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;

import com.melnovo.nextap.AppTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The firmware version check and upgrade, with the stand-in arm and release server. */
public class FirmwareTest extends AppTest {
    @After public void restoreRelease() {
        // 130 is the release the first test expects to see reported as v1.3.0 against the arm's
        // v1.2.0.
        release.versionCode = 130;
        release.corrupt = false;
    }

    @Test public void homeScreenShowsANewerRelease() throws Exception {
        connect();
        assertTrue(phone.live(() -> text("发现新版本") != null, 10_000));
        assertEquals("发现新版本 v1.3.0 · 当前 v1.2.0", text("发现新版本"));
    }

    @Test public void homeScreenShowsCurrentFirmware() throws Exception {
        // A release code of 120 equals the arm's v1.2.0, so no newer version is offered.
        release.versionCode = 120;
        connect();
        assertTrue(phone.live(() -> text("当前已是最新版本") != null, 10_000));
        assertEquals("当前已是最新版本 v1.2.0", text("当前已是最新版本"));
    }

    private void confirmUpgrade() throws Exception {
        connect();
        assertTrue(phone.live(() -> text("升级固件") != null, 10_000));
        click("升级固件");
        // 升级固件 opens a confirmation dialog, which must be showing before its positive button is
        // pressed.
        assertTrue(phone.live(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10_000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    @Test public void upgradeSendsTheVerifiedImageToTheArm() throws Exception {
        confirmUpgrade();
        assertTrue(phone.live(() -> text("正在") != null, 10_000));
        // State polls go on during the transfer, as the home screen's and the local service's do.
        assertTrue(phone.live(() -> { client.refresh(); return text("固件已校验并写入") != null; }, 30_000));
        assertTrue(client.connected);
    }

    @Test public void aServedImageThatDoesNotMatchIsRefused() throws Exception {
        release.corrupt = true;
        confirmUpgrade();
        assertTrue(phone.live(() -> text("升级失败") != null, 30_000));
        // With corrupt set, the upgrade must fail with a message that begins with the SHA-256
        // check.
        assertTrue(text("升级失败").startsWith("升级失败：固件 SHA-256 校验失败"));
    }

    @Test public void releaseChecks() throws Exception {
        JSONObject offer = new JSONObject().put("model", "i8").put("has_update", true).put("version", "1.3.0")
                .put("version_code", 130).put("url", "https://127.0.0.1/i8.bin").put("size", 5000)
                .put("sha256", "ab".repeat(32));
        assertEquals(130, new ArmFirmwareApi.Release(offer).versionCode);
        // Each row changes one field: a plain http URL, another model, a size of 10, a non-hex
        // hash, or a version code of 0. Each change must be refused with the same message.
        for (Object[] bad : new Object[][]{{"url", "http://127.0.0.1/i8.bin"}, {"model", "i9"}, {"size", 10},
                {"sha256", "xyz"}, {"version_code", 0}}) {
            // The offer is copied through its JSON text, so each change starts from the valid
            // offer instead of adding to earlier ones.
            JSONObject changed = new JSONObject(offer.toString()).put((String) bad[0], bad[1]);
            try {
                new ArmFirmwareApi.Release(changed);
                fail(bad[0] + " accepted");
            } catch (IllegalArgumentException expected) {
                assertEquals("服务器固件信息不完整或不安全", expected.getMessage());
            }
        }
        // With no update offered, nothing else is checked.
        assertFalse(new ArmFirmwareApi.Release(new JSONObject().put("has_update", false)).hasUpdate);
    }
}
