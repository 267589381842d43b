/*
 * Drives a firmware upgrade: it reads the device's version over the BLE client, asks
 * ArmFirmwareApi for a newer release, confirms with the user, checks the device is idle, then
 * downloads the image and streams it in acknowledged packets. Server calls and the transfer run on
 * one single-thread executor, and every view change is posted through the main Handler. The OTA
 * acknowledgement listener registered in onCreate shares the ack fields with sendAndAck under
 * ackLock, and ackSerial counts replies so each packet waits for a fresh one. onDestroy sets
 * destroyed, removes the listener and stops the worker.
 */
package com.melnovo.nextap.arm;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Checks for firmware updates and transfers a verified release to the device over BLE. */
public final class ArmFirmwareUpgradeActivity extends Activity {
    /**
     * Payload bytes per chunk packet; with the 5-byte header (type plus offset) a chunk packet is
     * at most 244 bytes.
     */
    private static final int CHUNK_BYTES = 239;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Guards ackSerial, ackStatus and ackOffset together, so a reader sees all three from the same
     * acknowledgement.
     */
    private final Object ackLock = new Object();
    private ArmBleClient client;
    private TextView status;
    private Button checkButton;
    private int currentVersionCode;
    /**
     * Incremented once per acknowledgement; sendAndAck compares it with the value captured before
     * writing to tell that a new one arrived.
     */
    private volatile long ackSerial;
    private volatile int ackStatus;
    private volatile long ackOffset;
    /**
     * Set in onDestroy; posted callbacks and setStatus check it so they stop touching views after
     * teardown.
     */
    private volatile boolean destroyed;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setTitle("NexTap 固件升级");
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);
        client = ArmBleClient.get(this);
        buildView();
        // notifyAll wakes a sendAndAck blocked on the worker thread, whichever thread the client
        // calls this from.
        client.setOtaAckListener((code, offset) -> {
            synchronized (ackLock) {
                ackStatus = code;
                ackOffset = offset;
                ackSerial++;
                ackLock.notifyAll();
            }
        });
        // Starts a check straight away; if the device is not connected and idle, this only shows a
        // prompt.
        checkRelease();
    }

    private void buildView() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        root.setPadding(pad, dp(18), pad, dp(24));
        Button back = new Button(this);
        back.setText("‹  返回");
        back.setAllCaps(false);
        back.setOnClickListener(v -> finish());
        root.addView(back, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(this);
        title.setText("固件升级");
        title.setTextSize(21);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setPadding(0, dp(12), 0, dp(10));
        root.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        status = new TextView(this);
        status.setTextSize(15);
        status.setText("正在读取设备版本…");
        root.addView(status, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        checkButton = new Button(this);
        checkButton.setText("检查固件更新");
        checkButton.setOnClickListener(v -> checkRelease());
        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        checkParams.topMargin = dp(16);
        root.addView(checkButton, checkParams);
        TextView note = new TextView(this);
        note.setText("升级期间请保持手机靠近设备并保持蓝牙连接，不要断开设备电源。"
                + "固件会先校验完整性，再切换到新分区。若中断，请重新连接后重试。\n\n"
                + "当前发布通道：i8");
        note.setTextSize(13);
        note.setPadding(0, dp(18), 0, 0);
        root.addView(note, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        scroll.addView(root);
        setContentView(scroll);
    }

    private void checkRelease() {
        // Both the connection and the busy flag must allow it, so a check never overlaps another
        // client command.
        if (!client.connected || client.busy) {
            setStatus("请先连接空闲的 NexTap 设备，再检查固件版本。");
            return;
        }
        // Stays disabled while the check runs; finishCheck or the posted server result enables it
        // again.
        checkButton.setEnabled(false);
        setStatus("正在读取当前固件版本…");
        // The FW reply must carry version_code as an integer; model and version are only
        // displayed.
        client.command("FW", 5000, reply -> {
            if (reply == null || !reply.ok) {
                finishCheck("当前固件未提供版本信息或不支持 OTA。请先使用 USB 更新到支持 BLE OTA 的固件。");
                return;
            }
            try {
                // parseInt throws on a missing or non-numeric value, which the outer catch reports
                // as invalid version information.
                currentVersionCode = Integer.parseInt(
                        reply.fields.get("version_code"));
                String model = reply.fields.get("model");
                String version = reply.fields.get("version");
                setStatus("当前设备：" + model + " v" + version
                        + "（" + currentVersionCode + "）\n正在检查服务器版本…");
                // The server request does network I/O, so it runs on the worker and posts its
                // result back to the main thread.
                worker.execute(() -> {
                    try {
                        ArmFirmwareApi.Release release =
                                ArmFirmwareApi.check(currentVersionCode);
                        main.post(() -> {
                            // The activity may have been destroyed while the request was in
                            // flight; then nothing is shown.
                            if (destroyed) return;
                            checkButton.setEnabled(true);
                            if (!release.hasUpdate) {
                                setStatus("固件已是最新版本。");
                                return;
                            }
                            setStatus("发现新固件：v" + release.version
                                    + "（" + release.versionCode + "）\n"
                                    + "大小：" + release.size + " 字节\n\n"
                                    + release.description);
                            // The upgrade starts only from the positive button; cancelling leaves
                            // the status showing the found release.
                            new AlertDialog.Builder(this)
                                    .setTitle("升级 NexTap 固件？")
                                    .setMessage("设备当前版本：" + version
                                            + "\n新版本：" + release.version
                                            + "\n\n" + release.description
                                            + "\n\n确认后将下载并通过蓝牙发送固件。"
                                            + "请保持设备供电和蓝牙连接。")
                                    .setNegativeButton("取消", null)
                                    .setPositiveButton("确认升级",
                                            (dialog, which) ->
                                                    beginUpgrade(release))
                                    .show();
                        });
                    } catch (Exception error) {
                        main.post(() -> finishCheck("检查更新失败："
                                + message(error)));
                    }
                });
            } catch (Exception parseError) {
                finishCheck("设备返回的固件版本信息无效。");
            }
        });
    }

    private void beginUpgrade(ArmFirmwareApi.Release release) {
        // Checked again because time passes while the dialog is open.
        if (!client.connected || client.busy) {
            setStatus("设备当前忙碌或蓝牙已断开，请空闲后重试。");
            return;
        }
        checkButton.setEnabled(false);
        setStatus("正在确认设备状态…");
        // The device must report down "0", runxy "0" and lock "-1" exactly; a missing field fails
        // the comparison the same way.
        client.command("STATE", 5000, reply -> {
            if (reply == null || !reply.ok || !"0".equals(reply.fields.get("down"))
                    || !"0".equals(reply.fields.get("runxy"))
                    || !"-1".equals(reply.fields.get("lock"))) {
                finishCheck("升级前检查未通过。请抬起触控头、停止运动并释放设备事务锁后重试。");
                return;
            }
            // transfer blocks while it waits for each write and acknowledgement, so it runs on the
            // worker.
            worker.execute(() -> transfer(release));
        });
    }

    /** Packets: 1 = begin (length + SHA-256), 2 = chunk at offset, 3 = finish. */
    private void transfer(ArmFirmwareApi.Release release) {
        try {
            main.post(() -> setStatus("正在从服务器下载并校验固件…"));
            byte[] firmware = ArmFirmwareApi.download(release);
            // download has already matched this digest against release.sha256; it is recomputed
            // here to fill the begin packet.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(firmware);
            // Layout: byte 0 is type 1, bytes 1–4 the little-endian image length, bytes 5–36 the
            // 32-byte digest.
            byte[] begin = new byte[37];
            begin[0] = 1;
            putInt(begin, 1, firmware.length);
            System.arraycopy(digest, 0, begin, 5, digest.length);
            // The device must answer the begin packet with status 128 at offset 0.
            sendAndAck(begin, 0, 128);
            for (int offset = 0; offset < firmware.length; ) {
                int length = Math.min(CHUNK_BYTES, firmware.length - offset);
                byte[] chunk = new byte[5 + length];
                chunk[0] = 2;
                putInt(chunk, 1, offset);
                System.arraycopy(firmware, offset, chunk, 5, length);
                // Advanced before sending, so the expected offset is the end of this chunk: for a
                // 1000-byte image chunks start at 0, 239, 478, 717 and 956, and the expected acks
                // are 239, 478, 717, 956 and 1000, the last chunk holding 44 bytes.
                offset += length;
                sendAndAck(chunk, offset, 128);
                // Copied into a local the lambda can capture; for example 478 of 1000 bytes shows
                // 47%.
                int sent = offset;
                main.post(() -> setStatus("正在通过蓝牙写入固件… "
                        + (sent * 100L / firmware.length) + "%"));
            }
            // The finish packet is the single type byte and must be answered with status 129 at
            // the full image length.
            sendAndAck(new byte[]{3}, firmware.length, 129);
            main.post(() -> setStatus("固件已校验并写入。设备即将重启，请等待蓝牙重新出现后再连接。"));
        } catch (Exception error) {
            // Download errors, write failures, timeouts and rejections all end here, and
            // finishCheck re-enables the button.
            main.post(() -> finishCheck("升级失败：" + message(error)
                    + "。请重新连接设备后重试；未校验完成的固件不会启用。"));
        }
    }

    private void sendAndAck(byte[] packet, long expectedOffset, int expectedStatus)
            throws Exception {
        long before;
        // Captured before writing, so an acknowledgement arriving even before the write callback
        // still counts as new.
        synchronized (ackLock) { before = ackSerial; }
        CountDownLatch written = new CountDownLatch(1);
        // One-element arrays let the callback hand back its result; awaiting the latch makes those
        // writes visible to this thread.
        boolean[] ok = new boolean[1];
        String[] error = {"蓝牙写入失败"};
        client.writeOta(packet, (success, reason) -> {
            ok[0] = success;
            error[0] = reason;
            written.countDown();
        });
        // On a write timeout no callback has run, so the default error text is thrown.
        if (!written.await(12, TimeUnit.SECONDS) || !ok[0]) {
            throw new IllegalStateException(error[0]);
        }
        // The acknowledgement gets its own 12-second deadline, separate from the write wait.
        long deadline = System.currentTimeMillis() + 12000;
        synchronized (ackLock) {
            // Looping on ackSerial also covers wakeups that did not come from a new
            // acknowledgement.
            while (ackSerial == before && System.currentTimeMillis() < deadline) {
                // Math.max keeps the argument at least 1, since wait(0) would block with no time
                // limit.
                ackLock.wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
            if (ackSerial == before) throw new IllegalStateException("等待设备 OTA 确认超时");
            // Only the latest acknowledgement is inspected, and both its status and its offset
            // must match.
            if (ackStatus != expectedStatus || ackOffset != expectedOffset) {
                throw new IllegalStateException("设备拒绝固件块，偏移="
                        + ackOffset);
            }
        }
    }

    /** Writes a little-endian 32-bit value. */
    private static void putInt(byte[] target, int at, int value) {
        // Lowest byte first: 1000 (0x3E8) is stored as E8 03 00 00.
        target[at] = (byte) value;
        target[at + 1] = (byte) (value >>> 8);
        target[at + 2] = (byte) (value >>> 16);
        target[at + 3] = (byte) (value >>> 24);
    }

    private void finishCheck(String message) {
        if (checkButton != null) checkButton.setEnabled(true);
        setStatus(message);
    }

    private void setStatus(String message) {
        // The null check covers calls made before buildView has created the view.
        if (!destroyed && status != null) status.setText(message);
    }

    private static String message(Exception error) {
        // Falls back to the exception's simple class name when it carries no message.
        return error.getMessage() == null ?
                error.getClass().getSimpleName() : error.getMessage();
    }

    private int dp(int value) {
        // For example, 20 dp at density 2.0 gives 40 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override protected void onDestroy() {
        // Set first so tasks already posted skip their view updates; shutdownNow interrupts a
        // running transfer, whose blocking waits then throw into its catch.
        destroyed = true;
        if (client != null) client.setOtaAckListener(null);
        worker.shutdownNow();
        super.onDestroy();
    }
}
