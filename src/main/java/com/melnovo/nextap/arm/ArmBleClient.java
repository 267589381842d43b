/*
 * Connects the phone to an arm device over Bluetooth LE and exchanges text commands and replies
 * with it. A process-wide instance scans for matching devices, opens a GATT connection, raises the
 * MTU, discovers the service, subscribes to response and OTA notifications and then opens a
 * session with a HELLO command. Commands become Pending entries that pump writes one at a time,
 * waiting on the GATT write callback, any in-flight OTA block and the outstanding reply; receive
 * matches each reply by sequence and session, resends on QFULL and runs the entry's completion.
 * Phone calibration is mirrored as JSON in SharedPreferences, keyed by device address and client
 * id, and is pushed back to the firmware on connect. GATT and scan callbacks are re-posted to a
 * main-looper handler before they touch state, and fail() tears the connection down and completes
 * every outstanding command with a failure.
 */
package com.melnovo.nextap.arm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds connection, session, command-queue and calibration state for a single device connection at
 * a time. UI code reads the public fields directly and learns about changes through
 * Listener.onChanged. The public fields are plain, non-volatile fields.
 */
public final class ArmBleClient {
    /**
     * Internal callback run once per queued command, either with the reply matched in receive or
     * with a failure reply built by timedOut or fail.
     */
    private interface Completion {
        void done(ArmProtocol.Reply reply);
    }

    /**
     * Public callback for command methods; every early rejection in this class also reports
     * through it, synchronously, with a failure reply.
     */
    public interface CommandListener { void onResult(ArmProtocol.Reply reply); }
    /**
     * Receives the status byte and the little-endian 32-bit offset decoded from each OTA
     * notification.
     */
    public interface OtaAckListener { void onAck(int status, long offset); }
    /**
     * Result of one OTA block write; error is an empty string when the GATT write succeeded.
     */
    public interface OtaWriteListener { void onWritten(boolean success, String error); }
    /**
     * Part of every calibration storage key and of the JSON "version" field;
     * storedCalibrationCommand ignores stored data whose version differs.
     */
    private static final int CALIBRATION_STORE_VERSION = 1;
    public interface Listener { void onChanged(); }

    /**
     * Creates the instance lazily with the application context rather than the caller's context;
     * the synchronized modifier makes concurrent first callers share one instance.
     */
    public static synchronized ArmBleClient get(Context context) {
        if (instance == null) instance = new ArmBleClient(context.getApplicationContext());
        return instance;
    }

    /**
     * Reads the preferences file and the Bluetooth adapter, then loads or creates the client id
     * that later keys calibration storage and sequence numbers and is sent in HELLO.
     */
    private ArmBleClient(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("astouch_arm", Context.MODE_PRIVATE);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        String savedClientId = prefs.getString(CLIENT_ID_KEY, "");
        // A stored id must be 16 to 64 characters from [A-Za-z0-9_-]; anything else, including an
        // empty value, is replaced by a random UUID with its hyphens removed (32 hex characters),
        // which passes that pattern.
        if (savedClientId == null || !savedClientId.matches("[A-Za-z0-9_-]{16,64}")) {
            savedClientId = UUID.randomUUID().toString().replace("-", "");
            // The id is committed synchronously, and a failed commit throws, so a later start
            // never sees a different id for the same stored data.
            if (!prefs.edit().putString(CLIENT_ID_KEY, savedClientId).commit()) {
                throw new IllegalStateException("Cannot persist AStouch client ID");
            }
        }
        clientId = savedClientId;
    }

    /**
     * Listeners are held in a weak set, so a listener referenced only from here can be collected
     * and silently stop receiving events; the caller keeps a strong reference. Null is ignored.
     */
    public synchronized void observe(Listener listener) { if (listener != null) listeners.add(listener); }
    private void changed() {
        // Copies the set under the lock and calls each listener outside it, so a listener may
        // register another listener while being notified; a throwing listener does not stop the
        // rest.
        Listener[] copy; synchronized (this) { copy = listeners.toArray(new Listener[0]); }
        for (Listener listener : copy) { try { listener.onChanged(); } catch (Throwable ignored) { } }
    }

    public boolean bluetoothEnabled() { return adapter != null && adapter.isEnabled(); }
    /**
     * Owners are held weakly, so isCommissioning turns false once every registered owner has been
     * removed or collected.
     */
    public void enterCommissioning(Object owner) { commissioningPages.add(owner); }
    public void leaveCommissioning(Object owner) { commissioningPages.remove(owner); }
    public boolean isCommissioning() { return !commissioningPages.isEmpty(); }
    public String lastAddress() { return prefs.getString("address", ""); }
    public String clientId() { return clientId; }
    /**
     * Defaults to true when the preference was never written; only disconnectByUser writes false.
     */
    public boolean automaticConnectionEnabled() {
        return prefs.getBoolean(AUTO_CONNECT_ENABLED_KEY, true);
    }
    public void enableAutomaticConnection() {
        prefs.edit().putBoolean(AUTO_CONNECT_ENABLED_KEY, true).apply();
    }
    /** Sends the auto-home delay to the device when connected. */
    public void queueAutoHomeMinutes(long minutes, CommandListener listener) {
        // Unlike command(), this does not refuse while other commands are busy; the request is
        // queued behind them with a 30 s reply timeout.
        if (!connected || !transportReady) {
            if (listener != null) listener.onResult(ArmProtocol.failure(session, "蓝牙未连接"));
            return;
        }
        send("SET autohomemin " + minutes, 30000, reply -> {
            if (listener != null) listener.onResult(reply);
        });
    }
    /**
     * Prefers the device of the live GATT connection, then falls back to the device for the
     * current address; returns null when there is no adapter or no address.
     */
    public BluetoothDevice currentDevice() {
        if (gatt != null) {
            try { return gatt.getDevice(); } catch (SecurityException | IllegalStateException ignored) { }
        }
        if (adapter == null || address == null || address.length() == 0) return null;
        try { return adapter.getRemoteDevice(address); } catch (SecurityException | IllegalArgumentException ignored) { return null; }
    }
    /**
     * True while a connection exists or is being made, or while the last scan kept at least one
     * matching device.
     */
    public boolean hasVisibleProduct() { return connected || connecting || !devices.isEmpty(); }
    public String connectionLabel() { return connected ? "已连接" : connecting ? "连接中" : "未连接"; }
    public void startAutoConnectIfPossible() {
        // Runs on the handler so its checks and the connect attempt happen on the main looper. It
        // needs automatic connection enabled, no connection, attempt or scan in progress, a
        // remembered address, CONNECT permission on Android 12 and later and Bluetooth on. A
        // direct connect to the remembered address is tried first; a reconnect-only scan is used
        // when that does not start.
        handler.post(() -> {
            if (!automaticConnectionEnabled() || connected || connecting || scanning
                    || lastAddress().isEmpty()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(
                    android.Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) return;
            if (!bluetoothEnabled()) return;
            if (!connectLastDevice() && hasBlePermissions()) scanInternal(true);
        });
    }
    /**
     * Returns true when a connection exists or has started. connect() calls fail() on errors,
     * which clears connecting, so the return value then drops to false.
     */
    public boolean connectLastDevice() {
        if (!automaticConnectionEnabled()) return false;
        if (connected || connecting) return true;
        String value = lastAddress();
        if (adapter == null || value.length() == 0) return false;
        try {
            connect(adapter.getRemoteDevice(value));
            return connecting || connected;
        } catch (SecurityException | IllegalArgumentException e) {
            status = "连接上次设备失败：" + e.getMessage();
            changed();
            return false;
        }
    }
    /**
     * Rejects while busy unless the only queued work is background STATE/CFG/TRAVEL polling, so a
     * user command can wait behind polls but not behind another user command. Rejections report a
     * failure synchronously; accepted commands are completed from receive, timedOut or fail.
     */
    public void command(String body, long timeout, CommandListener listener) {
        if (!connected || !transportReady) {
            if (listener != null) listener.onResult(ArmProtocol.failure(session, "蓝牙未连接"));
            return;
        }
        if (busy && !isBackgroundRefreshBusy()) {
            if (listener != null) listener.onResult(ArmProtocol.failure(session, "设备正在执行上一条命令"));
            return;
        }
        send(body, timeout, reply -> { if (listener != null) listener.onResult(reply); });
    }

    public void setOtaAckListener(OtaAckListener listener) { otaAckListener = listener; }
    /**
     * Writes one OTA block; runs on the handler. It refuses a second block while one is in flight,
     * and completion arrives through onCharacteristicWrite for the OTA characteristic or through
     * the 10 s otaWriteTimeout.
     */
    public void writeOta(byte[] record, OtaWriteListener listener) {
        handler.post(() -> {
            if (!connected || gatt == null || otaCharacteristic == null) {
                if (listener != null) listener.onWritten(false, "设备不支持 BLE 固件升级");
                return;
            }
            if (otaWriting) {
                if (listener != null) listener.onWritten(false, "上一块固件数据仍在发送");
                return;
            }
            // A command write holds the GATT until its callback; the block goes out after it.
            if (writing) { handler.postDelayed(() -> writeOta(record, listener), 5); return; }
            otaWriting = true;
            otaWriteListener = listener;
            otaCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            otaCharacteristic.setValue(record);
            if (!gatt.writeCharacteristic(otaCharacteristic)) {
                finishOtaWrite(false, "无法发送 OTA 数据块");
            } else {
                handler.postDelayed(otaWriteTimeout, 10000);
            }
        });
    }

    /**
     * Clears the timeout and listener before notifying, so a listener that starts the next write
     * is not refused. A command held back by the block is written then.
     */
    private void finishOtaWrite(boolean success, String error) {
        // fail() calls this unconditionally; with no block in flight it only clears the flag and
        // calls pump, which returns at once when the transport is down.
        handler.removeCallbacks(otaWriteTimeout);
        otaWriting = false;
        pump();
        OtaWriteListener listener = otaWriteListener;
        otaWriteListener = null;
        if (listener != null) listener.onWritten(success, error);
    }

    /**
     * Reads the firmware calibration with a 30 s timeout; the reply fields are passed through
     * unchanged.
     */
    public void readCalibration(CommandListener listener) { command("CAL GET", 30000, listener); }
    /** Changing the phone geometry invalidates phone-owned XY calibration. */
    public void setScreenResolution(int width, int height, CommandListener listener) {
        // On success the stored calibration for this address and client is removed and calibrated
        // drops to false.
        command("CAL RES " + width + " " + height, 30000, reply -> {
            if (reply != null && reply.ok) {
                removeStoredCalibration();
                calibrated = false;
            }
            if (listener != null) listener.onResult(reply);
        });
    }
    public void setOrientation(int orientation, CommandListener listener) {
        setOrientationCommand("ORIENT " + orientation, orientation, listener);
    }
    /** Sends an orientation command and records the session orientation on success. */
    public void setOrientationCommand(String body, int orientation, CommandListener listener) {
        // Any command body can be sent here; only a successful reply updates sessionOrientation,
        // so a failed command leaves the previous value.
        command(body, 30000, reply -> {
            if (reply != null && reply.ok) sessionOrientation = orientation;
            if (listener != null) listener.onResult(reply);
        });
    }
    public int sessionOrientation() { return sessionOrientation; }
    /** Returns the current display rotation in degrees, or -1 when unknown. */
    public int displayRotationDegrees() {
        WindowManager windows =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windows == null ? null : windows.getDefaultDisplay();
        if (display == null) return -1;
        int surfaceRotation = display.getRotation();
        if (surfaceRotation == Surface.ROTATION_0) return 0;
        if (surfaceRotation == Surface.ROTATION_90) return 90;
        if (surfaceRotation == Surface.ROTATION_180) return 180;
        if (surfaceRotation == Surface.ROTATION_270) return 270;
        return -1;
    }
    /** Maps physical display rotation to the firmware orientation contract. */
    public int orientationForCurrentDisplay() {
        return orientationForRotation(displayRotationDegrees());
    }
    /**
     * Firmware orientation codes: 0 degrees gives 0, 270 gives 1, 90 gives 2; 180 and -1 both give
     * -1, so upside-down portrait has no firmware orientation.
     */
    static int orientationForRotation(int degrees) {
        if (degrees == 0) return 0;
        if (degrees == 270) return 1;
        if (degrees == 90) return 2;
        return -1;
    }
    /**
     * receive uses this to ignore a HELLO reply whose "client" field is missing or differs from
     * this app's client id, even when its sequence matches.
     */
    static boolean isHelloReplyForClient(ArmProtocol.Reply reply,
                                        String expectedClientId) {
        return reply != null && expectedClientId != null
                && expectedClientId.equals(reply.fields.get("client"));
    }
    public void setOrientationResolution(int orientation, int width, int height,
                                        CommandListener listener) {
        // Sends the per-orientation resolution as "CAL ORES orientation width height"; no local
        // calibration state changes on the reply.
        command("CAL ORES " + orientation + " " + width + " " + height,
                30000, listener);
    }
    /**
     * Physical screen size together with a view's on-screen rectangle clipped to that size.
     */
    public static final class ScreenSpace {
        public final int width, height, left, top, right, bottom;
        ScreenSpace(int width,int height,int left,int top,int right,int bottom){
            this.width=width; this.height=height; this.left=left; this.top=top;
            this.right=right; this.bottom=bottom;
        }
        /**
         * Requires at least 100 px of visible view in both directions.
         */
        public boolean isUsable(){ return (right-left)>=100 && (bottom-top)>=100; }
        @Override public String toString(){
            return "physical=" + width + "x" + height + " view=" +
                    (right-left) + "x" + (bottom-top) + " origin=" + left + "," + top;
        }
    }

    /**
     * Clips the view's screen rectangle to the physical screen. Example: a 1100x2000 view at (-20,
     * 50) on a 1080x2400 screen gives left 0, top 50, right min(1080, 1080)=1080, bottom min(2400,
     * 2050)=2050.
     */
    public ScreenSpace screenSpace(View view) {
        DisplayMetrics physical = screenMetrics();
        int[] window = new int[2]; view.getLocationOnScreen(window);
        int left = Math.max(0, window[0]);
        int top = Math.max(0, window[1]);
        int right = Math.min(physical.widthPixels, window[0] + view.getWidth());
        int bottom = Math.min(physical.heightPixels, window[1] + view.getHeight());
        return new ScreenSpace(physical.widthPixels, physical.heightPixels, left, top,
                Math.max(left, right), Math.max(top, bottom));
    }
    /**
     * Uses the display's real metrics, which include system bars; falls back to resource metrics
     * when no display is available.
     */
    public DisplayMetrics screenMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windows == null ? null : windows.getDefaultDisplay();
        if (display != null) display.getRealMetrics(metrics);
        else metrics.setTo(context.getResources().getDisplayMetrics());
        return metrics;
    }
    public int screenWidth() { return screenMetrics().widthPixels; }
    public int screenHeight() { return screenMetrics().heightPixels; }
    /**
     * Builds a whole ScreenSpace on every call and adds the clipped left edge, so a view partly
     * off the left edge contributes 0 rather than its negative location.
     */
    public float screenXFromView(View view, float x) { return screenSpace(view).left + x; }
    public float screenYFromView(View view, float y) { return screenSpace(view).top + y; }
    public void clearCalibration(CommandListener listener) {
        command("CAL CLEAR", 30000, reply -> {
            if (reply != null && reply.ok) {
                removeStoredCalibration();
                calibrated = false;
            }
            if (listener != null) listener.onResult(reply);
        });
    }
    /** Sets the firmware station id (0..20). */
    public void setStation(int station, CommandListener listener) {
        // Range check happens before any Bluetooth check, so an out-of-range station is refused
        // even while disconnected.
        if (station < 0 || station > 20) {
            if (listener != null) listener.onResult(ArmProtocol.failure(session, "工位号必须在 0..20"));
            return;
        }
        command("STATION SET " + station, 10000, reply -> {
            // The station id comes from the reply's "station" field, not from the argument; a
            // missing or non-numeric field stores -1.
            if (reply != null && reply.ok) stationId = parseInt(reply.fields.get("station"));
            if (listener != null) listener.onResult(reply);
            // changed() runs on every reply, success or not, after the listener.
            changed();
        });
    }

    /**
     * Returns -1 for null or non-numeric input.
     */
    private static int parseInt(String value) {
        try { return value == null ? -1 : Integer.parseInt(value); }
        catch (NumberFormatException ignored) { return -1; }
    }
    /** Resets a stale XY affine while preserving the persisted Z-only layer. */
    public void clearXYCalibrationPreservingZ(CommandListener listener) {
        // Uses send() directly, so it is not refused by the busy check in command(). The
        // firmware's 14-value compact calibration is read, the XY part is zeroed, the result is
        // loaded back and then saved in preferences.
        if (!connected || !transportReady) {
            if (listener != null) listener.onResult(ArmProtocol.failure(session, "蓝牙未连接"));
            return;
        }
        send("CAL DUMP", 30000, dumpReply -> {
            if (dumpReply == null || !dumpReply.ok) {
                if (listener != null) listener.onResult(dumpReply);
                return;
            }
            String[] calibration;
            try {
                // Values by index: 0 valid, 1 w, 2 h, 3 ox, 4 oy, 5 ux, 6 uy, 7 vx, 8 vy, 9 z,
                // 10..13 area corners. Example: "1,1080,2400,a,b,c,d,e,f,900,..." becomes
                // "0,1080,2400,0,0,0,0,0,0,900,..."; resolution, z and area stay.
                calibration = split(dumpReply.fields.get("C"), ",", 14);
                calibration[0] = "0";
                for (int index = 3; index <= 8; index++) calibration[index] = "0";
            } catch (Exception e) {
                if (listener != null) listener.onResult(
                        ArmProtocol.failure(session, "无法读取当前手机标定数据"));
                return;
            }
            send(calibrationLoadCommand(calibration), 30000, loadReply -> {
                if (loadReply == null || !loadReply.ok) {
                    if (listener != null) listener.onResult(loadReply);
                    return;
                }
                try {
                    // Preferences are only written after the firmware accepted the load, so stored
                    // and firmware data stay in step on failure paths.
                    if (!saveCalibrationValues(calibration)) {
                        if (listener != null) listener.onResult(ArmProtocol.failure(
                                session, "APP 清除旧 XY 标定失败"));
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Cannot invalidate stored XY calibration", e);
                    if (listener != null) listener.onResult(ArmProtocol.failure(
                            session, "APP 清除旧 XY 标定失败"));
                    return;
                }
                calibrated = false;
                if (listener != null) listener.onResult(loadReply);
            });
        });
    }
    /**
     * The argument is the lock duration in milliseconds sent to the firmware; the reply wait is a
     * fixed 30 s.
     */
    public void lock(long milliseconds, CommandListener listener) { command("LOCK " + milliseconds, 30000, listener); }
    /**
     * Short 3 s reply timeout for the periodic lock keep-alive.
     */
    public void keepLockAlive(CommandListener listener) { command("LOCK KEEP", 3000, listener); }
    public void hardwareStatus(CommandListener listener) { command("HWSTATUS", 5000, listener); }
    public void getBleName(CommandListener listener) {
        command("NAME GET", 5000, reply -> finishBleName(reply, listener));
    }
    public void setBleName(String value, CommandListener listener) {
        String name = value == null ? "" : value.trim();
        // Trimmed names must be 1 to 20 characters of letters, digits, '-' or '_'; null becomes
        // empty and fails this check.
        if (!name.matches("[A-Za-z0-9_-]{1,20}")) {
            if (listener != null) listener.onResult(ArmProtocol.failure(
                    session, "名称只能是1~20位字母、数字、短横线或下划线"));
            return;
        }
        command("NAME SET " + name, 5000, reply -> finishBleName(reply, listener));
    }
    public void resetBleName(CommandListener listener) {
        command("NAME RESET", 5000, reply -> finishBleName(reply, listener));
    }
    /**
     * Shared by get, set and reset: a successful reply with a non-empty "name" field updates the
     * displayed name and the name remembered for the current address.
     */
    private void finishBleName(ArmProtocol.Reply reply, CommandListener listener) {
        if (reply != null && reply.ok) {
            String confirmed = reply.fields.get("name");
            if (confirmed != null && !confirmed.isEmpty()) {
                name = confirmed;
                if (!address.isEmpty()) deviceNames.put(address, confirmed);
                changed();
            }
        }
        if (listener != null) listener.onResult(reply);
    }
    public void jog(float x, float y, CommandListener listener) { command("JOG " + x + " " + y, 30000, listener); }

    /** Starts one bounded X/Y press-hold pulse on the firmware. */
    public void startContinuousJog(String axis, int direction, CommandListener listener) {
        // Uses a feed rate of 40 when none is given.
        startContinuousJog(axis, direction, 40, listener);
    }

    /** Starts one bounded X/Y pulse with an explicit firmware feed rate. */
    public void startContinuousJog(String axis, int direction, int feed, CommandListener listener) {
        // Sends "JOGHOLD axis direction feed"; the arguments are not validated here.
        command("JOGHOLD " + axis + " " + direction + " " + feed, 30000, listener);
    }

    /** Drops queued commands, stops the hold jog and then unlocks. */
    public void haltManualJog(CommandListener listener) {
        // Drops the awaited reply and every queued command without running their completions, then
        // sends JOGHOLD STOP through send(), bypassing the busy check. If a command write is still
        // in flight, writing stays set and STOP is written after that write's callback.
        if (!connected || !transportReady) {
            if (listener != null) listener.onResult(ArmProtocol.failure(session, "蓝牙未连接"));
            return;
        }
        if (pending != null) handler.removeCallbacks(pending.deadline);
        pending = null; queue.clear();
        send("JOGHOLD STOP", 15000, reply -> {
            if (!connected || !transportReady) {
                if (listener != null) listener.onResult(reply);
                return;
            }
            command("UNLOCK", 5000, unlock -> {
                if (listener != null) {
                    // The unlock reply is reported only when STOP succeeded; otherwise the STOP
                    // reply is reported and the unlock result is not.
                    listener.onResult(reply != null && reply.ok ? unlock : reply);
                }
            });
        });
    }

    /** Stops the hold jog without releasing the firmware lock. */
    public void haltManualJogKeepingLock(CommandListener listener) {
        // Same queue clearing as haltManualJog, but no UNLOCK is sent.
        if (!connected || !transportReady) {
            if (listener != null) listener.onResult(ArmProtocol.failure(session, "蓝牙未连接"));
            return;
        }
        if (pending != null) handler.removeCallbacks(pending.deadline);
        pending = null; queue.clear();
        send("JOGHOLD STOP", 15000, reply -> {
            if (listener != null) listener.onResult(reply);
        });
    }

    /** Sends a zero X/Y velocity, then unlocks. */
    public void haltVectorJog(CommandListener listener) {
        haltVectorJog(listener, false);
    }

    /** Sends a zero X/Y velocity without releasing the firmware lock. */
    public void haltVectorJogKeepingLock(CommandListener listener) {
        haltVectorJog(listener, true);
    }

    /**
     * Clears the queue as the jog-hold halts do and sends a zero velocity; with keepLock false,
     * and only while still connected, UNLOCK follows and its reply replaces a successful stop
     * reply.
     */
    private void haltVectorJog(CommandListener listener, boolean keepLock) {
        if (!connected || !transportReady) {
            if (listener != null) {
                listener.onResult(ArmProtocol.failure(session, "蓝牙未连接"));
            }
            return;
        }
        if (pending != null) handler.removeCallbacks(pending.deadline);
        pending = null;
        queue.clear();
        send("JOGV 0.000 0.000", 15000, reply -> {
            if (keepLock || !connected || !transportReady) {
                if (listener != null) listener.onResult(reply);
                return;
            }
            command("UNLOCK", 5000, unlock -> {
                if (listener != null) {
                    listener.onResult(
                            reply != null && reply.ok ? unlock : reply);
                }
            });
        });
    }

    /** Stops a hold jog once the command queue is idle, then refreshes state. */
    public void stopContinuousJog(CommandListener listener) {
        stopContinuousJog(listener, 0);
    }

    /**
     * While busy, retries every 50 ms; after 20 retries, roughly one second, it returns without
     * sending or calling the listener. It also returns silently when not connected.
     */
    private void stopContinuousJog(CommandListener listener, int attempts) {
        if (!connected) return;
        final int maximumAttempts = 20;
        if (busy) {
            if (attempts < maximumAttempts) {
                handler.postDelayed(() -> stopContinuousJog(listener,
                        attempts + 1), 50);
            }
            return;
        }
        command("JOGHOLD STOP", 10000, reply -> {
            if (listener != null) listener.onResult(reply);
            // A full refresh is scheduled 120 ms after the reply is delivered; refresh itself
            // skips when busy at that moment.
            handler.postDelayed(this::refresh, 120);
        });
    }
    /**
     * Sends "ZJOG steps hz" with a 30 s timeout; values pass through unchanged.
     */
    public void zJog(int steps, int hz, CommandListener listener) { command("ZJOG " + steps + " " + hz, 30000, listener); }
    /**
     * Sends ZCAL STATUS with a 30 s timeout.
     */
    public void zStatus(CommandListener listener) { command("ZCAL STATUS", 30000, listener); }

    public void zStart(CommandListener listener) { zStart(null, listener); }
    /**
     * Takes a 30 s firmware lock first; zStarted runs only after the lock succeeds and before ZCAL
     * START is queued.
     */
    public void zStart(Runnable zStarted, CommandListener listener) {
        lock(30000, lockReply -> {
            if (lockReply == null || !lockReply.ok) {
                if (listener != null) listener.onResult(lockReply);
                return;
            }
            if (zStarted != null) zStarted.run();
            command("ZCAL START", 30000, listener);
        });
    }

    /** Quits Z calibration instead of touching the screen. */
    public void cancelZCalibration(CommandListener listener) {
        // Drops queued work like the halt methods; when disconnected it returns without calling
        // the listener.
        if (!connected || !transportReady) return;
        if (pending != null) handler.removeCallbacks(pending.deadline);
        pending = null;
        queue.clear();
        send("ZCAL CANCEL", 10000, reply -> {
            if (listener != null) listener.onResult(reply);
        });
    }

    /** Cancels any queued motion before capturing the physical Z contact. */
    public void zTouch(CommandListener listener) {
        // After a successful touch, persistCurrentCalibration reads back and stores the
        // calibration; the listener then gets the touch reply, or a failure if storage failed.
        if (!connected || !transportReady) {
            return;
        }
        if (pending != null) handler.removeCallbacks(pending.deadline);
        pending = null;
        queue.clear();
        send("ZCAL TOUCH", 30000, reply -> {
            if (reply == null || !reply.ok) {
                if (listener != null) listener.onResult(reply);
                return;
            }
            persistCurrentCalibration(reply, listener);
        });
    }
    /**
     * Locks for 30 s, then sends ZCAL CANCEL through command(); unlike cancelZCalibration it does
     * not clear the queue.
     */
    public void zCancel(CommandListener listener) {
        lock(30000, lockReply -> {
            if (lockReply == null || !lockReply.ok) { if (listener != null) listener.onResult(lockReply); return; }
            command("ZCAL CANCEL", 30000, listener);
        });
    }
    public void zTap(int holdMs, CommandListener listener) { command("ZTAP " + holdMs, 30000, listener); }
    /** Taps the screen at the given physical pixel position. */
    public void tapScreen(float x, float y, int holdMs, CommandListener listener) {
        // Locale.US keeps '.' as the decimal separator on every device locale; 540.5 becomes
        // "540.500".
        String sx = String.format(Locale.US, "%.3f", x);
        String sy = String.format(Locale.US, "%.3f", y);
        command("TAP " + sx + " " + sy + " " + holdMs, 30000, listener);
    }
    public void zLongPress(CommandListener listener) { command("ZLONG 2000", 30000, listener); }
    /**
     * Records a plain calibration point as "CAL P<point> x y" with three decimals.
     */
    public void recordCalibrationPoint(int point, float x, float y, CommandListener listener) {
        String sx = String.format(Locale.US, "%.3f", x), sy = String.format(Locale.US, "%.3f", y);
        command("CAL P" + point + " " + sx + " " + sy, 30000, listener);
    }
    public void startCalibrationTap(CommandListener listener) { startCalibrationTap(null, listener); }

    /** Calibration taps are captured in portrait orientation. */
    public void startCalibrationTap(Runnable zStarted, CommandListener listener) {
        // ORIENT 0 must succeed before the lock and tap; a failure is reported without taking the
        // lock.
        setOrientation(0, reply -> {
            if (reply == null || !reply.ok) {
                if (listener != null) listener.onResult(reply);
                return;
            }
            startPortraitCalibrationTap(zStarted, listener);
        });
    }

    private void startPortraitCalibrationTap(Runnable zStarted, CommandListener listener) {
        // Locks for 30 s, runs zStarted, then sends ZTAP 20. On a failed tap the listener hears
        // the failure and UNLOCK is sent with its reply ignored; on success the lock stays held
        // for finishCalibrationPoint.
        lock(30000, lockReply -> {
            if (lockReply == null || !lockReply.ok) {
                if (listener != null) listener.onResult(lockReply);
                return;
            }
            if (zStarted != null) zStarted.run();
            command("ZTAP 20", 30000, tapReply -> {
                if (tapReply == null || !tapReply.ok) {
                    if (listener != null) {
                        listener.onResult(tapReply);
                    }
                    command("UNLOCK", 10000, unlock -> {
                    });
                    return;
                }
                if (listener != null) listener.onResult(tapReply);
            });
        });
    }

    public void finishCalibrationPoint(int point, float x, float y, CommandListener listener) {
        // Reads the motor position from STATE, then records it against the screen point as "CAL PM
        // point mx my sx sy". Every path after STATE sends UNLOCK; the listener gets null when
        // STATE lacks "x" or "y".
        command("STATE", 30000, stateReply -> {
            if (stateReply == null || !stateReply.ok) { command("UNLOCK", 10000, ignored -> {}); if (listener != null) listener.onResult(stateReply); return; }
            String mx = stateReply.fields.get("x"), my = stateReply.fields.get("y");
            if (mx == null || my == null) { command("UNLOCK", 10000, ignored -> {}); if (listener != null) listener.onResult(null); return; }
            String sx = String.format(Locale.US, "%.3f", x), sy = String.format(Locale.US, "%.3f", y);
            command("CAL PM " + point + " " + mx + " " + my + " " + sx + " " + sy, 30000, calReply -> {
                // A successful point 0 starts a new run, so the stored calibration is removed.
                if (point == 0 && calReply != null && calReply.ok) removeStoredCalibration();
                // From point 2 on, a successful point marks calibrated and persists the firmware's
                // dump before unlocking; the listener then gets the persisted result rather than
                // calReply.
                if (point >= 2 && calReply != null && calReply.ok) {
                    calibrated = true;
                    persistCurrentCalibration(calReply, savedReply -> command("UNLOCK", 10000,
                            ignored -> {
                                if (listener != null) listener.onResult(savedReply);
                            }));
                    return;
                }
                command("UNLOCK", 10000, ignored -> { if (listener != null) listener.onResult(calReply); });
            });
        });
    }

    /**
     * Reads CAL DUMP and saves it; on success calibrated follows the dump, being true only when
     * its compact "C" value starts with "1,", and the listener receives the original action reply.
     */
    private void persistCurrentCalibration(ArmProtocol.Reply actionReply,
                                           CommandListener listener) {
        send("CAL DUMP", 30000, calReply -> {
            if (calReply == null || !calReply.ok || !saveCalibration(calReply)) {
                if (listener != null) {
                    listener.onResult(ArmProtocol.failure(session,
                            "APP 保存手机标定失败，请勿继续运行"));
                }
                return;
            }
            String compact = calReply.fields.get("C");
            calibrated = compact != null && compact.startsWith("1,");
            if (listener != null) listener.onResult(actionReply);
        });
    }

    /**
     * Built from the current address field, so it must be called after connect sets address.
     * Example: address "AA:BB:CC:DD:EE:FF" and client id "abc" give
     * "client_cal_v1_AA:BB:CC:DD:EE:FF_abc".
     */
    private String calibrationKey() {
        return "client_cal_v" + CALIBRATION_STORE_VERSION + "_" + address + "_" + clientId;
    }

    private void migrateLegacySlotCalibration() {
        // Copy calibration stored under the old per-slot key to this client's key.
        String key = calibrationKey();
        // An existing entry under the client key is never overwritten by legacy data.
        if (prefs.contains(key)) return;
        // The legacy key uses the stored "slot" integer, 0 when unset; a failed copy is logged and
        // the connection continues.
        int legacySlot = prefs.getInt("slot", 0);
        String legacyKey = "station_cal_v" + CALIBRATION_STORE_VERSION + "_" +
                address + "_" + legacySlot;
        String legacy = prefs.getString(legacyKey, "");
        if (legacy != null && legacy.length() > 0 &&
                !prefs.edit().putString(key, legacy).commit()) {
            Log.e(TAG, "Cannot migrate legacy calibration to client ID");
        }
    }

    private void removeStoredCalibration() {
        // apply() writes asynchronously; the in-memory preferences already miss the key when this
        // returns.
        prefs.edit().remove(calibrationKey()).apply();
    }

    /**
     * Requires a "C" field with exactly 14 comma-separated values; any missing field or parse
     * error logs and returns false.
     */
    private boolean saveCalibration(ArmProtocol.Reply reply) {
        try {
            String[] calibration = split(reply.fields.get("C"), ",", 14);
            return saveCalibrationValues(calibration);
        } catch (Exception e) {
            Log.e(TAG, "Cannot persist phone calibration", e);
            return false;
        }
    }

    /**
     * Older firmware reports calibration in separate fields: "res" as WxH, "O", "U" and "V" as
     * pairs, and "area" as "x0,y0~x1,y1". Example: area "10,20~1070,2380" gives start [10, 20] and
     * end [1070, 2380]. The pieces are reassembled into the 14-value order.
     */
    private boolean saveLegacyCalibration(ArmProtocol.Reply reply) {
        try {
            String[] resolution = split(reply.fields.get("res"), "x", 2);
            String[] origin = split(reply.fields.get("O"), ",", 2);
            String[] u = split(reply.fields.get("U"), ",", 2);
            String[] v = split(reply.fields.get("V"), ",", 2);
            String[] area = split(reply.fields.get("area"), "~", 2);
            String[] start = split(area[0], ",", 2);
            String[] end = split(area[1], ",", 2);
            return saveCalibrationValues(new String[]{
                    reply.fields.get("valid"), resolution[0], resolution[1],
                    origin[0], origin[1], u[0], u[1], v[0], v[1],
                    reply.fields.get("zContact"), start[0], start[1],
                    end[0], end[1]});
        } catch (Exception e) {
            Log.e(TAG, "Cannot migrate legacy phone calibration", e);
            return false;
        }
    }

    /**
     * Integer fields go through Integer.parseInt and decimal fields must be finite, so "NaN" or
     * "Infinity" throws. commit() is synchronous and its result is returned, letting callers treat
     * a failed write as failure.
     */
    private boolean saveCalibrationValues(String[] calibration) throws Exception {
        if (calibration.length != 14) {
            throw new IllegalArgumentException("invalid calibration value count");
        }
        JSONObject stored = new JSONObject();
        stored.put("version", CALIBRATION_STORE_VERSION);
        stored.put("valid", integer(calibration[0]));
        stored.put("w", integer(calibration[1]));
        stored.put("h", integer(calibration[2]));
        stored.put("ox", number(calibration[3]));
        stored.put("oy", number(calibration[4]));
        stored.put("ux", number(calibration[5]));
        stored.put("uy", number(calibration[6]));
        stored.put("vx", number(calibration[7]));
        stored.put("vy", number(calibration[8]));
        stored.put("z", integer(calibration[9]));
        stored.put("x0", number(calibration[10]));
        stored.put("y0", number(calibration[11]));
        stored.put("x1", number(calibration[12]));
        stored.put("y1", number(calibration[13]));
        return prefs.edit().putString(calibrationKey(), stored.toString()).commit();
    }

    /**
     * Rebuilds a CAL LOAD command from stored JSON with fixed precision: three decimals for ox/oy,
     * seven for ux..vy, two for the area. Malformed JSON or a missing key removes the entry and
     * returns null; a version mismatch returns null but keeps the entry.
     */
    private String storedCalibrationCommand() {
        String key = calibrationKey();
        String data = prefs.getString(key, "");
        if (data == null || data.length() == 0) return null;
        try {
            JSONObject stored = new JSONObject(data);
            if (stored.getInt("version") != CALIBRATION_STORE_VERSION) return null;
            return String.format(Locale.US,
                    "CAL LOAD %d %d %d %.3f %.3f %.7f %.7f %.7f %.7f %d %.2f %.2f %.2f %.2f",
                    stored.getInt("valid"), stored.getInt("w"), stored.getInt("h"),
                    stored.getDouble("ox"), stored.getDouble("oy"),
                    stored.getDouble("ux"), stored.getDouble("uy"),
                    stored.getDouble("vx"), stored.getDouble("vy"),
                    stored.getInt("z"), stored.getDouble("x0"), stored.getDouble("y0"),
                    stored.getDouble("x1"), stored.getDouble("y1"));
        } catch (Exception e) {
            Log.e(TAG, "Invalid stored phone calibration", e);
            removeStoredCalibration();
            return null;
        }
    }

    /**
     * Passes the strings through unchanged, unlike storedCalibrationCommand, which reformats
     * numbers.
     */
    private static String calibrationLoadCommand(String[] calibration) {
        StringBuilder command = new StringBuilder("CAL LOAD");
        for (String value : calibration) command.append(' ').append(value);
        return command.toString();
    }

    /**
     * The limit -1 keeps trailing empty strings, so "1,2," splits into three parts and fails a
     * count of 2; Pattern.quote makes the separator literal.
     */
    private static String[] split(String text, String separator, int count) {
        if (text == null) throw new IllegalArgumentException("missing calibration field");
        String[] result = text.split(Pattern.quote(separator), -1);
        if (result.length != count) {
            throw new IllegalArgumentException("invalid calibration field");
        }
        return result;
    }

    /**
     * Throws NumberFormatException on non-integer text, which the calibration callers catch.
     */
    private static int integer(String value) {
        return Integer.parseInt(value);
    }

    private static double number(String value) {
        double result = Double.parseDouble(value);
        if (!Double.isFinite(result)) {
            throw new IllegalArgumentException("non-finite calibration field");
        }
        return result;
    }
    /**
     * Same STATE and CAL PM sequence as finishCalibrationPoint, but UNLOCK is sent only after CAL
     * PM replies, and stored calibration and the calibrated flag are left as they are.
     */
    public void finishOrientationCalibrationPoint(int orientation, int point, float x, float y,
            CommandListener listener) {
        command("STATE", 30000, stateReply -> {
            if (stateReply == null || !stateReply.ok) {
                if (listener != null) listener.onResult(stateReply);
                return;
            }
            String mx = stateReply.fields.get("x"), my = stateReply.fields.get("y");
            if (mx == null || my == null) {
                if (listener != null) listener.onResult(null);
                return;
            }
            String sx = String.format(Locale.US, "%.3f", x),
                    sy = String.format(Locale.US, "%.3f", y);
            command("CAL PM " + point + " " + mx + " " + my + " " + sx + " " + sy, 30000,
                    reply -> command("UNLOCK", 10000, ignored -> {
                        if (listener != null) listener.onResult(reply);
                    }));
        });
    }

    /**
     * Case-insensitive check of the 8-character prefix "AStouch-".
     */
    private boolean startsWithAStouch(String name) {
        return name != null && name.regionMatches(true, 0, "AStouch-", 0, 8);
    }

    /**
     * Accepts the 7-character prefix "NexTap-" or the AStouch prefix, both case-insensitive.
     */
    private boolean isNexTapName(String name) {
        return name != null && (name.regionMatches(true, 0, "NexTap-", 0, 7)
                || startsWithAStouch(name));
    }

    /**
     * A user scan lists devices but does not connect automatically.
     */
    public void scan() { scanInternal(false); }

    /**
     * Does nothing while connecting or connected. It stops any earlier scan, clears discovered
     * devices and names, and runs an unfiltered low-latency scan that stopScan ends after 12 s.
     * With reconnectOnly the scan callback connects once to the remembered address.
     */
    private void scanInternal(boolean reconnectOnly) {
        if (connecting || connected) return;
        stopScan();
        try {
            if (!hasBlePermissions()) {
                status = "请点击扫描并授予蓝牙和精确位置权限";
                changed();
                return;
            }
            if (!bluetoothEnabled()) { status = "请开启蓝牙"; changed(); return; }
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) { status = "蓝牙扫描不可用"; changed(); return; }
            devices.clear();
            deviceNames.clear();
            autoConnectScan = reconnectOnly;
            autoConnectAttempted = false;
            scanning = true;
            status = "正在扫描";
            scanner.startScan(null,
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    scanCallback);
            handler.postDelayed(scanTimeout, 12000);
            changed();
        } catch (SecurityException | IllegalStateException e) {
            fail("扫描失败：" + e.getMessage());
        }
    }

    /**
     * Android 12 and later need both SCAN and CONNECT; earlier versions need fine location.
     */
    private boolean hasBlePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                            == PackageManager.PERMISSION_GRANTED;
        }
        return context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Status changes only when a scan was actually running; listeners are notified either way.
     */
    public void stopScan() {
        handler.removeCallbacks(scanTimeout);
        if (scanning && scanner != null) {
            try { scanner.stopScan(scanCallback); } catch (SecurityException | IllegalStateException ignored) { }
        }
        if (scanning) status = devices.isEmpty() ? "未发现 NexTap 设备" : "扫描完成";
        scanning = false;
        autoConnectScan = false;
        changed();
    }

    /**
     * Ignored while already connecting or connected. Session, station, live state and calibration
     * flags are reset before the attempt, so nothing from an earlier device survives. The name
     * prefers the device's own name, then the name seen in the scan, then a fixed default.
     */
    public void connect(BluetoothDevice device) {
        if (connecting || connected) return;
        stopScan();
        session = -1;
        stationId = -1;
        state.clear();
        initialized = false;
        calibrated = false;
        travelSupported = false;
        ySteps = "";
        xSteps = "";
        lastResult = "";
        positionReady = false;
        try {
            address = device.getAddress();
            String discoveredName = device.getName();
            String rememberedName = deviceNames.get(address);
            name = discoveredName != null ? discoveredName
                    : rememberedName != null ? rememberedName : "AStouch";
            connecting = true;
            status = "正在连接 " + name;
            // autoConnect false asks for a direct connection over the LE transport; the 25 s
            // connectionTimeout covers connect, MTU, discovery and both subscriptions and is
            // removed only when the transport becomes ready.
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) { fail("无法创建蓝牙连接"); return; }
            handler.postDelayed(connectionTimeout, 25000);
            changed();
        } catch (SecurityException | IllegalArgumentException e) {
            fail("连接失败：" + e.getMessage());
        }
    }
    /**
     * Re-enables automatic connection. Choosing the device already connected does nothing;
     * otherwise any current link is torn down and the new device is connected 250 ms later.
     */
    public void connectDevice(BluetoothDevice device) {
        if (device == null) return;
        enableAutomaticConnection();
        String targetAddress;
        try { targetAddress = device.getAddress(); }
        catch (SecurityException | IllegalArgumentException ignored) { return; }
        // The address comparison ignores case.
        if (connected && targetAddress.equalsIgnoreCase(address)) return;
        if (connected || connecting) {
            disconnect();
            handler.postDelayed(() -> connect(device), 250);
        } else {
            connect(device);
        }
    }

    /**
     * Reached when HELLO reports neither calibration and no app calibration is stored.
     */
    private void migrateLegacyCalibrationOrStartEmpty() {
        // Firmware that answers CAL DUMP starts with cleared calibration;
        // older firmware gets its CAL GET calibration copied into the APP.
        send("CAL DUMP", 30000, dumpReply -> {
            if (dumpReply != null && dumpReply.ok) {
                send("CAL CLEAR", 30000, clearReply ->
                        completeConnectionAfterCalibrationLoad(clearReply, false));
                return;
            }
            send("CAL GET", 30000, reply -> {
                boolean hasLegacy = reply != null && reply.ok &&
                        "1".equals(reply.fields.get("valid"));
                if (hasLegacy && !saveLegacyCalibration(reply)) {
                    fail("旧固件标定迁移到 APP 失败，请勿继续运行");
                    return;
                }
                completeConnectionAfterCalibrationLoad(reply, hasLegacy);
            });
        });
    }

    /**
     * A failed restore clears the firmware calibration but keeps the connection and the stored
     * data; if that clear is not confirmed the connection fails. When the transport is already
     * down, fail() has run and nothing more is done.
     */
    private void completeConnectionAfterCalibrationLoad(ArmProtocol.Reply reply,
                                                        boolean calibrationLoaded) {
        if (reply == null || !reply.ok) {
            // Clear the firmware calibration but keep the connection and the
            // APP's stored calibration data.
            if (!transportReady || gatt == null) return;
            String warning = "APP 手机标定恢复失败：" +
                    (reply == null ? "设备无响应" : reply.body) +
                    "。蓝牙保持连接，APP 原数据已保留，请重新校准或更新固件后重连。";
            send("CAL CLEAR", 30000, clearReply -> {
                if (clearReply == null || !clearReply.ok) {
                    fail("无法确认手机标定已停用：" +
                            (clearReply == null ? "设备无响应" : clearReply.body));
                    return;
                }
                // The warning is set after finishConnection so that finishConnection's state
                // changes do not replace it before listeners are notified.
                finishConnection(false);
                lastResult = warning;
                Log.w(TAG, warning);
                changed();
            });
            return;
        }
        finishConnection(calibrationLoaded);
    }

    /**
     * Marks the link connected, remembers the address for automatic reconnects, then reads the
     * device name and runs a full refresh.
     */
    private void finishConnection(boolean calibrationReady) {
        calibrated = calibrationReady;
        connecting = false;
        connected = true;
        status = "已连接";
        prefs.edit().putString("address", address).apply();
        getBleName(ignored -> refresh());
    }

    /**
     * The three polling commands; their successful replies do not update lastResult, and they
     * never block user commands in command().
     */
    private static boolean isBackgroundRefresh(String body) {
        return "STATE".equals(body) || "CFG".equals(body) || "TRAVEL".equals(body);
    }

    /**
     * True only while busy and at least one command is pending or queued, and every one of them is
     * STATE, CFG or TRAVEL. Example: pending STATE with queue [CFG] gives true; pending STATE with
     * queue [HOME] gives false.
     */
    public boolean isBackgroundRefreshBusy() {
        if (!busy) return false;
        if (pending != null && !isBackgroundRefresh(pending.body)) return false;
        for (Pending item : queue) if (!isBackgroundRefresh(item.body)) return false;
        return pending != null || !queue.isEmpty();
    }

    /**
     * Returns without queuing, and without calling the completion, when the transport is not
     * ready. Sequence numbers are kept per address and client id and committed before queuing.
     */
    private void send(String body, long timeout, Completion completion) {
        if (!transportReady) return;
        String sequenceKey = "seq_" + address + "_" + clientId;
        long observed = prefs.getLong(sequenceKey, 0);
        // Each number is the larger of the last stored number plus one and the wall-clock seconds
        // minus a fixed offset, so numbers keep rising across restarts. Example: stored 5000 and
        // clock value 190000000 give 190000000; a second send in the same second gives 190000001.
        long wallClockSecond = System.currentTimeMillis() / 1000L - 1577836800L;
        long next = Math.max(observed + 1, wallClockSecond);
        // A number above 999999999, nine digits, or a failed commit closes the connection through
        // fail().
        if (next > 999999999L || !prefs.edit().putLong(sequenceKey, next).commit()) {
            fail("无法保存命令序号，已关闭连接");
            return;
        }
        queue.add(new Pending(body, next, timeout, completion));
        busy = true;
        pump();
        changed();
    }

    private void pump() {
        // Three gates apply: "writing" and "otaWriting" wait for the GATT write callback of a
        // command or an OTA block, and "pending" waits for the firmware's reply. A new command is
        // written only when all are clear.
        if (!transportReady || writing || otaWriting || pending != null) return;
        // The header is "session sequence body", for example "3 190000001 STATE". HELLO is written
        // with session 0 because no session exists yet; any other command before HELLO succeeds
        // fails the connection.
        pending = queue.poll();
        busy = pending != null;
        if (pending == null) { changed(); return; }
        int writeSession = pending.body.startsWith("HELLO ") ? 0 : session;
        if (writeSession < 0) { fail("尚未建立 NexTap 会话"); return; }
        String command = writeSession + " " + pending.sequence + " " + pending.body;
        Log.i(TAG, "TX " + command);
        this.command.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        this.command.setValue(command.getBytes(StandardCharsets.UTF_8));
        writing = true;
        try {
            if (!gatt.writeCharacteristic(this.command)) fail("蓝牙拒绝发送命令");
            else {
                // Two timers start only after the write is accepted: 8 s for the write callback
                // and the command's own reply deadline.
                handler.postDelayed(writeTimeout, 8000);
                handler.postDelayed(pending.deadline, pending.timeout);
            }
        } catch (SecurityException | IllegalStateException e) { fail("发送失败：" + e.getMessage()); }
    }

    /**
     * One queued command. Each entry has its own deadline Runnable so removeCallbacks cancels only
     * that entry's timer; queueFullRetries counts QFULL resends of the same sequence number.
     */
    private final class Pending {
        final String body;
        final long sequence;
        final long timeout;
        final Completion completion;
        int queueFullRetries;
        final Runnable deadline = () -> timedOut(this);
        Pending(String body, long sequence, long timeout, Completion completion) {
            this.body = body;
            this.sequence = sequence;
            this.timeout = timeout;
            this.completion = completion;
        }
    }

    /**
     * Ignores replies that fail to parse, arrive with nothing pending or carry another sequence
     * number. A HELLO reply must belong to this client and, when ok, repeat its header session in
     * a "session" field before the session is adopted; other replies must carry the current
     * session.
     */
    private void receive(String raw) {
        ArmProtocol.Reply reply = ArmProtocol.parse(raw);
        if (reply == null || pending == null || reply.sequence != pending.sequence) return;
        boolean helloReply = pending.body.startsWith("HELLO ");
        if (helloReply) {
            if (!isHelloReplyForClient(reply, clientId)) return;
            if (reply.ok) {
                String advertisedSession = reply.fields.get("session");
                if (advertisedSession == null ||
                        !advertisedSession.equals(String.valueOf(reply.session))) {
                    fail("NexTap 返回了无效会话");
                    return;
                }
                session = reply.session;
            }
        } else if (reply.session != session) {
            return;
        }
        Log.i(TAG, "RX " + raw);

        // QFULL keeps the command pending and cancels its deadline, so it is resent with the same
        // sequence number instead of completing.
        if (!reply.ok && reply.body != null && reply.body.startsWith("QFULL")) {
            Pending waiting = pending;
            handler.removeCallbacks(waiting.deadline);
            waiting.queueFullRetries++;
            lastResult = "设备队列暂满，等待后重试（" + waiting.queueFullRetries + "）";
            // Logs the first retry and every 20th one to limit log volume.
            if (waiting.queueFullRetries == 1 || waiting.queueFullRetries % 20 == 0) {
                Log.w(TAG, lastResult + "，命令序号=" + waiting.sequence);
            }
            changed();
            // Growing, capped back-off with random jitter before resending.
            long delay = Math.min(600, 200 + 20L * waiting.queueFullRetries) +
                    ThreadLocalRandom.current().nextLong(0, 101);
            handler.postDelayed(() -> retryQueueFull(waiting), delay);
            return;
        }

        Pending completed = pending;
        handler.removeCallbacks(completed.deadline);
        pending = null;
        busy = false;
        // CFG fields are merged into state here even when refresh's own completion is not the
        // caller.
        if (reply.ok && "CFG".equals(completed.body)) {
            state.putAll(reply.fields);
        }
        if (!isBackgroundRefresh(completed.body) || !reply.ok) {
            lastResult = (reply.ok ? "成功：" : "失败：") + reply.body;
        }
        // The completion runs with pending already cleared, so a send from inside it can be
        // written at once; the following pump then finds the slot taken and returns.
        if (completed.completion != null) completed.completion.done(reply);
        pump();
        changed();
    }

    /**
     * Only resends if the command is still the pending one; a timeout or disconnect in between
     * makes this a no-op. The write re-arms both the 8 s write timeout and the command deadline.
     */
    private void retryQueueFull(Pending waiting) {
        if (pending != waiting) return;
        if (!transportReady || command == null || gatt == null) {
            fail("QFULL 重试期间蓝牙连接已断开");
            return;
        }
        // An OTA block in flight holds the GATT; the retry waits for its callback.
        if (otaWriting) { handler.postDelayed(() -> retryQueueFull(waiting), 5); return; }
        int writeSession = waiting.body.startsWith("HELLO ") ? 0 : session;
        if (writeSession < 0) {
            fail("QFULL 重试时 NexTap 会话已失效");
            return;
        }
        String command = writeSession + " " + waiting.sequence + " " + waiting.body;
        Log.i(TAG, "QFULL RETRY " + command);
        this.command.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        this.command.setValue(command.getBytes(StandardCharsets.UTF_8));
        writing = true;
        try {
            if (!gatt.writeCharacteristic(this.command)) fail("QFULL 重试时蓝牙拒绝发送命令");
            else {
                handler.postDelayed(writeTimeout, 8000);
                handler.postDelayed(waiting.deadline, waiting.timeout);
            }
        } catch (SecurityException | IllegalStateException e) {
            fail("QFULL 重试发送失败：" + e.getMessage());
        }
    }

    /**
     * A deadline that fires after its command finished is ignored. Queued commands are dropped
     * without their completions running; only the timed-out command's completion receives a
     * failure.
     */
    private void timedOut(Pending waiting) {
        if (pending != waiting) return;
        pending = null;
        queue.clear();
        busy = false;
        lastResult = "应答超时：" + waiting.body + "。未自动重试。";
        if (waiting.completion != null) waiting.completion.done(ArmProtocol.failure(session, lastResult));
        // A HELLO timeout closes the connection, INIT or HOME timeouts send STOP, and a STOP
        // timeout closes the connection.
        if (waiting.body.startsWith("HELLO")) {
            fail(lastResult);
            return;
        }
        if (waiting.body.equals("INIT") || waiting.body.equals("HOME")) stop();
        else if (waiting.body.equals("STOP")) {
            fail("停止未得到确认，请使用 12V 开关停止机器");
        }
        changed();
    }

    /**
     * Skipped while busy. Runs STATE, then CFG, then TRAVEL, each queued from the previous reply;
     * a failed STATE ends the chain. STATE replaces the live state, CFG merges into it and TRAVEL
     * sets the travel flags and step strings.
     */
    public void refresh() {
        if (!connected || busy) return;
        send("STATE", 30000, state -> {
            if (!state.ok) return;
            replaceLiveState(state.fields);
            send("CFG", 30000, config -> {
                if (config.ok) this.state.putAll(config.fields);
                send("TRAVEL", 30000, travel -> {
                    travelSupported = travel.ok;
                    // initialized needs an ok TRAVEL reply with both step counts; positionReady
                    // additionally needs "ready" equal to "1".
                    initialized = travel.ok && travel.fields.containsKey("xSteps")
                            && travel.fields.containsKey("ySteps");
                    positionReady = initialized && "1".equals(travel.fields.get("ready"));
                    xSteps = initialized ? travel.fields.get("xSteps") : "";
                    ySteps = initialized ? travel.fields.get("ySteps") : "";
                    if (!travel.ok) lastResult = "当前固件未开放蓝牙初始化，请更新 ESP32 固件";
                });
            });
        });
    }

    /** Polls only current firmware state.  CFG and TRAVEL do not change here. */
    public void refreshState() {
        // Skipped while busy, with a 5 s timeout instead of 30 s.
        if (!connected || busy) return;
        send("STATE", 5000, state -> {
            if (!state.ok) return;
            replaceLiveState(state.fields);
        });
    }

    /**
     * Example: state {feed=40, zBaseHz=800, x=1} and fresh {x=2} give {x=2, feed=40, zBaseHz=800};
     * feed and zBaseHz usually come from CFG, which STATE does not repeat.
     */
    private void replaceLiveState(Map<String, String> fresh) {
        // Keep the known feed and Z base rate across live state updates.
        String knownFeed = this.state.get("feed");
        String knownZBase = this.state.get("zBaseHz");
        this.state.clear();
        this.state.putAll(fresh);
        if (knownFeed != null) this.state.put("feed", knownFeed);
        if (knownZBase != null) this.state.put("zBaseHz", knownZBase);
    }

    public void initialize() {
        // && binds tighter than ||, so this returns when disconnected, when busy with anything
        // other than background polls, or when TRAVEL was not supported. INIT gets a 600 s reply
        // timeout.
        if (!connected || busy && !isBackgroundRefreshBusy() || !travelSupported) return;
        lastResult = "正在测量 X/Y 行程";
        send("INIT", 600000, reply -> { busy = false; if (reply.ok) refresh(); });
    }

    public void home() {
        // Requires a finished INIT; returns silently otherwise, with no callback.
        if (!connected || busy && !isBackgroundRefreshBusy() || !initialized) return;
        send("HOME", 180000, reply -> { busy = false; if (reply.ok) refresh(); });
    }

    public void home(CommandListener listener) {
        if (!connected || busy && !isBackgroundRefreshBusy() || !initialized) return;
        send("HOME", 180000, reply -> {
            busy = false;
            if (reply.ok) refresh();
            if (listener != null) listener.onResult(reply);
        });
    }

    /** Homes the arm and marks it homed once the firmware confirms. */
    public void homeForControl(CommandListener listener) {
        // Does not require initialized, and reports refusals to the listener.
        if (!connected || busy && !isBackgroundRefreshBusy()) {
            if (listener != null) listener.onResult(ArmProtocol.failure(
                    session, connected ? "设备正在执行上一条命令" : "蓝牙未连接"));
            return;
        }
        send("HOME", 180000, reply -> {
            if (reply != null && reply.ok) {
                // homed and limit are set locally before the listener runs, so it sees the homed
                // state before the following refresh replaces it.
                state.put("homed", "1");
                state.put("limit", "0");
            }
            if (listener != null) listener.onResult(reply);
            if (reply != null && reply.ok) refresh();
        });
    }

    /**
     * Drops the awaited reply, all queued commands and the live state without running their
     * completions, then queues STOP. A command write still in flight keeps writing set, so STOP
     * goes out after its callback.
     */
    public void stop() {
        if (!transportReady) return;
        if (pending != null) handler.removeCallbacks(pending.deadline);
        pending = null;
        queue.clear();
        state.clear();
        send("STOP", 10000, reply -> { busy = false; if (connected && reply.ok) refresh(); });
    }

    /**
     * Leaves automatic connection enabled, so startAutoConnectIfPossible may reconnect later.
     */
    public void disconnect() { fail("已断开连接"); }

    public void disconnectByUser() {
        // commit() is synchronous, so the disabled flag is stored before the teardown.
        prefs.edit().putBoolean(AUTO_CONNECT_ENABLED_KEY, false).commit();
        handler.removeCallbacks(connectionTimeout);
        stopScan();
        fail("已断开连接，自动重连已关闭");
    }

    /**
     * Snapshots the pending command, the queue and the session first, resets every flag, closes
     * the GATT and notifies listeners, and only then completes each snapshotted command with a
     * failure carrying the old session. Completions therefore see a disconnected client, and any
     * send they try returns without queuing.
     */
    private void fail(String message) {
        final int failedSession = session;
        final Pending failedPending = pending;
        final ArrayDeque<Pending> failedQueue = new ArrayDeque<>(queue);
        stopScan();
        // Notifies the automation bridge before any state is reset.
        ArmAutomationBridge.onBleDisconnected();
        handler.removeCallbacks(connectionTimeout);
        handler.removeCallbacks(writeTimeout);
        if (pending != null) handler.removeCallbacks(pending.deadline);
        pending = null;
        queue.clear();
        busy = false;
        writing = false;
        connecting = false;
        connected = false;
        transportReady = false;
        // Gives an in-flight OTA block's listener the same failure message.
        finishOtaWrite(false, message);
        otaAckListener = null;
        session = -1;
        stationId = -1;
        sessionOrientation = -1;
        calibrated = false;
        command = null;
        otaCharacteristic = null;
        BluetoothGatt taken = gatt;
        gatt = null;
        if (taken != null) {
            try { taken.disconnect(); taken.close(); } catch (SecurityException ignored) { }
        }
        state.clear();
        status = message;
        Log.i(TAG, message);
        changed();
        ArmProtocol.Reply failure = ArmProtocol.failure(failedSession, message);
        if (failedPending != null && failedPending.completion != null) {
            failedPending.completion.done(failure);
        }
        for (Pending waiting : failedQueue) {
            if (waiting.completion != null) waiting.completion.done(failure);
        }
    }

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Every scan, GATT and timeout callback runs on this main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    /**
     * Fixed for the process lifetime; part of HELLO, the calibration key and the sequence key.
     */
    private final String clientId;
    private BluetoothLeScanner scanner;
    private BluetoothGatt gatt;
    /**
     * Command characteristic from service discovery; fail() sets it to null.
     */
    private BluetoothGattCharacteristic command;
    /**
     * Optional OTA characteristic; when null, writeOta refuses and only the response subscription
     * is made.
     */
    private BluetoothGattCharacteristic otaCharacteristic;
    private OtaAckListener otaAckListener;
    private OtaWriteListener otaWriteListener;
    /**
     * True from an accepted OTA write until its callback or timeout; pump and retryQueueFull wait
     * on it.
     */
    private boolean otaWriting;
    /**
     * Set once the last notification subscription succeeds; send() drops commands while it is
     * false.
     */
    private boolean transportReady;
    private final Runnable otaWriteTimeout = () -> finishOtaWrite(false, "OTA 蓝牙写入超时");
    private final Runnable scanTimeout = this::stopScan;
    /**
     * Closes an attempt that has not reached transportReady within 25 s.
     */
    private final Runnable connectionTimeout = () -> fail("连接超时，请重新扫描连接");
    /**
     * A command write with no callback within 8 s closes the connection.
     */
    private final Runnable writeTimeout = () -> fail("蓝牙写入超时，连接已关闭；运动状态未知");
    private final Set<Listener> listeners =
            Collections.newSetFromMap(new WeakHashMap<>());
    private final Set<Object> commissioningPages =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * FIFO of commands waiting to be written; pump writes the head only after the previous reply.
     */
    private final ArrayDeque<Pending> queue = new ArrayDeque<>();
    /**
     * The command written and awaiting its reply, or null; receive matches replies against its
     * sequence.
     */
    private Pending pending;
    /**
     * True from a command write until its GATT callback; blocks pump and writeOta.
     */
    private boolean writing;
    /**
     * -1 when unknown; set to 0 after HELLO, whose geometry is reported in portrait.
     */
    private int sessionOrientation = -1;

    /**
     * Set for reconnect-only scans; autoConnectAttempted limits them to a single connect per scan.
     */
    private boolean autoConnectScan;
    private boolean autoConnectAttempted;

    /**
     * True while a command is pending or queued; some completions also clear it.
     */
    public boolean busy;
    public boolean calibrated;
    public boolean connected;
    public boolean connecting;
    public boolean initialized;
    public boolean positionReady;
    public boolean scanning;
    public boolean travelSupported;
    /**
     * Devices kept by address in discovery order; cleared at the start of every scan.
     */
    public final Map<String, BluetoothDevice> devices = new LinkedHashMap<>();
    public final Map<String, String> deviceNames = new LinkedHashMap<>();
    /**
     * Key/value fields from STATE replies, with CFG fields merged in; cleared by connect, stop and
     * fail.
     */
    public final Map<String, String> state = new LinkedHashMap<>();
    public String address = "";
    public String name = "";
    public String status = "未连接";
    public String lastResult = "";
    public String xSteps = "";
    public String ySteps = "";
    /**
     * -1 until a HELLO reply sets it; pump refuses non-HELLO commands while negative.
     */
    public int session = -1;
    /**
     * -1 when unknown or unparsable.
     */
    public int stationId = -1;

    private final ScanCallback scanCallback = new ScanCallback() {
        // A result is kept when it advertises the service UUID, has a name with a known prefix or
        // has the remembered address; other devices are ignored.
        @Override public void onScanResult(int type, ScanResult result) {
            handler.post(() -> {
                // Results that arrive after stopScan are dropped.
                if (!scanning) return;
                BluetoothDevice device = result.getDevice();
                ScanRecord record = result.getScanRecord();
                String scanRecordName = record == null ? null : record.getDeviceName();
                String cachedName = null;
                try { cachedName = device.getName(); } catch (SecurityException ignored) { }
                boolean serviceMatch = record != null && record.getServiceUuids() != null
                        && record.getServiceUuids().contains(new ParcelUuid(ArmProtocol.SERVICE));
                boolean nameMatch = isNexTapName(scanRecordName) || isNexTapName(cachedName);
                String discoveredAddress = device.getAddress();
                boolean rememberedAddress =
                        lastAddress().equalsIgnoreCase(discoveredAddress);
                if (serviceMatch || nameMatch || rememberedAddress) {
                    devices.put(discoveredAddress, device);
                    // Prefers the advertised name and falls back to the name the system already
                    // knows for the device.
                    String displayName = scanRecordName != null && scanRecordName.length() > 0
                            ? scanRecordName : cachedName;
                    if (displayName != null && displayName.length() > 0) {
                        deviceNames.put(discoveredAddress, displayName);
                    }
                    changed();
                    // Connects at most once per reconnect-only scan, and only to the remembered
                    // address; connect() stops the scan first.
                    if (autoConnectScan && automaticConnectionEnabled()
                            && !autoConnectAttempted
                            && lastAddress().equalsIgnoreCase(discoveredAddress)) {
                        autoConnectAttempted = true;
                        connect(device);
                    }
                }
            });
        }
        @Override public void onScanFailed(int error) {
            // status is set after stopScan, so the error code replaces the summary written by
            // stopScan.
            handler.post(() -> { stopScan(); status = "扫描失败（" + error + "）"; changed(); });
        }
    };

    /**
     * Each handler first drops events from a GATT object other than the current one, which keeps
     * late callbacks from an earlier connection out of the new one.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt source, int gattStatus, int newState) {
            handler.post(() -> {
                if (source != gatt) return;
                // A successful connect requests a 247-byte MTU; other successful states do
                // nothing, and any error status or disconnect closes the connection.
                if (gattStatus == BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_DISCONNECTED) {
                    if (newState == BluetoothProfile.STATE_CONNECTED && !source.requestMtu(247)) {
                        fail("无法协商蓝牙数据长度");
                    }
                } else fail("连接已断开（" + gattStatus + "）");
            });
        }
        @Override public void onMtuChanged(BluetoothGatt source, int mtu, int gattStatus) {
            handler.post(() -> {
                // Changes after the transport is ready are ignored; an MTU below 185 closes the
                // connection, otherwise services are discovered.
                if (source != gatt || transportReady) return;
                if (gattStatus != BluetoothGatt.GATT_SUCCESS || mtu < 185) fail("蓝牙 MTU 不足，无法完整读取状态");
                else if (!source.discoverServices()) fail("无法发现 AStouch 服务");
            });
        }
        @Override public void onServicesDiscovered(BluetoothGatt source, int gattStatus) {
            handler.post(() -> {
                if (source != gatt) return;
                // Needs the service with both the command and response characteristics and the
                // response's notification descriptor; OTA may be absent.
                BluetoothGattService service = source.getService(ArmProtocol.SERVICE);
                BluetoothGattCharacteristic response = service == null ? null
                        : service.getCharacteristic(ArmProtocol.RESPONSE);
                command = service == null ? null : service.getCharacteristic(ArmProtocol.COMMAND);
                otaCharacteristic = service == null ? null : service.getCharacteristic(ArmProtocol.OTA);
                BluetoothGattDescriptor cccd = response == null ? null : response.getDescriptor(ArmProtocol.CCCD);
                if (gattStatus != BluetoothGatt.GATT_SUCCESS || command == null || cccd == null
                        || !source.setCharacteristicNotification(response, true)) {
                    fail("设备缺少 AStouch 通信服务");
                } else {
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!source.writeDescriptor(cccd)) fail("无法订阅设备状态");
                }
            });
        }
        @Override public void onDescriptorWrite(BluetoothGatt source, BluetoothGattDescriptor descriptor, int gattStatus) {
            handler.post(() -> {
                // Subscriptions are written one after another: first the response descriptor, then
                // the OTA descriptor when OTA exists. The transport becomes ready only after the
                // last one succeeds.
                if (source != gatt || !descriptor.getUuid().equals(ArmProtocol.CCCD)) return;
                if (gattStatus != BluetoothGatt.GATT_SUCCESS) {
                    fail("状态订阅失败（" + gattStatus + "）"); return;
                }
                if (descriptor.getCharacteristic().getUuid().equals(ArmProtocol.RESPONSE)
                        && otaCharacteristic != null) {
                    BluetoothGattDescriptor otaCccd =
                            otaCharacteristic.getDescriptor(ArmProtocol.CCCD);
                    if (otaCccd == null || !source.setCharacteristicNotification(
                            otaCharacteristic, true)) {
                        fail("设备 OTA 通知不可用"); return;
                    }
                    otaCccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!source.writeDescriptor(otaCccd)) fail("无法订阅 OTA 进度");
                    return;
                }
                handler.removeCallbacks(connectionTimeout);
                transportReady = true;
                // Report the screen geometry in portrait orientation.
                int portraitWidth = Math.min(screenWidth(), screenHeight());
                int portraitHeight = Math.max(screenWidth(), screenHeight());
                // Example: a 2400x1080 landscape screen sends "HELLO 1080 2400 <client id>". A
                // reply with cal=1 finishes calibrated; zcal=1 finishes uncalibrated; otherwise
                // stored app calibration is loaded, or legacy firmware data is migrated.
                send("HELLO " + portraitWidth + " " + portraitHeight + " " + clientId, 30000, hello -> {
                    if (!hello.ok) {
                        fail("NexTap 连接失败：" + hello.body);
                        return;
                    }
                    sessionOrientation = 0;
                    stationId = parseInt(hello.fields.get("station"));
                    if ("1".equals(hello.fields.get("cal"))) finishConnection(true);
                    else if ("1".equals(hello.fields.get("zcal"))) finishConnection(false);
                    else {
                        migrateLegacySlotCalibration();
                        String restored = storedCalibrationCommand();
                        // calibrated follows the load reply's "valid" field, so a stored entry
                        // with valid 0 loads but leaves the arm uncalibrated.
                        if (restored != null) send(restored, 30000, load ->
                                completeConnectionAfterCalibrationLoad(
                                        load, "1".equals(load == null ? null : load.fields.get("valid"))));
                        else migrateLegacyCalibrationOrStartEmpty();
                    }
                });
            });
        }
        @Override public void onCharacteristicWrite(BluetoothGatt source,
                BluetoothGattCharacteristic characteristic, int gattStatus) {
            handler.post(() -> {
                if (source != gatt) return;
                // OTA writes complete the block; command writes clear the write gate and pump,
                // which still waits for the pending reply before writing again.
                if (characteristic.getUuid().equals(ArmProtocol.OTA)) {
                    finishOtaWrite(gattStatus == BluetoothGatt.GATT_SUCCESS,
                            gattStatus == BluetoothGatt.GATT_SUCCESS ? "" : "OTA 蓝牙写入失败（" + gattStatus + "）");
                    return;
                }
                handler.removeCallbacks(writeTimeout);
                writing = false;
                if (gattStatus != BluetoothGatt.GATT_SUCCESS) {
                    fail("发送失败（" + gattStatus + "）");
                    return;
                }
                pump();
            });
        }
        @Override public void onCharacteristicChanged(BluetoothGatt source,
                BluetoothGattCharacteristic characteristic) {
            // Runs on the Bluetooth callback thread; the value is read and decoded here, and only
            // the decoded result is posted.
            if (characteristic.getUuid().equals(ArmProtocol.OTA)) {
                byte[] value = characteristic.getValue();
                // Notifications shorter than 5 bytes are ignored.
                if (value == null || value.length < 5) return;
                int acknowledgement = value[0] & 0xFF;
                // Bytes 1..4 hold a little-endian 32-bit value.
                long offset =
                        (value[1] & 0xFFL) | ((value[2] & 0xFFL) << 8)
                                | ((value[3] & 0xFFL) << 16)
                                | ((value[4] & 0xFFL) << 24);
                handler.post(() -> {
                    if (source == gatt && otaAckListener != null) {
                        otaAckListener.onAck(acknowledgement, offset);
                    }
                });
                return;
            }
            // Notifications from any other characteristic are ignored; response bytes are decoded
            // as UTF-8 and handed to receive on the main looper.
            if (!characteristic.getUuid().equals(ArmProtocol.RESPONSE)) return;
            String raw = new String(characteristic.getValue(), StandardCharsets.UTF_8);
            handler.post(() -> { if (source == gatt) receive(raw); });
        }
    };

    /**
     * Set once by get() and kept for the process lifetime.
     */
    private static ArmBleClient instance;

    /**
     * Preference keys; the constructor and the automatic-connection methods read and write them.
     */
    private static final String CLIENT_ID_KEY = "client_id_v1";
    private static final String AUTO_CONNECT_ENABLED_KEY =
            "auto_connect_enabled_v1";
    private static final String TAG = "AStouch";
}
