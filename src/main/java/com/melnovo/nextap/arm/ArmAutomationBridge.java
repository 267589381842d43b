/*
 * Turns arm operations into blocking calls for worker threads. Each public method checks its
 * arguments, then uses waitFor to post a chain of steps to the Android main thread, and blocks on
 * a latch until a BlockingResult is completed or the timeout passes. The steps run as callbacks on
 * the main thread: runAfterConnected may drive automatic reconnection, ready checks link, busy and
 * calibration state, lock and orientation steps gate the command, and the send step retries BUSY
 * or QFULL replies every 100 ms until a deadline. A fair ReentrantLock runs motion calls one at a
 * time, while a static token and deadline record a firmware transaction lock from acquireLock.
 * httpOperation binds a caller token to the thread so that commands are sent as "XDO <token>
 * <command>".
 */
package com.melnovo.nextap.arm;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.melnovo.nextap.NexTapApplication;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/** Synchronous automation facade that runs arm commands on the main thread and waits for the result. */
public final class ArmAutomationBridge {
    /**
     * Budget for connect(), which covers both the 30 s last-device path and the 15 s scan path; it
     * is also added into home()'s wait.
     */
    private final static long CONNECT_TIMEOUT_MS = 40_000L;
    /**
     * Window for automatic reconnection in runAfterConnected and for finishWhenIdle; acquireLock
     * also adds it to its wait so that a reconnect fits inside the budget.
     */
    private final static long AUTO_CONNECT_TIMEOUT_MS = 10_000L;
    /**
     * Pause between automatic connection attempts once the client is neither connected, connecting
     * nor scanning.
     */
    private final static long AUTO_CONNECT_RETRY_DELAY_MS = 300L;
    /**
     * Latch wait for motion commands; retry deadlines use this minus 1000 ms so that their loops
     * give up before the outer wait expires.
     */
    private final static long COMMAND_TIMEOUT_MS = 120_000L;
    /**
     * Checked only for SLIDE and SLIDE2 strings, and measured before any XDO prefix is added.
     */
    private final static int MAX_FIRMWARE_COMMAND_LENGTH = 190;
    /**
     * Counts x,y pairs, so the controls array may hold at most 16 floats.
     */
    private final static int MAX_BEZIER_CONTROL_POINTS = 8;
    /**
     * Every step chain, retry and poll in this class is posted here, so those ArmBleClient calls
     * run on the main looper.
     */
    private final static Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Fair ordering grants the lock to waiting callers in arrival order. It is held for the whole
     * blocking wait, which serializes motion calls. Being reentrant lets httpOperation hold it
     * while the operation it runs calls move or click, which lock it again.
     */
    private final static ReentrantLock MOTION_LOCK = new ReentrantLock(true);
    /**
     * The update wraps from 999_999_998 back to 100_000_000, so tokens stay nine digits: the first
     * issued is 100000001.
     */
    private final static AtomicInteger LOCK_TOKEN_SEQUENCE = new AtomicInteger(100_000_000);
    /**
     * An empty string means no transaction lock is held.
     */
    private static volatile String explicitLockToken = "";
    /**
     * Measured on the SystemClock.elapsedRealtime clock and guarded by the class monitor together
     * with the token.
     */
    private static long explicitLockDeadline;
    /**
     * Set only for the duration of httpOperation. BlockingResult copies it on the calling thread,
     * because main-thread callbacks cannot see the caller's ThreadLocal.
     */
    private static final ThreadLocal<String> HTTP_TRANSACTION = new ThreadLocal<>();

    /**
     * Work that runs while the motion lock and the caller's token are bound to the thread.
     */
    public interface HttpOperation { String run() throws Exception; }

    /**
     * Runs the operation only when the token agrees with the current transaction lock. If a lock
     * is held, the token must match and keepLock must be true. If no lock is held, the token must
     * be empty. For example, with lock 100000005 held, the token " 100000005 " trims to a match,
     * but a call with keepLock false is refused until the lock is released.
     */
    public static String httpOperation(String token, boolean keepLock, HttpOperation operation) throws Exception {
        MOTION_LOCK.lock();
        try {
            String active = token == null ? "" : token.trim();
            // An expired lease is cleared here and returns empty, so a caller still sending that
            // token gets the "expired or released" error.
            String explicit = explicitTokenEvenIfExpired();
            if (!explicit.isEmpty()) {
                if (!explicit.equals(active)) return error("设备已被事务锁占用，请携带获取锁返回的 token");
                if (!keepLock) return error("此操作需要先释放事务锁");
            } else if (!active.isEmpty()) {
                return error("事务锁已到期或已释放，请重新获取锁");
            }
            // Set before run so that every BlockingResult created by nested calls on this thread
            // captures the token. The finally removes it so that pooled threads do not carry it
            // into later requests.
            HTTP_TRANSACTION.set(active);
            return operation.run();
        } finally {
            HTTP_TRANSACTION.remove();
            MOTION_LOCK.unlock();
        }
    }

    /**
     * Static-only facade; no instances.
     */
    private ArmAutomationBridge() {}

    /**
     * An empty or null name means "reconnect to the last device". A non-empty name is matched
     * case-insensitively against scanned device names.
     */
    public static String connect(String name) {
        final String wanted = name == null ? "" : name.trim();
        // The lambda runs on the main thread; connect takes no motion lock.
        return waitFor(CONNECT_TIMEOUT_MS, result -> {
            ArmBleClient client = ArmBleClient.get(NexTapApplication.get());
            client.enableAutomaticConnection();
            // Already linked to a suitable device: only wait for the client to stop being busy
            // before reporting.
            if (client.connected && (wanted.length() == 0 || wanted.equalsIgnoreCase(client.name))) {
                finishWhenIdle(client, result, System.currentTimeMillis() + AUTO_CONNECT_TIMEOUT_MS);
                return;
            }
            // Drop the current or pending link before linking to a different device.
            if (client.connected || client.connecting) client.disconnect();
            // The last-device path polls for up to 30 s without name matching when
            // connectLastDevice returns true. Otherwise a scan starts and up to 15 s is allowed to
            // find and connect to a name match. Both windows fit under the 40 s wait.
            if (wanted.length() == 0 && client.connectLastDevice()) {
                pollConnection(client, wanted, false, result, System.currentTimeMillis() + 30000L);
            } else {
                client.scan();
                pollConnection(client, wanted, true, result, System.currentTimeMillis() + 15000L);
            }
        });
    }

    /**
     * Passes duringCalibration=true so that status can report that the calibration page is using
     * the arm instead of failing.
     */
    public static String status() {
        return waitFor(COMMAND_TIMEOUT_MS, true, result -> {
            ArmBleClient client = ArmBleClient.get(NexTapApplication.get());
            if (client.isCommissioning()) {
                // While commissioning, the cached state is reported and nothing is sent to the
                // device.
                result.complete(snapshot(client, client.connected, "手机校准页面正在使用机械臂", null));
                return;
            }
            // When busy, the client's last status text is returned without a query. Otherwise
            // STATE is sent with a 30 s reply wait, and the reply's fields become "state".
            runAfterConnected(client, result, () -> {
                if (client.busy) result.complete(snapshot(client, true, client.status, null));
                else client.command("STATE", 30_000L, reply -> result.complete(snapshot(client, reply != null && reply.ok, reply == null ? "设备没有返回状态" : reply.body, reply)));
            });
        });
    }

    /**
     * Reports ok=true whatever the link state was.
     */
    public static String disconnect() {
        return waitFor(5_000L, result -> {
            ArmBleClient client = ArmBleClient.get(NexTapApplication.get());
            client.disconnectByUser();
            result.complete(snapshot(client, true, "已断开连接", null));
        });
    }

    /**
     * Lists entries from client.devices. The name comes from the advertised name in deviceNames,
     * else from BluetoothDevice.getName, else "NexTap". Allowed during calibration.
     */
    public static String devices() {
        return waitFor(5_000L, true, result -> {
            ArmBleClient client = ArmBleClient.get(NexTapApplication.get());
            try {
                JSONArray values = new JSONArray();
                for (Map.Entry<String, BluetoothDevice> item : client.devices.entrySet()) {
                    String advertisedName = client.deviceNames.get(item.getKey());
                    // getName can throw SecurityException when Bluetooth permission is missing;
                    // the entry is still listed, using whatever name was found.
                    try {
                        if ((advertisedName == null || advertisedName.isEmpty())
                                && item.getValue().getName() != null) advertisedName = item.getValue().getName();
                    } catch(SecurityException ignore) {}
                    values.put(new JSONObject().put("id", item.getKey()).put("name", advertisedName == null ? "NexTap" : advertisedName));
                }
                result.complete(new JSONObject().put("ok", true).put("scanning", client.scanning).put("devices", values).toString());
            } catch(Exception e) { result.complete(error(e.getMessage())); }
        });
    }

    /**
     * Returns as soon as the scan is started; devices() reads what it finds later.
     */
    public static String scan() {
        return waitFor(5_000L, result -> {
            ArmBleClient client = ArmBleClient.get(NexTapApplication.get());
            client.scan();
            result.complete(localResult(true, "已开始扫描，请稍后读取设备列表", null));
        });
    }

    /**
     * Holds the motion lock for up to 190 s, which covers a reconnect plus the 180 s HOME reply
     * wait. An automatic lock is taken first. On failure it is released, and on success
     * completeAndMaybeUnlock releases it unless a transaction is active.
     */
    public static String home() {
        MOTION_LOCK.lock();
        try {
        return waitFor(CONNECT_TIMEOUT_MS + 150_000L, result -> {
            ArmBleClient client = ArmBleClient.get(NexTapApplication.get());
            runAfterConnected(client, result, () -> ensureLock(client, result, () -> client.command(transactionCommand("HOME", result), 180_000L, reply -> {
                if (!ok(reply)) failAndUnlock(client, reply, result);
                else completeAndMaybeUnlock(client, reply, "home", 0, result);
            })));
        });
        } finally { MOTION_LOCK.unlock(); }
    }

    /**
     * Takes no motion lock and is allowed during calibration, so it can be posted while another
     * call holds the lock and waits. The local transaction lock is cleared before the stop is
     * sent.
     */
    public static String stop() {
        return waitFor(15_000L, true, result -> {
            ArmBleClient client = ArmBleClient.get(NexTapApplication.get());
            if (!client.connected) result.complete(snapshot(client, false, "蓝牙未连接", null));
            else { clearExplicitLock(); client.stop(); result.complete(localResult(true, "急停命令已发送", null)); }
        });
    }

    /**
     * Takes no motion lock and does no calibration check of its own; the client call is made once
     * the link is up.
     */
    public static String clearCalibration() {
        return waitFor(30_000L, result -> {
            ArmBleClient client = ArmBleClient.get(NexTapApplication.get());
            runAfterConnected(client, result, () -> client.clearCalibration(reply -> result.complete(commandResult(client, reply, "clear_calibration", 0))));
        });
    }

    /**
     * The range is checked on the calling thread, so invalid sizes return without touching the
     * main thread.
     */
    public static String setResolution(int width, int height) {
        if(width < 100 || height < 100 || width > 20000 || height > 20000) return error("屏幕尺寸必须在 100..20000 范围内");
        return waitFor(30_000L, result -> {
            ArmBleClient client = ArmBleClient.get(NexTapApplication.get());
            runAfterConnected(client, result, () -> client.setScreenResolution(width, height, reply -> result.complete(commandResult(client, reply, "resolution", 0))));
        });
    }

    public static String calibrationTap() {
        return waitFor(40_000L, result -> {
            ArmBleClient client = ArmBleClient.get(NexTapApplication.get());
            runAfterConnected(client, result, () -> client.startCalibrationTap(reply -> result.complete(commandResult(client, reply, "calibration_tap", 0))));
        });
    }

    /**
     * The point is passed to the client along with its index; the reply becomes a
     * calibration_point result.
     */
    public static String calibrationPoint(int index, float x, float y) {
        // Only indexes 0..2 are accepted, along with finite screen coordinates.
        if(index < 0 || index > 2 || !finite(x) || !finite(y)) return error("无效标定点");
        return waitFor(40_000L, result -> {
            ArmBleClient client = ArmBleClient.get(NexTapApplication.get());
            runAfterConnected(client, result, () -> client.finishCalibrationPoint(index, x, y, reply -> result.complete(commandResult(client, reply, "calibration_point", 0))));
        });
    }

    /**
     * The mode is dispatched only after the link is up, so an unknown mode still waits for a
     * connection before returning its error. The action name is "z_" plus the mode, for example
     * "z_touch".
     */
    public static String zCalibration(String mode) {
        return waitFor(40_000L, result -> {
            ArmBleClient client = ArmBleClient.get(NexTapApplication.get());
            runAfterConnected(client, result, () -> {
                ArmBleClient.CommandListener done = reply -> result.complete(commandResult(client, reply, "z_" + mode, 0));
                if("start".equals(mode)) client.zStart(done);
                else if("touch".equals(mode)) client.zTouch(done);
                else if("cancel".equals(mode)) client.cancelZCalibration(done);
                else if("status".equals(mode)) client.zStatus(done);
                else result.complete(error("无效 Z 标定操作"));
            });
        });
    }

    /**
     * The outer wait is timeoutMs plus 10 s plus 5 s, so that a reconnect and the last reply fit.
     * For example, timeoutMs 2000 gives a 17000 ms latch wait, with the retry deadline at
     * now+2000.
     */
    public static String acquireLock(int timeoutMs, int leaseMs) {
        if(timeoutMs < 100 || timeoutMs > 120_000 || leaseMs < 100 || leaseMs > 30_000)
            return error("参数错误：timeout 为 100..120000ms，lease 为 100..30000ms");
        MOTION_LOCK.lock();
        try {
            // Only one transaction lock is tracked at a time; a second acquire is refused until
            // release or expiry.
            if(hasExplicitLock()) return error("当前手机已有未释放的 NexTap 事务锁");
            int token = LOCK_TOKEN_SEQUENCE.updateAndGet(v -> v >= 999_999_998 ? 100_000_000 : v + 1);
            String tokenText = Integer.toString(token);
            // Wall-clock deadline for the retry loop in tryAcquireLock; the lease itself is
            // tracked on elapsedRealtime.
            long deadline = System.currentTimeMillis() + timeoutMs;
            return waitFor(timeoutMs + AUTO_CONNECT_TIMEOUT_MS + 5_000L, result -> {
                ArmBleClient client = ArmBleClient.get(NexTapApplication.get());
                // Calibration is not required to take a transaction lock.
                runAfterConnected(client, result, () -> { if(!ready(client, result, false)) return; tryAcquireLock(client, tokenText, leaseMs, deadline, result); });
            });
        } finally { MOTION_LOCK.unlock(); }
    }

    /**
     * Releasing when no lock is tracked reports success, so repeated releases are harmless. A
     * mismatched token is refused without contacting the device.
     */
    public static String releaseLock(String tokenText) {
        final String token = tokenText == null ? "" : tokenText.trim();
        MOTION_LOCK.lock();
        try {
            String active = explicitTokenEvenIfExpired();
            if(active.length() == 0) return localResult(true, "事务锁已释放", token);
            if(!active.equals(token)) return error("事务锁 token 不匹配，拒绝释放");
            return waitFor(15_000L, result -> {
                ArmBleClient client = ArmBleClient.get(NexTapApplication.get());
                // With no link, only the local record is cleared.
                if(!client.connected) { clearExplicitLock(); result.complete(localResult(true, "蓝牙已断开，固件锁已自动释放", token)); return; }
                client.command("XLOCK RELEASE " + token, 10_000L, reply -> {
                    // The local lock is cleared whatever the reply. A NOLOCK refusal is reported
                    // as success, because the device no longer holds the lease.
                    clearExplicitLock();
                    if(reply != null && !reply.ok && reply.body.startsWith("NOLOCK")) result.complete(localResult(true, "事务锁租约已到期并释放", token));
                    else result.complete(commandResult(client, reply, "release_lock", 0));
                });
            });
        } finally { MOTION_LOCK.unlock(); }
    }

    /**
     * Requires calibration and checks the transaction lock and display orientation, but takes no
     * automatic lock. AMOVE carries three decimals, unlike the two used by TAP and SLIDE.
     */
    public static String move(float x, float y, int duration) {
        if(!finite(x) || !finite(y) || duration < 0 || duration > 30_000)
            return error("参数错误：坐标必须有效，duration_ms 范围为 0..30000");
        MOTION_LOCK.lock();
        try {
            return waitFor(COMMAND_TIMEOUT_MS, result -> {
                ArmBleClient client = ArmBleClient.get(NexTapApplication.get());
                runAfterConnected(client, result, () -> { if(!ready(client, result, true)) return;
                    withExplicitLockCheck(client, result, () -> ensureDisplayOrientation(client, result, () -> sendMove(client, x, y, duration, result))); });
            });
        } finally { MOTION_LOCK.unlock(); }
    }

    /**
     * Takes the automatic lock and, on success, leaves it held so that a later up() ends the
     * press. On a failed reply, failAndUnlock releases it.
     */
    public static String down(int duration) {
        if(duration < 0 || duration > 3000) return error("参数错误：duration_ms 范围为 0..3000");
        MOTION_LOCK.lock();
        try {
        return waitFor(COMMAND_TIMEOUT_MS, result -> {
            ArmBleClient client = ArmBleClient.get(NexTapApplication.get());
            runAfterConnected(client, result, () -> { if(!ready(client, result, true)) return; withExplicitLockCheck(client, result, () -> ensureLock(client, result, () -> {
                client.command(transactionCommand("DOWN", result), 30_000L, reply -> {
                    if(!ok(reply)) failAndUnlock(client, reply, result); else result.complete(commandResult(client, reply, "down", 0));
                });
            })); });
        });
        } finally { MOTION_LOCK.unlock(); }
    }

    /**
     * Calibration is not required, so a pressed arm can still be lifted. On success,
     * completeAndMaybeUnlock drops the automatic lock when no transaction is active.
     */
    public static String up() {
        MOTION_LOCK.lock();
        try {
        return waitFor(COMMAND_TIMEOUT_MS, result -> {
            ArmBleClient client = ArmBleClient.get(NexTapApplication.get());
            runAfterConnected(client, result, () -> { if(!ready(client, result, false)) return; withExplicitLockCheck(client, result, () -> ensureLock(client, result, () -> {
                client.command(transactionCommand("UP", result), 30_000L, reply -> {
                    if(!ok(reply)) failAndUnlock(client, reply, result); else completeAndMaybeUnlock(client, reply, "up", 0, result);
                });
            })); });
        });
        } finally { MOTION_LOCK.unlock(); }
    }

    /**
     * A duration of 0 means the 20 ms default, and negative values fail the check. For example,
     * click(100.5f, 200f, 0) sends "TAP 100.50 200.00 20"; Locale.US keeps '.' as the decimal
     * mark.
     */
    public static String click(float x, float y, int duration) {
        int pressDuration = duration == 0 ? 20 : duration;
        if(!finite(x) || !finite(y) || pressDuration < 1 || pressDuration > 3000)
            return error("参数错误：坐标必须有效，dur 范围为 1..3000ms");
        String command = String.format(Locale.US, "TAP %.2f %.2f %d", x, y, pressDuration);
        return atomicCommand(command, "click", pressDuration);
    }

    public static String multiClick(float x, float y, int dur, int count, int intervalMs) {
        int pressDuration = dur == 0 ? 20 : dur;
        // Computed in long so that large inputs cannot overflow. For example, dur 100, count 5,
        // interval 200 gives 500+800=1300 ms and is accepted, while dur 3000, count 4, interval 40
        // gives 12120 ms and is rejected.
        long totalRequestBudget = (long)pressDuration * count + (long)intervalMs * (count - 1);
        if(!finite(x) || !finite(y) || pressDuration < 1 || pressDuration > 3000
                || count < 2 || count > 10 || intervalMs < 40 || intervalMs > 300
                || totalRequestBudget > 10_000L) {
            return error("参数错误：count 2..10，interval 40..300ms，总请求时长不超过10秒");
        }
        String command = String.format(Locale.US, "MULTITAP %.2f %.2f %d %d %d", x, y, pressDuration, count, intervalMs);
        return atomicCommand(command, "multiclick", pressDuration);
    }

    /**
     * Plain SLIDE: easing 0 and factor 1.0 only satisfy validation and are not sent.
     */
    public static String slide(float x0, float y0, float x1, float y1, int duration, float[] controls) {
        return slideInternal(x0, y0, x1, y1, duration, 0, 1.0f, controls, false);
    }

    public static String slideWithInterpolator(float x0, float y0, float x1, float y1,
            int duration, int easing, float factor, float[] controls) {
        return slideInternal(x0, y0, x1, y1, duration, easing, factor, controls, true);
    }

    /**
     * Controls are a flat x,y array, so an odd length is rejected, and the pair count goes into
     * the command before the values. For example, controls of length 4 send count 2 followed by
     * four " %.2f" values. A non-finite control value aborts after the prefix is built.
     */
    private static String slideInternal(float x0, float y0, float x1, float y1, int duration,
            int easing, float factor, float[] controls, boolean explicitInterpolator) {
        if(!finite(x0) || !finite(y0) || !finite(x1) || !finite(y1) || duration < 50 || duration > 5000)
            return error("参数错误：坐标必须有效，dur 范围为 50..5000ms");
        if(easing < 0 || easing > 3 || !finite(factor) || factor < 0.1f || factor > 5.0f)
            return error("参数错误：加速器类型或 factor 无效");
        int controlValues = controls == null ? 0 : controls.length;
        if((controlValues & 1) != 0 || controlValues / 2 > MAX_BEZIER_CONTROL_POINTS)
            return error("参数错误：control_points 必须是最多 "
                    + MAX_BEZIER_CONTROL_POINTS + " 组 x,y 坐标");
        StringBuilder command = new StringBuilder();
        if(explicitInterpolator) {
            command.append(String.format(Locale.US,
                    "SLIDE2 %.2f %.2f %.2f %.2f %d %d %.3f %d",
                    x0, y0, x1, y1, duration, easing, factor, controlValues / 2));
        } else {
            command.append(String.format(Locale.US, "SLIDE %.2f %.2f %.2f %.2f %d %d",
                    x0, y0, x1, y1, duration, controlValues / 2));
        }
        if(controls != null) for(float coordinate : controls) {
            if(!finite(coordinate)) return error("参数错误：控制点坐标必须有效");
            command.append(String.format(Locale.US, " %.2f", coordinate));
        }
        // The length limit is checked after every control value is appended, so many large
        // coordinates can push a valid request past it.
        if(command.length() > MAX_FIRMWARE_COMMAND_LENGTH)
            return error("参数错误：SLIDE 命令过长，请减少控制点或坐标位数");
        // The slide duration is reported back as duration_ms.
        return atomicCommand(command.toString(), "slide", duration);
    }

    /**
     * The shared path for TAP, MULTITAP, SLIDE and SLIDE2: it requires calibration, checks the
     * transaction lock, syncs orientation, then sends with BUSY/QFULL retries. No automatic lock
     * is taken.
     */
    private static String atomicCommand(String raw, String action, int duration) {
        MOTION_LOCK.lock();
        try {
            return waitFor(COMMAND_TIMEOUT_MS, result -> {
                ArmBleClient client = ArmBleClient.get(NexTapApplication.get());
                runAfterConnected(client, result, () -> { if(!ready(client, result, true)) return; withExplicitLockCheck(client, result, () ->
                        ensureDisplayOrientation(client, result, () -> sendWhenAvailable(client,
                                transactionCommand(raw, result), action, duration,
                                System.currentTimeMillis() + COMMAND_TIMEOUT_MS - 1000L, result))); });
            });
        } finally { MOTION_LOCK.unlock(); }
    }

    private static boolean finite(float value) { return !Float.isNaN(value) && !Float.isInfinite(value); }

    /**
     * AMOVE is prefixed by transactionCommand when a token applies, then sent through the same
     * retry loop as atomicCommand.
     */
    private static void sendMove(ArmBleClient client, float x, float y, int duration, BlockingResult result) {
        String raw = String.format(Locale.US, "AMOVE %.3f %.3f %d", x, y, duration);
        sendWhenAvailable(client, transactionCommand(raw, result), "move", duration, System.currentTimeMillis() + COMMAND_TIMEOUT_MS - 1000L, result);
    }

    /**
     * The done flag is checked before sending and again in the reply, so once the caller's wait
     * has timed out no further retries are scheduled. A BUSY or QFULL reply is resent after 100 ms
     * while time remains; any other reply, or null, completes the result.
     */
    private static void sendWhenAvailable(ArmBleClient client, String raw, String action, int duration, long deadline, BlockingResult result) {
        if(result.done.get()) return;
        client.command(raw, COMMAND_TIMEOUT_MS - 1000L, reply -> {
            if(result.done.get()) return;
            if(reply != null && !reply.ok && (reply.body.startsWith("BUSY") || reply.body.startsWith("QFULL"))
                    && System.currentTimeMillis() < deadline) {
                MAIN.postDelayed(() -> sendWhenAvailable(client, raw, action, duration, deadline, result), 100);
            } else result.complete(commandResult(client, reply, action, duration));
        });
    }

    /**
     * sentAt is read before the request goes out, so the local lease expiry sentAt+leaseMs counts
     * from the send and not from the reply. For example, a 5000 ms lease sent at elapsed 1000
     * expires locally at 6000 even if the grant arrives at 1200.
     */
    private static void tryAcquireLock(ArmBleClient client, String token, int leaseMs, long deadline, BlockingResult result) {
        if(result.done.get()) return;
        if(System.currentTimeMillis() >= deadline) { result.complete(error("等待 NexTap 事务锁超时")); return; }
        long sentAt = SystemClock.elapsedRealtime();
        client.command("XLOCK ACQUIRE " + leaseMs + " " + token, 5_000L, reply -> {
            if(ok(reply)) {
                // A grant that arrives after the local wait gave up is released at once, so the
                // device is not left holding a lock no caller knows about.
                if(result.done.get()) client.command("XLOCK RELEASE " + token, 5_000L, ignored -> {});
                else { rememberExplicitLock(token, sentAt + leaseMs); result.complete(commandResult(client, reply, "acquire_lock", leaseMs)); }
            } else if(result.done.get()) {
                // Timed out locally while this request was in flight.
            } else if(retryableLockAcquire(client, reply) && System.currentTimeMillis() < deadline) {
                // Only non-BUSY failures are logged; retries continue until the wait deadline.
                if(reply == null || reply.body == null || !reply.body.startsWith("BUSY"))
                    Log.w("NexTap", "事务锁请求暂时失败，等待后重试：" + (reply == null ? "无应答" : reply.body));
                // Retries go through retryAcquireLock, which reconnects first if the link dropped.
                MAIN.postDelayed(() -> retryAcquireLock(client, token, leaseMs, deadline, result), 100);
            } else result.complete(commandResult(client, reply, "acquire_lock", leaseMs));
        });
    }

    /** Link-layer and in-flight failures are retryable. */
    private static boolean retryableLockAcquire(ArmBleClient client, ArmProtocol.Reply reply) {
        // No link, no reply or no body all count as transient.
        if(!client.connected || reply == null || reply.body == null) return true;
        String body = reply.body;
        // Any other refusal is terminal and returned immediately.
        return body.startsWith("BUSY") || body.startsWith("QFULL")
                || body.contains("应答超时") || body.contains("蓝牙未连接")
                || body.contains("连接已断开") || body.contains("设备正在执行上一条命令");
    }

    /**
     * After the deadline check, the retry passes through runAfterConnected and ready. If
     * reconnection fails or the client is busy, the result completes with that snapshot and
     * retrying stops.
     */
    private static void retryAcquireLock(ArmBleClient client, String token, int leaseMs, long deadline, BlockingResult result) {
        if(result.done.get()) return;
        if(System.currentTimeMillis() >= deadline) {
            result.complete(error("等待 NexTap 事务锁超时"));
            return;
        }
        runAfterConnected(client, result, () -> {
            if(!ready(client, result, false)) return;
            tryAcquireLock(client, token, leaseMs, deadline, result);
        });
    }

    /**
     * Fails first if a caller token no longer matches the tracked lock. With no lock it proceeds
     * directly; otherwise XLOCK CHECK confirms the device still holds the token before next runs.
     * A failed check clears the local record and returns the device's reply.
     */
    private static void withExplicitLockCheck(ArmBleClient client, BlockingResult result, Runnable next) {
        if(result.done.get()) return;
        if(!requiredTransactionValid(result)) return;
        if(!hasExplicitLock()) { next.run(); return; }
        String token = explicitLockToken;
        client.command("XLOCK CHECK " + token, 5_000L, reply -> {
            if(result.done.get()) return;
            if(!ok(reply)) { clearExplicitLock(); result.complete(commandResult(client, reply, "lock_check", 0)); }
            else next.run();
        });
    }

    /**
     * UNLOCK is sent only when neither a caller token nor a tracked transaction lock exists,
     * meaning the lock came from ensureLock. If UNLOCK succeeds the result reports the command's
     * reply, otherwise it reports UNLOCK's reply.
     */
    private static void completeAndMaybeUnlock(ArmBleClient client, ArmProtocol.Reply lastReply,
            String action, int duration, BlockingResult result) {
        if(result.httpToken.isEmpty() && !hasExplicitLock()) {
            client.command("UNLOCK", 10_000L,
                    reply -> result.complete(commandResult(client, ok(reply) ? lastReply : reply, action, duration)));
        } else result.complete(commandResult(client, lastReply, action, duration));
    }

    /**
     * Expiry is lazy: a lapsed lease is cleared here, on the next call that asks. elapsedRealtime
     * keeps counting through sleep and wall-clock changes.
     */
    public static synchronized boolean hasExplicitLock() {
        if(!explicitLockToken.isEmpty() && SystemClock.elapsedRealtime() >= explicitLockDeadline)
            clearExplicitLock();
        return explicitLockToken.length() > 0;
    }

    /**
     * Returns empty both when no lock is held and when the lease has lapsed, because
     * hasExplicitLock clears expired locks first.
     */
    private static synchronized String explicitTokenEvenIfExpired() {
        return hasExplicitLock() ? explicitLockToken : "";
    }

    /**
     * The deadline must be on the elapsedRealtime clock, matching the comparison in
     * hasExplicitLock.
     */
    private static synchronized void rememberExplicitLock(String token, long deadline) {
        explicitLockToken = token; explicitLockDeadline = deadline;
    }

    private static synchronized void clearExplicitLock() { explicitLockToken = ""; explicitLockDeadline = 0L; }

    /**
     * Link loss clears only the local record; nothing is sent to the device.
     */
    public static void onBleDisconnected() { clearExplicitLock(); }

    /**
     * The caller's token takes precedence, then the tracked lock. For example, with token
     * 100000007 and raw "TAP 1.00 2.00 20", the result is "XDO 100000007 TAP 1.00 2.00 20"; with
     * neither token, raw is returned unchanged.
     */
    private static String transactionCommand(String raw, BlockingResult result) {
        String token = result.httpToken.isEmpty() ? explicitTokenEvenIfExpired() : result.httpToken;
        return token.isEmpty() ? raw : "XDO " + token + " " + raw;
    }

    /**
     * Applies only to calls made inside httpOperation with a token. It fails when that lock has
     * since expired, been released or been replaced. It completes the result itself, so callers
     * just return on false.
     */
    private static boolean requiredTransactionValid(BlockingResult result) {
        if(!result.httpToken.isEmpty() && !result.httpToken.equals(explicitTokenEvenIfExpired())) {
            result.complete(error("事务锁已到期或已释放，请重新获取锁"));
            return false;
        }
        return true;
    }

    /**
     * Entry point that sets the retry deadline to COMMAND_TIMEOUT_MS minus 1 s from now.
     */
    private static void ensureLock(ArmBleClient client, BlockingResult result, Runnable next) {
        if(!requiredTransactionValid(result)) return;
        // An explicit transaction lock already holds the device; no automatic lock is taken.
        if(hasExplicitLock()) { next.run(); return; }
        ensureLock(client, result, next, System.currentTimeMillis() + COMMAND_TIMEOUT_MS - 1000L);
    }

    /**
     * The lock request waits 30 s for a reply. A grant arriving after the caller gave up is undone
     * with UNLOCK, unless a transaction lock now exists. BUSY and QFULL are retried every 100 ms
     * until the deadline, and any other failure completes the result.
     */
    private static void ensureLock(ArmBleClient client, BlockingResult result, Runnable next, long deadline) {
        if(result.done.get()) return;
        client.lock(30_000L, reply -> {
            if(result.done.get()) {
                if(ok(reply) && !hasExplicitLock()) client.command("UNLOCK", 5_000L, ignored -> {});
                return;
            }
            if(reply != null && !reply.ok && reply.body != null
                    && (reply.body.startsWith("BUSY") || reply.body.startsWith("QFULL"))
                    && System.currentTimeMillis() < deadline)
                MAIN.postDelayed(() -> ensureLock(client, result, next, deadline), 100);
            else if(!ok(reply)) result.complete(commandResult(client, reply, "lock", 0));
            else next.run();
        });
    }

    private static void ensureDisplayOrientation(ArmBleClient client, BlockingResult result, Runnable next) {
        if(result.done.get()) return;
        if(!requiredTransactionValid(result)) return;
        // A negative value marks a display orientation that cannot be used; the error text names
        // upside-down portrait.
        int degrees = client.orientationForCurrentDisplay();
        if(degrees < 0) {
            result.complete(error("当前是倒立竖屏，该姿态尚未校准；请恢复正向竖屏或已校准的横屏"));
            return;
        }
        // ORIENT is sent only when the device session's orientation differs, which saves a round
        // trip on each command.
        if(client.sessionOrientation() == degrees) {
            next.run();
            return;
        }
        // ORIENT is itself prefixed by transactionCommand, so under a transaction it is sent as
        // XDO.
        client.setOrientationCommand(transactionCommand("ORIENT " + degrees, result), degrees, reply -> {
            if(result.done.get()) return;
            if(!ok(reply)) result.complete(commandResult(client, reply, "orientation", 0));
            else next.run();
        });
    }

    /**
     * The failure message is built before UNLOCK, so the caller sees the original failure whatever
     * UNLOCK replies. UNLOCK is skipped under a transaction, without a link, or while the client
     * is busy.
     */
    private static void failAndUnlock(ArmBleClient client, ArmProtocol.Reply reply, BlockingResult result) {
        String message = commandResult(client, reply, "error", 0);
        if(result.httpToken.isEmpty() && !hasExplicitLock() && client.connected && !client.busy)
            client.command("UNLOCK", 10_000L, ignored -> result.complete(message));
        else result.complete(message);
    }

    /**
     * Checks the link, then busy, then calibration; the first failure completes the result with a
     * snapshot, and false tells the caller to stop.
     */
    private static boolean ready(ArmBleClient client, BlockingResult result, boolean requiresCalibration) {
        if(!client.connected) { result.complete(snapshot(client, false, "蓝牙自动连接未完成", null)); return false; }
        if(client.busy) { result.complete(snapshot(client, false, "设备正在执行上一条命令", null)); return false; }
        if(requiresCalibration && !client.calibrated) {
            result.complete(snapshot(client, false, "当前手机未校准，或 APP 中的校准数据已清除", null));
            return false;
        }
        return true;
    }

    /**
     * When already connected the command runs at once even if busy, leaving busy checks to ready.
     * Auto-reconnect happens only when the client's automatic connection is enabled, and it is
     * given a 10 s window.
     */
    private static void runAfterConnected(ArmBleClient client, BlockingResult result, Runnable command) {
        if(client.connected) {
            command.run();
            return;
        }
        if(!client.automaticConnectionEnabled()) {
            result.complete(snapshot(client, false,
                    "自动重连已关闭，请在 NexTap 页面手动连接设备", null));
            return;
        }

        long deadline = System.currentTimeMillis() + AUTO_CONNECT_TIMEOUT_MS;
        logAutoConnect("蓝牙未连接，开始自动连接，最多重试 10 秒", false);
        startAutomaticAttempt(client, result, command, deadline, 1);
    }

    /**
     * Starts a new connection only when the client is idle: the last device first, and a scan if
     * connectLastDevice returns false. Either way polling follows.
     */
    private static void startAutomaticAttempt(ArmBleClient client, BlockingResult result,
            Runnable command, long deadline, int attempt) {
        if(result.done.get()) return;
        if(!client.automaticConnectionEnabled()) {
            if(client.scanning) client.stopScan();
            result.complete(snapshot(client, false,
                    "自动重连已关闭，请在 NexTap 页面手动连接设备", null));
            return;
        }
        if(client.connected) {
            pollAutomaticConnection(client, result, command, deadline, attempt);
            return;
        }

        if(!client.connecting && !client.scanning) {
            logAutoConnect("正在尝试连接 NexTap（第 " + attempt + " 次）", false);
            if(!client.connectLastDevice()) client.scan();
        }
        pollAutomaticConnection(client, result, command, deadline, attempt);
    }

    /**
     * Polls every 100 ms. The command runs once the client is connected and not busy; while
     * connected but busy, it keeps polling until the deadline. When the client goes idle with time
     * left, a new attempt starts after 300 ms with attempt+1. Otherwise the result fails with
     * client.status, or with a default reason when status is empty.
     */
    private static void pollAutomaticConnection(ArmBleClient client, BlockingResult result,
            Runnable command, long deadline, int attempt) {
        if(result.done.get()) return;
        if(!client.automaticConnectionEnabled()) {
            if(client.scanning) client.stopScan();
            result.complete(snapshot(client, false,
                    "自动重连已关闭，请在 NexTap 页面手动连接设备", null));
            return;
        }

        if(client.connected) {
            if(!client.busy) {
                logAutoConnect("蓝牙自动连接成功，继续执行 nextap 命令", false);
                command.run();
                return;
            }
        } else if(client.scanning && !client.connecting) {
            // Connect as soon as a matching device shows up in the scan results.
            BluetoothDevice device = findDevice(client, "");
            if(device != null) client.connect(device);
        }

        boolean stillActive = client.connected || client.connecting || client.scanning;
        if(!stillActive) {
            if(System.currentTimeMillis() < deadline) {
                logAutoConnect("第 " + attempt + " 次连接失败，"
                        + AUTO_CONNECT_RETRY_DELAY_MS + "ms 后重试", true);
                MAIN.postDelayed(() -> startAutomaticAttempt(client, result, command,
                        deadline, attempt + 1), AUTO_CONNECT_RETRY_DELAY_MS);
                return;
            }

            String reason = client.status == null || client.status.length() == 0
                    ? "未找到上次连接的 NexTap 设备" : client.status;
            logAutoConnect("蓝牙自动连接失败：" + reason, true);
            result.complete(snapshot(client, false,
                    "蓝牙自动连接失败：" + reason, null));
            return;
        }

        // This also ends a poll that is still connecting, scanning or waiting on busy once the 10
        // s window has passed; an active scan is stopped first.
        if(System.currentTimeMillis() >= deadline) {
            String reason = client.status == null || client.status.length() == 0
                    ? "未找到上次连接的 NexTap 设备" : client.status;
            if(client.scanning) client.stopScan();
            logAutoConnect("蓝牙自动连接超时：" + reason, true);
            result.complete(snapshot(client, false,
                    "蓝牙自动连接失败（10 秒超时）：" + reason, null));
            return;
        }

        MAIN.postDelayed(() -> pollAutomaticConnection(client, result, command,
                deadline, attempt), 100);
    }

    /**
     * Error-level entries go to Log.ERROR and the rest to Log.INFO, all under the "NexTap" tag.
     */
    private static void logAutoConnect(String message, boolean error) {
        Log.println(error ? Log.ERROR : Log.INFO, "NexTap", message);
    }

    /**
     * A null reply counts as failure.
     */
    private static boolean ok(ArmProtocol.Reply reply) { return reply != null && reply.ok; }

    /**
     * Polls every 120 ms. While the scanning argument is true, each pass looks for a target; once
     * connect is called it becomes false, so a device is only connected once. The poll ends when
     * connected (then finishWhenIdle), when the deadline passes, or when the client is neither
     * scanning nor connecting.
     */
    private static void pollConnection(ArmBleClient client, String wanted, boolean scanning, BlockingResult result, long deadline) {
        if(result.done.get()) return;
        if(client.connected) { finishWhenIdle(client, result, System.currentTimeMillis() + AUTO_CONNECT_TIMEOUT_MS); return; }
        if(scanning && !client.connecting) {
            BluetoothDevice target = findDevice(client, wanted);
            if(target != null) { client.connect(target); scanning = false; }
        }
        if(System.currentTimeMillis() >= deadline || (!client.scanning && !client.connecting)) {
            result.complete(snapshot(client, false, client.status, null)); return;
        }
        boolean nextScanning = scanning;
        MAIN.postDelayed(() -> pollConnection(client, wanted, nextScanning, result, deadline), 120);
    }

    /**
     * Names come from getName, else deviceNames, and are compared case-insensitively. With an
     * empty wanted name, the entry whose key equals lastAddress wins, otherwise the first entry in
     * the map's iteration order. With a non-empty name and no match, it returns null.
     */
    private static BluetoothDevice findDevice(ArmBleClient client, String wanted) {
        String last = client.lastAddress();
        BluetoothDevice fallback = null;
        for(Map.Entry<String, BluetoothDevice> item : client.devices.entrySet()) {
            BluetoothDevice device = item.getValue();
            String deviceName = "";
            try {
                if(device.getName() != null) deviceName = device.getName();
            } catch(SecurityException ignore) {}
            if(deviceName.length() == 0 && client.deviceNames.containsKey(item.getKey()))
                deviceName = client.deviceNames.get(item.getKey());
            if(wanted.length() > 0 && wanted.equalsIgnoreCase(deviceName)) return device;
            if(wanted.length() == 0 && item.getKey().equalsIgnoreCase(last)) return device;
            if(wanted.length() == 0 && fallback == null) fallback = device;
        }
        return fallback;
    }

    /**
     * Connecting is not reported as done until the client stops being busy. If still busy at the
     * deadline, the result fails and says initialization has not finished.
     */
    private static void finishWhenIdle(ArmBleClient client, BlockingResult result, long deadline) {
        if(!client.busy) {
            result.complete(snapshot(client, client.connected,
                    client.connected ? "已连接" : client.status, null));
            return;
        }
        if(System.currentTimeMillis() >= deadline) {
            result.complete(snapshot(client, false, "蓝牙已连接，但设备初始化状态读取尚未完成", null));
        } else MAIN.postDelayed(() -> finishWhenIdle(client, result, deadline), 100);
    }

    /**
     * The message falls back to a "no result" text for a null reply. duration_ms is added only
     * when positive, and the token from the reply's fields is added only for a successful
     * acquire_lock.
     */
    private static String commandResult(ArmBleClient client, ArmProtocol.Reply reply, String action, int duration) {
        try {
            JSONObject result = new JSONObject();
            result.put("ok", ok(reply));
            result.put("action", action);
            result.put("message", reply == null ? "设备没有返回结果" : reply.body);
            if(duration > 0) result.put("duration_ms", duration);
            result.put("connected", client.connected);
            result.put("name", client.name);
            if(reply != null) result.put("data", new JSONObject(reply.fields));
            if(ok(reply) && "acquire_lock".equals(action)) result.put("token", reply.fields.get("token"));
            return result.toString();
        } catch(Exception e) { return error(e.getMessage()); }
    }

    /**
     * The state comes from the reply's fields when a reply is given, else from the client's cached
     * state. transaction_locked calls hasExplicitLock, so an expired lease is cleared while
     * reporting.
     */
    private static String snapshot(ArmBleClient client, boolean ok, String message, ArmProtocol.Reply reply) {
        try {
            JSONObject result = new JSONObject();
            result.put("ok", ok);
            result.put("connected", client.connected);
            result.put("connecting", client.connecting);
            result.put("busy", client.busy);
            result.put("transaction_locked", hasExplicitLock());
            result.put("initialized", client.initialized);
            result.put("position_ready", client.positionReady);
            result.put("name", client.name);
            result.put("address", client.address);
            result.put("client_id", client.clientId());
            result.put("display_rotation", client.displayRotationDegrees());
            result.put("orientation", client.orientationForCurrentDisplay());
            result.put("message", message == null ? "" : message);
            result.put("state", new JSONObject(reply == null ? client.state : reply.fields));
            return result.toString();
        } catch(Exception e) { return error(e.getMessage()); }
    }

    /**
     * Starts work on the main thread and must eventually complete the result; if it never does,
     * waitFor returns its timeout error.
     */
    private interface MainOperation { void start(BlockingResult result); }

    /**
     * A one-shot result: the first complete wins. waitFor also sets done on timeout, so late
     * callbacks see it and stop. httpToken is captured when the object is built on the calling
     * thread.
     */
    private static final class BlockingResult {
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicBoolean done = new AtomicBoolean();
        final String httpToken = HTTP_TRANSACTION.get() == null ? "" : HTTP_TRANSACTION.get();
        volatile String value = error("没有结果");
        void complete(String result) {
            // compareAndSet lets only one writer in. value is written before countDown, so the
            // thread released from await reads the final value.
            if(!done.compareAndSet(false, true)) return;
            value = result;
            latch.countDown();
        }
    }

    /**
     * Calls without the calibration flag are refused while the calibration page is active.
     */
    private static String waitFor(long timeoutMs, MainOperation operation) {
        return waitFor(timeoutMs, false, operation);
    }

    /**
     * Refuses the main thread, because awaiting there would block the looper that the posted steps
     * need. The token and calibration checks run on the main thread just before the operation
     * starts. Only throws from the operation's synchronous part are caught here.
     */
    private static String waitFor(long timeoutMs, boolean duringCalibration, MainOperation operation) {
        if(Looper.myLooper() == Looper.getMainLooper())
            return error("nextap 同步接口不能在 Android 主线程调用");
        BlockingResult result = new BlockingResult();
        MAIN.post(() -> {
            if(!requiredTransactionValid(result)) return;
            if(!duringCalibration && ArmBleClient.get(NexTapApplication.get()).isCommissioning()) {
                result.complete(error("手机校准页面正在使用机械臂，请先关闭校准页面"));
                return;
            }
            try { operation.start(result); }
            catch(Throwable t) { result.complete(error(t.getClass().getSimpleName() + ": " + t.getMessage())); }
        });
        try {
            if(!result.latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                // Setting done stops retry loops and makes late replies be ignored; nothing here
                // cancels a command already sent.
                result.done.set(true);
                return error("操作超时");
            }
            return result.value;
        } catch(InterruptedException e) {
            // The interrupt flag is restored so that the caller's thread still sees it.
            Thread.currentThread().interrupt();
            return error("操作被中断");
        }
    }

    private static String error(String message) {
        // If building JSON fails, a fixed literal with ok=false is returned instead.
        try { return new JSONObject().put("ok", false).put("message", message == null ? "未知错误" : message).toString(); }
        catch(Exception ignore) { return "{\"ok\":false,\"message\":\"unknown error\"}"; }
    }

    /**
     * The token is included only when non-empty, as with releaseLock's echoed token.
     */
    private static String localResult(boolean ok, String message, String token) {
        try {
            JSONObject result = new JSONObject();
            result.put("ok", ok);
            result.put("message", message);
            if(token != null && token.length() > 0) result.put("token", token);
            return result.toString();
        } catch(Exception e) { return error(e.getMessage()); }
    }
}
