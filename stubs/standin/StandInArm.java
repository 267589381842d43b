/*
 * Stand-in, not product code: a plain stand-in for the NexTap arm (the i8 firmware on its ESP32),
 * the device at the other end of the BLE link. It advertises while free, offers the arm's GATT
 * service, answers the text protocol from the small state it keeps (session, locks, position, Z,
 * calibration, name, settings), acks OTA packets, and touches the phone's screen with its head:
 * MotionEvents at the head's screen point go to the foreground activity's window. The head sits
 * over the screen by a fixed mapping, PX_PER_MM pixels per millimetre from SCREEN_X_MM, SCREEN_Y_MM.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.melnovo.nextap.arm.ArmProtocol;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleFunction;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

public final class StandInArm {
    public static final String ADDRESS = "A5:70:0B:1E:1A:2B";
    static final double PX_PER_MM = 5, SCREEN_X_MM = 40, SCREEN_Y_MM = 50;
    static final double X_MAX = 200, Y_MAX = 250, STEPS_PER_MM = 80;
    /** Z in steps from the top; the phone's glass is at Z_SURFACE. */
    static final int Z_SURFACE = 1500, Z_MAX = 4000, PRESS = 80;
    static final String VERSION = "1.2.0";
    static final int VERSION_CODE = 120;

    private static StandInArm current;
    /** Every command body the arm received, in order, for tests to read. */
    public final List<String> received = new ArrayList<>();
    private final Application app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private Activity foreground;
    private BluetoothGatt gatt;
    private BluetoothGattService service;
    private int session, lastSession, station = 1, feed = 40, zBaseHz = 1600;
    private long autoHomeMin = 10;
    private String name, client = "";
    private int lockHolder = -1;
    private long lockUntil, lockLease;
    private String xToken = "";
    private long xUntil;
    private double x = 60, y = 80, vx, vy;
    private long jogUntil, lastTick;
    private boolean homed, ticking, touching, zcalActive;
    private int z, zTarget, zRate, orientation, motion;
    private long downTime;
    /** Calibration: valid, w, h, O, U, V (mm per pixel), Z contact, and the three recorded pairs. */
    private boolean valid;
    private int width, height, zContact;
    private double ox, oy, ux, uy, vxc, vyc;
    private final double[][] pairs = new double[3][];
    private final boolean[] landscapeSize = new boolean[3];
    private ByteArrayOutputStream ota;
    private int otaLength;
    private byte[] otaDigest;

    private StandInArm(Application app) {
        this.app = app;
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(ADDRESS);
        name = defaultName();
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::attach);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { foreground = activity; }
            @Override public void onActivityPaused(Activity activity) { if (foreground == activity) foreground = null; }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** Powers a fresh arm on beside the phone. */
    public static StandInArm install(Application app) {
        current = new StandInArm(app);
        return current;
    }

    static StandInArm current() { return current; }

    private String defaultName() { return "NexTap-" + ADDRESS.substring(12).replace(":", ""); }

    /** An arm without a link advertises its name and the service. */
    void advertiseTo(ScanCallback callback) {
        if (gatt != null) return;
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 1, 6, 17, 7});
        record.putLong(ArmProtocol.SERVICE.getLeastSignificantBits()).putLong(ArmProtocol.SERVICE.getMostSignificantBits());
        record.put((byte) (nameBytes.length + 1)).put((byte) 9).put(nameBytes);
        // Each scan result carries a fixed signal strength of -50 dBm and the current time, while
        // a real advertiser's RSSI changes with distance and surroundings from one advertisement
        // to the next.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, ScanRecord.parseFromBytes(record.array()),
                -50, SystemClock.elapsedRealtimeNanos()));
    }

    private void attach(BluetoothGatt next) {
        gatt = next;
        service = new BluetoothGattService(ArmProtocol.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(ArmProtocol.COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        for (java.util.UUID uuid : new java.util.UUID[]{ArmProtocol.RESPONSE, ArmProtocol.OTA}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(ArmProtocol.CCCD,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        ArmGattShadow shadow = Shadow.extract(next);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(service.getCharacteristic(ArmProtocol.RESPONSE));
        shadow.allowCharacteristicNotification(service.getCharacteristic(ArmProtocol.OTA));
        // The link comes up a moment later, as the phone's stack reports it.
        handler.postDelayed(() -> { if (gatt == next) next.connect(); }, 30);
    }

    /** The phone closed the link: the session's locks end and the head stops and lifts. */
    void detach(BluetoothGatt old) {
        if (old != gatt) return;
        gatt = null;
        session = 0;
        lockHolder = -1;
        xToken = "";
        halt();
    }

    /** Drops the link from the arm's side, as when it goes out of range. */
    public void dropLink() {
        BluetoothGatt old = gatt;
        if (old == null) return;
        BluetoothGattCallback callback = ((ArmGattShadow) Shadow.extract(old)).getGattCallback();
        detach(old);
        callback.onConnectionStateChange(old, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Where the head is, in motor millimetres. */
    public double[] head() { return new double[]{x, y}; }

    /** A silent arm takes commands and never answers, as when its firmware hangs. */
    public boolean silent;

    /** Notifies a raw frame on RESPONSE, as a confused firmware might. */
    public void notifyFrame(String frame) { notify(ArmProtocol.RESPONSE, frame.getBytes(StandardCharsets.UTF_8)); }

    void received(BluetoothGatt from, java.util.UUID uuid, byte[] value) {
        if (from != gatt) return;
        if (uuid.equals(ArmProtocol.OTA)) { ota(value); return; }
        if (!uuid.equals(ArmProtocol.COMMAND)) return;
        String[] frame = new String(value, StandardCharsets.UTF_8).trim().split("\\s+", 3);
        if (frame.length < 3) return;
        String sequence = frame[1], body = frame[2];
        received.add(body);
        if (silent) return;
        handler.postDelayed(() -> {
            if (from != gatt) return;
            if (body.startsWith("HELLO ")) { hello(sequence, body); return; }
            if (!frame[0].equals(String.valueOf(session))) { reply(frame[0], sequence, false, "SESSION"); return; }
            execute(body, false, answer -> reply(frame[0], sequence, answer.startsWith("OK"), answer.substring(answer.indexOf(' ') + 1)));
        }, 5);
    }

    private void hello(String sequence, String body) {
        String[] parts = body.split("\\s+");
        width = Integer.parseInt(parts[1]);
        height = Integer.parseInt(parts[2]);
        client = parts[3];
        session = lastSession % 8 + 1;
        lastSession = session;
        orientation = 0;
        reply(String.valueOf(session), sequence, true, "HELLO session=" + session + " client=" + client
                + " station=" + station + " cal=" + (valid ? 1 : 0) + " zcal=" + (zContact > 0 ? 1 : 0));
    }

    private void reply(String replySession, String sequence, boolean ok, String body) {
        if (gatt == null) return;
        notify(ArmProtocol.RESPONSE, (replySession + " " + sequence + " " + (ok ? "OK " : "ERR ") + body)
                .getBytes(StandardCharsets.UTF_8));
    }

    private void notify(java.util.UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        characteristic.setValue(value);
        ((ArmGattShadow) Shadow.extract(gatt)).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    private interface Answer { void send(String answer); }

    /** Runs one command; the answer is "OK body" or "ERR body". */
    private void execute(String body, boolean tokenHeld, Answer done) {
        long now = SystemClock.uptimeMillis();
        if (lockHolder >= 0 && now > lockUntil) lockHolder = -1;
        if (!xToken.isEmpty() && now > xUntil) xToken = "";
        String[] a = body.split("\\s+");
        String command = a[0];
        // A motion or setting may run with the right token, or with no other holder.
        boolean free = tokenHeld || xToken.isEmpty() && (lockHolder < 0 || lockHolder == session);
        boolean locked = tokenHeld || lockHolder == session;
        try {
            switch (command) {
                case "XDO": {
                    if (xToken.isEmpty()) { done.send("ERR NOLOCK"); return; }
                    if (!xToken.equals(a[1])) { done.send("ERR BUSY"); return; }
                    execute(body.split("\\s+", 3)[2], true, done);
                    return;
                }
                case "STATE": done.send("OK STATE " + state()); return;
                case "CFG": done.send("OK CFG feed=" + feed + " zBaseHz=" + zBaseHz); return;
                case "TRAVEL": done.send(String.format(Locale.US, "OK TRAVEL xSteps=%d ySteps=%d ready=%d",
                        Math.round(X_MAX * STEPS_PER_MM), Math.round(Y_MAX * STEPS_PER_MM), homed ? 1 : 0)); return;
                case "FW": done.send("OK FW version=" + VERSION + " version_code=" + VERSION_CODE + " model=i8"); return;
                case "HWSTATUS": done.send("OK HWSTATUS ymin=" + bit(y <= 0) + " ymax=" + bit(y >= Y_MAX)
                        + " xmin=" + bit(x <= 0) + " xmax=" + bit(x >= X_MAX)
                        + " xStep=17 xDir=18 y1Step=15 y1Dir=16 y2Step=6 y2Dir=7 zStep=4 zDir=5"); return;
                case "NAME": {
                    if (a[1].equals("SET")) name = a[2];
                    else if (a[1].equals("RESET")) name = defaultName();
                    ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
                    done.send("OK NAME name=" + name);
                    return;
                }
                case "STATION": {
                    int value = Integer.parseInt(a[2]);
                    if (value < 0 || value > 20) { done.send("ERR RANGE station 0..20"); return; }
                    station = value;
                    done.send("OK STATION station=" + station);
                    return;
                }
                case "SET": {
                    if (!locked) { done.send("ERR NOLOCK"); return; }
                    long value = Long.parseLong(a[2]);
                    if (a[1].equals("feed") && value >= 40 && value <= 300) feed = (int) value;
                    else if (a[1].equals("zbasehz") && value >= 100 && value <= 4000) zBaseHz = (int) value;
                    else if (a[1].equals("autohomemin") && value >= 0) autoHomeMin = value;
                    else { done.send("ERR RANGE " + a[1]); return; }
                    done.send("OK SET " + a[1] + "=" + value);
                    return;
                }
                case "LOCK": {
                    if (a[1].equals("KEEP")) {
                        if (lockHolder != session) { done.send("ERR NOLOCK"); return; }
                        lockUntil = now + lockLease;
                    } else {
                        if (!free) { done.send("ERR BUSY"); return; }
                        lockHolder = session;
                        lockLease = Long.parseLong(a[1]);
                        lockUntil = now + lockLease;
                    }
                    done.send("OK LOCK lock=" + lockHolder);
                    return;
                }
                case "UNLOCK": if (lockHolder == session) lockHolder = -1; done.send("OK UNLOCK lock=" + lockHolder); return;
                case "XLOCK": {
                    String token = a[a.length - 1];
                    if (a[1].equals("ACQUIRE")) {
                        if (!xToken.isEmpty() && !xToken.equals(token) || lockHolder >= 0 && lockHolder != session) {
                            done.send("ERR BUSY"); return;
                        }
                        xToken = token;
                        xUntil = now + Long.parseLong(a[2]);
                    } else if (xToken.isEmpty()) { done.send("ERR NOLOCK"); return; }
                    else if (!xToken.equals(token)) { done.send("ERR BUSY"); return; }
                    else if (a[1].equals("RELEASE")) xToken = "";
                    done.send("OK XLOCK token=" + token);
                    return;
                }
                case "STOP": halt(); done.send("OK STOP"); return;
                case "JOGHOLD": {
                    if (a[1].equals("STOP")) { vx = vy = 0; zTarget = z; zcalActive = false; done.send("OK JOGHOLD STOP"); return; }
                    if (!free) { done.send("ERR BUSY"); return; }
                    double speed = Integer.parseInt(a[2]) * Double.parseDouble(a[3]);
                    if (a[1].equalsIgnoreCase("X")) vx = speed; else vy = speed;
                    jogUntil = now + 400;
                    startTicking();
                    done.send("OK JOGHOLD");
                    return;
                }
                case "CAL": calibration(a, free, done); return;
                case "ZCAL": zCalibration(a[1], free, done); return;
                case "ORIENT": {
                    int next = Integer.parseInt(a[1]);
                    if (next < 0 || next > 2 || next > 0 && !landscapeSize[next]) { done.send("ERR NORES"); return; }
                    orientation = next;
                    done.send("OK ORIENT o=" + orientation);
                    return;
                }
                default: break;
            }
            if (!free) { done.send("ERR BUSY"); return; }
            motion(command, a, done);
        } catch (RuntimeException e) {
            done.send("ERR BADARG " + body);
        }
    }

    private void motion(String command, String[] a, Answer done) {
        int current = ++motion;
        Runnable ok = () -> { if (current == motion) done.send("OK " + command + " " + state()); };
        switch (command) {
            case "HOME": case "INIT":
                setZ(0);
                glide(x, y, 0, 0, 300, () -> { homed = true; ok.run(); });
                return;
            case "JOGV":
                vx = Double.parseDouble(a[1]);
                vy = Double.parseDouble(a[2]);
                // A velocity not renewed within half a second runs out, as the firmware's watchdog.
                jogUntil = SystemClock.uptimeMillis() + 500;
                startTicking();
                done.send("OK JOGV");
                return;
            case "JOG": glide(x, y, Double.parseDouble(a[1]), Double.parseDouble(a[2]), 200, ok); return;
            case "ZJOG": {
                int steps = Integer.parseInt(a[1]), hz = Integer.parseInt(a[2]);
                zTarget = Math.max(0, Math.min(Z_MAX, z + steps));
                zRate = hz;
                startTicking();
                done.send("OK ZJOG z=" + zTarget);
                return;
            }
            default: break;
        }
        if (command.equals("UP")) { setZ(0); ok.run(); return; }
        // Everything below presses the screen, and needs Z contact; pixel commands need XY too.
        if (zContact <= 0) { done.send("ERR NOZCAL"); return; }
        boolean pixels = !command.startsWith("Z") && !command.equals("DOWN");
        if (pixels && !valid) { done.send("ERR NOCAL"); return; }
        switch (command) {
            case "ZTAP": case "ZLONG": press(Integer.parseInt(a[1]), 1, 0, ok); return;
            case "DOWN": setZ(zContact + PRESS); ok.run(); return;
            case "MOVE": case "AMOVE": {
                double[] target = motor(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                int ms = Integer.parseInt(a[3]);
                glide(x, y, target[0], target[1], Math.max(ms, 30), ok);
                return;
            }
            case "TAP": case "MULTITAP": {
                double[] target = motor(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                setZ(0);
                int count = command.equals("TAP") ? 1 : Integer.parseInt(a[4]);
                int interval = command.equals("TAP") ? 0 : Integer.parseInt(a[5]);
                glide(x, y, target[0], target[1], 60, () -> press(Integer.parseInt(a[3]), count, interval, ok));
                return;
            }
            case "SLIDE": case "SLIDE2": {
                boolean eased = command.equals("SLIDE2");
                int n = Integer.parseInt(a[eased ? 8 : 6]), first = eased ? 9 : 7;
                double[][] points = new double[n + 2][];
                points[0] = motor(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
                for (int i = 0; i < n; i++) {
                    points[i + 1] = motor(Double.parseDouble(a[first + 2 * i]), Double.parseDouble(a[first + 2 * i + 1]));
                }
                points[n + 1] = motor(Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                int easing = eased ? Integer.parseInt(a[6]) : 0;
                double factor = eased ? Double.parseDouble(a[7]) : 1;
                setZ(0);
                glide(x, y, points[0][0], points[0][1], 60, () -> {
                    setZ(zContact + PRESS);
                    follow(t -> bezier(points, ease(easing, factor, t)), Integer.parseInt(a[5]), () -> { setZ(0); ok.run(); });
                });
                return;
            }
            default: done.send("ERR UNKNOWN " + command);
        }
    }

    /** Presses count times for ms each, interval apart. */
    private void press(int ms, int count, int interval, Runnable then) {
        int current = motion;
        setZ(zContact + PRESS);
        handler.postDelayed(() -> {
            if (current != motion) return;
            setZ(0);
            if (count <= 1) then.run();
            else handler.postDelayed(() -> { if (current == motion) press(ms, count - 1, interval, then); }, interval);
        }, ms);
    }

    private static double ease(int easing, double factor, double t) {
        if (easing == 1) return Math.pow(t, 2 * factor);
        if (easing == 2) return 1 - Math.pow(1 - t, 2 * factor);
        if (easing == 3) return (Math.cos((t + 1) * Math.PI) / 2) + 0.5;
        return t;
    }

    private static double[] bezier(double[][] points, double t) {
        double[][] work = new double[points.length][];
        for (int i = 0; i < points.length; i++) work[i] = points[i].clone();
        for (int level = points.length - 1; level > 0; level--) {
            for (int i = 0; i < level; i++) {
                work[i][0] += (work[i + 1][0] - work[i][0]) * t;
                work[i][1] += (work[i + 1][1] - work[i][1]) * t;
            }
        }
        return work[0];
    }

    private void glide(double fromX, double fromY, double toX, double toY, int ms, Runnable then) {
        follow(t -> new double[]{fromX + (toX - fromX) * t, fromY + (toY - fromY) * t}, ms, then);
    }

    /** Moves the head along path(t), t from 0 to 1, over ms; a pressed head drags on the screen. */
    private void follow(DoubleFunction<double[]> path, int ms, Runnable then) {
        int current = motion;
        long start = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override public void run() {
                if (current != motion) return;
                double t = Math.min(1, (SystemClock.uptimeMillis() - start) / (double) Math.max(1, ms));
                double[] p = path.apply(t);
                x = Math.max(0, Math.min(X_MAX, p[0]));
                y = Math.max(0, Math.min(Y_MAX, p[1]));
                contact(MotionEvent.ACTION_MOVE);
                if (t >= 1) then.run(); else handler.postDelayed(this, 10);
            }
        });
    }

    private void startTicking() {
        if (ticking) return;
        ticking = true;
        lastTick = SystemClock.uptimeMillis();
        handler.postDelayed(this::tick, 20);
    }

    /** Runs velocity jogs, Z jogs and the Z probe over time. */
    private void tick() {
        long now = SystemClock.uptimeMillis();
        double dt = (now - lastTick) / 1000.0;
        lastTick = now;
        if (now > jogUntil) vx = vy = 0;
        if (vx != 0 || vy != 0) {
            x = Math.max(0, Math.min(X_MAX, x + vx * dt));
            y = Math.max(0, Math.min(Y_MAX, y + vy * dt));
            contact(MotionEvent.ACTION_MOVE);
        }
        if (z != zTarget) {
            int step = (int) Math.max(1, zRate * dt);
            placeZ(z < zTarget ? Math.min(zTarget, z + step) : Math.max(zTarget, z - step));
            // A probe that reaches the bottom without a touch gives up and lifts.
            if (zcalActive && z >= Z_MAX) { zcalActive = false; zTarget = 0; }
        }
        ticking = vx != 0 || vy != 0 || z != zTarget;
        if (ticking) handler.postDelayed(this::tick, 20);
    }

    private void halt() {
        motion++;
        vx = vy = 0;
        zcalActive = false;
        zTarget = 0;
        setZ(0);
    }

    private void zCalibration(String mode, boolean free, Answer done) {
        switch (mode) {
            case "START":
                if (!free) { done.send("ERR BUSY"); return; }
                zcalActive = true;
                zTarget = Z_MAX;
                zRate = 2500;
                startTicking();
                done.send("OK ZCAL active=1");
                return;
            case "STATUS": done.send("OK ZCAL active=" + bit(zcalActive) + " z=" + z); return;
            case "TOUCH":
                if (!zcalActive) { done.send("ERR NOTACTIVE"); return; }
                zContact = z;
                halt();
                done.send("OK ZCAL zContact=" + zContact);
                return;
            default:
                halt();
                done.send("OK ZCAL active=0");
        }
    }

    private void calibration(String[] a, boolean free, Answer done) {
        switch (a[1]) {
            case "GET":
                done.send(String.format(Locale.US, "OK CAL valid=%d res=%dx%d O=%.3f,%.3f U=%.7f,%.7f V=%.7f,%.7f zContact=%d",
                        bit(valid), width, height, ox, oy, ux, uy, vxc, vyc, zContact));
                return;
            case "DUMP": done.send("OK CAL C=" + dump()); return;
            case "CLEAR": valid = false; zContact = 0; Arrays.fill(pairs, null); done.send("OK CAL valid=0"); return;
            case "RES":
                width = Integer.parseInt(a[2]);
                height = Integer.parseInt(a[3]);
                valid = false;
                done.send("OK CAL res=" + width + "x" + height);
                return;
            case "ORES": {
                int o = Integer.parseInt(a[2]);
                if (o < 1 || o > 2) { done.send("ERR RANGE orientation 1..2"); return; }
                landscapeSize[o] = Integer.parseInt(a[3]) == height && Integer.parseInt(a[4]) == width;
                done.send(landscapeSize[o] ? "OK CAL ORES o=" + o : "ERR RANGE landscape size");
                return;
            }
            case "LOAD":
                valid = Integer.parseInt(a[2]) == 1;
                width = Integer.parseInt(a[3]);
                height = Integer.parseInt(a[4]);
                ox = Double.parseDouble(a[5]); oy = Double.parseDouble(a[6]);
                ux = Double.parseDouble(a[7]); uy = Double.parseDouble(a[8]);
                vxc = Double.parseDouble(a[9]); vyc = Double.parseDouble(a[10]);
                zContact = Integer.parseInt(a[11]);
                done.send("OK CAL valid=" + bit(valid));
                return;
            case "PM": {
                if (!free) { done.send("ERR BUSY"); return; }
                int i = Integer.parseInt(a[2]);
                if (i == 0) Arrays.fill(pairs, null);
                pairs[i] = new double[]{Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                        Double.parseDouble(a[5]), Double.parseDouble(a[6])};
                if (i == 2 && pairs[0] != null && pairs[1] != null && !solve()) {
                    done.send("ERR DEGENERATE");
                    return;
                }
                done.send("OK CAL point=" + i + " valid=" + bit(valid));
                return;
            }
            default: done.send("ERR UNKNOWN CAL " + a[1]);
        }
    }

    /** The affine from screen pixels to motor millimetres through the three recorded pairs. */
    private boolean solve() {
        double[] p0 = pairs[0], p1 = pairs[1], p2 = pairs[2];
        double s1x = p1[2] - p0[2], s1y = p1[3] - p0[3], s2x = p2[2] - p0[2], s2y = p2[3] - p0[3];
        double det = s1x * s2y - s2x * s1y;
        // Points nearly in a line (under about 6 degrees apart) give no usable mapping.
        if (Math.abs(det) < 0.1 * Math.hypot(s1x, s1y) * Math.hypot(s2x, s2y)) return false;
        double m1x = p1[0] - p0[0], m1y = p1[1] - p0[1], m2x = p2[0] - p0[0], m2y = p2[1] - p0[1];
        ux = (m1x * s2y - m2x * s1y) / det;
        uy = (m1y * s2y - m2y * s1y) / det;
        vxc = (m2x * s1x - m1x * s2x) / det;
        vyc = (m2y * s1x - m1y * s2x) / det;
        ox = p0[0] - ux * p0[2] - vxc * p0[3];
        oy = p0[1] - uy * p0[2] - vyc * p0[3];
        valid = true;
        return true;
    }

    private String dump() {
        double[] start = toMotor(0, 0), end = toMotor(width, height);
        return String.format(Locale.US, "%d,%d,%d,%.3f,%.3f,%.7f,%.7f,%.7f,%.7f,%d,%.2f,%.2f,%.2f,%.2f",
                bit(valid), width, height, ox, oy, ux, uy, vxc, vyc, zContact, start[0], start[1], end[0], end[1]);
    }

    /** A point in the current orientation's pixels, through the calibration, to motor mm. */
    private double[] motor(double sx, double sy) {
        if (orientation == 2) return toMotor(width - sy, sx);
        if (orientation == 1) return toMotor(sy, height - sx);
        return toMotor(sx, sy);
    }

    private double[] toMotor(double sx, double sy) {
        return new double[]{ox + ux * sx + vxc * sy, oy + uy * sx + vyc * sy};
    }

    private String state() {
        return String.format(Locale.US, "x=%.3f y=%.3f px=%d py=%d homed=%d limit=%d down=%d runxy=%d lock=%d autohomemin=%d z=%d",
                x, y, Math.round(x * STEPS_PER_MM), Math.round(y * STEPS_PER_MM), bit(homed),
                (x <= 0 ? 2 : 0) | (y <= 0 ? 8 : 0), bit(z > 0), bit(vx != 0 || vy != 0), lockHolder, autoHomeMin, z);
    }

    private static int bit(boolean value) { return value ? 1 : 0; }

    private void setZ(int next) {
        zTarget = next;
        placeZ(next);
    }

    private void placeZ(int next) {
        z = next;
        contact(MotionEvent.ACTION_MOVE);
    }

    /** Starts, moves or ends the head's touch, from its height and place over the screen. */
    private void contact(int moveAction) {
        double[] point = screenPoint();
        boolean over = point != null;
        if (z >= Z_SURFACE && over && !touching) { touching = true; touch(MotionEvent.ACTION_DOWN, point); }
        else if (touching && (z < Z_SURFACE || !over)) { touching = false; touch(MotionEvent.ACTION_UP, point); }
        else if (touching) touch(moveAction, point);
    }

    /** The head's place in the display's current pixels, or null when it is off the screen. */
    private double[] screenPoint() {
        DisplayMetrics metrics = new DisplayMetrics();
        android.view.Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getRealMetrics(metrics);
        int w0 = Math.min(metrics.widthPixels, metrics.heightPixels), h0 = Math.max(metrics.widthPixels, metrics.heightPixels);
        double px = (x - SCREEN_X_MM) * PX_PER_MM, py = (y - SCREEN_Y_MM) * PX_PER_MM;
        if (px < 0 || py < 0 || px >= w0 || py >= h0) return null;
        int rotation = display.getRotation();
        if (rotation == Surface.ROTATION_90) return new double[]{py, w0 - px};
        if (rotation == Surface.ROTATION_270) return new double[]{h0 - py, px};
        return new double[]{px, py};
    }

    private void touch(int action, double[] point) {
        Activity activity = foreground;
        if (activity == null) return;
        View decor = activity.getWindow().getDecorView();
        int[] origin = new int[2];
        decor.getLocationOnScreen(origin);
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        double[] at = point != null ? point : new double[]{-1, -1};
        MotionEvent event = MotionEvent.obtain(downTime, now, action, (float) at[0] - origin[0], (float) at[1] - origin[1], 0);
        // The event goes straight to this activity's window, so a dialog, popup or other window on
        // top never receives it. A real fingertip or stylus touch goes through Android's input
        // system to whichever window is topmost at that point.
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private void ota(byte[] packet) {
        ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        int type = in.get() & 0xFF;
        int status, value;
        if (type == 1) {
            otaLength = in.getInt();
            otaDigest = Arrays.copyOfRange(packet, 5, 37);
            ota = new ByteArrayOutputStream();
            status = 128; value = 0;
        } else if (type == 2 && ota != null && in.getInt(1) == ota.size()) {
            ota.write(packet, 5, packet.length - 5);
            status = 128; value = ota.size();
        } else if (type == 3 && ota != null && ota.size() == otaLength && Arrays.equals(digest(ota.toByteArray()), otaDigest)) {
            status = 129; value = ota.size();
        } else {
            status = 130; value = ota == null ? 0 : ota.size();
        }
        ByteBuffer ack = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) status).putInt(value);
        handler.postDelayed(() -> { if (gatt != null) notify(ArmProtocol.OTA, ack.array()); }, 2);
    }

    private static byte[] digest(byte[] data) {
        try { return MessageDigest.getInstance("SHA-256").digest(data); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
}
