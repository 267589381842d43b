/*
 * Runs a foreground service whose NanoHTTPD server maps each request path to a call on
 * ArmAutomationBridge and sends back the JSON string that call returns. onCreate first posts the
 * persistent notification and enters the foreground, then starts listening; the static running
 * flag is set only after listening succeeds and is cleared in onDestroy. For each request, serve
 * flattens query or form parameters to one value per name and route picks the bridge call. The
 * integer, decimal and controlPoints helpers parse arguments before the bridge runs and throw
 * BadRequest, which serve answers with 400. Any other exception becomes 500, and both cases get
 * error's JSON body.
 */
package com.melnovo.nextap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.melnovo.nextap.arm.ArmAutomationBridge;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;

/**
 * Foreground service that serves ArmAutomationBridge over HTTP on port 9099, on all interfaces.
 * Requests run on the server's threads, since the bridge blocks and refuses the main thread.
 */
public final class NexTapService extends Service {
    /**
     * ApiExamplesActivity also builds its example addresses from this port.
     */
    public static final int PORT = 9099;
    private static final String CHANNEL = "nextap_service";
    private static final String TAG = "NexTap";
    /**
     * Volatile so that a read on any thread sees the latest value written by the service's
     * lifecycle methods.
     */
    private static volatile boolean running;
    /**
     * Created in onCreate; onDestroy relies on it having been set.
     */
    private Server server;

    /** True from a successful start of listening until onDestroy has closed the socket. */
    public static boolean isRunning() { return running; }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification.Builder builder;
        // Notification channels exist only from API 26; creating a channel whose id already exists
        // is allowed, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "NexTap 本地服务", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // setOngoing keeps the user from swiping the notification away while the service listens.
        Notification notification = builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("NexTap 本地服务")
                .setContentText("正在监听端口 " + PORT + "，第三方工具可调用设备")
                .setOngoing(true)
                .build();
        // The startForeground overload that takes a service type exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // startForeground needs a non-zero notification id; 1 is reused on every start.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(1, notification);
        }
        server = new Server();
        try {
            // The second argument makes NanoHTTPD's listener thread a daemon thread.
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            running = true;
            Log.i(TAG, "本地服务已启动，端口 " + PORT);
        } catch (IOException e) {
            Log.e(TAG, "本地服务启动失败：" + e.getMessage());
            // On failure the service stops itself and running stays false, so isRunning reports it
            // as not serving.
            stopSelf();
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent, which
     * may then be null, is not used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    @Override
    public void onDestroy() {
        // Closing the server here frees the port for the next start.
        server.stop();
        running = false;
        Log.i(TAG, "本地服务已停止");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /** A parameter that is missing or not a number; answered with 400 before the bridge runs. */
    private static final class BadRequest extends Exception {
        BadRequest(String message) { super(message); }
    }

    private static final class Server extends NanoHTTPD {
        Server() { super(PORT); }

        /**
         * NanoHTTPD calls this on its own connection threads, never on the main thread.
         */
        @Override
        public Response serve(IHTTPSession session) {
            // The status stays OK unless one of the catch blocks below replaces it.
            Response.IStatus status = Response.Status.OK;
            String body;
            try {
                // A form POST carries the same parameters as the query string.
                if (Method.POST.equals(session.getMethod())) session.parseBody(new HashMap<>());
                // Only the first value of a repeated name is kept; for example ?x=1&x=2 gives x =
                // 1.
                Map<String, String> parameters = new HashMap<>();
                for (Map.Entry<String, List<String>> item : session.getParameters().entrySet()) {
                    parameters.put(item.getKey(), item.getValue().get(0));
                }
                // getUri returns the path without the query string, so the switch in route
                // compares bare paths.
                body = route(session.getUri(), parameters);
            } catch (BadRequest e) {
                status = Response.Status.BAD_REQUEST;
                body = error(e.getMessage());
            } catch (Exception e) {
                status = Response.Status.INTERNAL_ERROR;
                body = error(e.getClass().getSimpleName() + ": " + e.getMessage());
            }
            // Every reply, errors included, is a fixed-length JSON body.
            return newFixedLengthResponse(status, "application/json; charset=UTF-8", body);
        }
    }

    /**
     * Calls that may run inside a transaction go through httpOperation with keepLock set;
     * connection and calibration calls with it cleared. stop, status, devices and the lock calls
     * go straight to the bridge.
     */
    static String route(String path, Map<String, String> p) throws Exception {
        // An absent token becomes "", so the bridge never receives null.
        String token = p.containsKey("token") ? p.get("token") : "";
        // Paths must match exactly; for example "/status/" with a trailing slash falls to the
        // default and gets 400.
        switch (path) {
            case "/status": return ArmAutomationBridge.status();
            case "/devices": return ArmAutomationBridge.devices();
            case "/stop": return ArmAutomationBridge.stop();
            case "/connect": {
                // An absent name is passed as "", the case the help screen describes as
                // reconnecting to the last device.
                String name = p.containsKey("name") ? p.get("name") : "";
                return ArmAutomationBridge.httpOperation(token, false, () -> ArmAutomationBridge.connect(name));
            }
            case "/disconnect": return ArmAutomationBridge.httpOperation(token, false, ArmAutomationBridge::disconnect);
            case "/scan": return ArmAutomationBridge.httpOperation(token, false, ArmAutomationBridge::scan);
            case "/home": return ArmAutomationBridge.httpOperation(token, true, ArmAutomationBridge::home);
            case "/calibration/clear":
                return ArmAutomationBridge.httpOperation(token, false, ArmAutomationBridge::clearCalibration);
            case "/calibration/resolution": {
                // A null fallback makes width and height both required; a missing or non-integer
                // value gives 400 before any bridge call.
                int width = integer(p, "width", null), height = integer(p, "height", null);
                return ArmAutomationBridge.httpOperation(token, false, () -> ArmAutomationBridge.setResolution(width, height));
            }
            case "/calibration/tap":
                return ArmAutomationBridge.httpOperation(token, false, ArmAutomationBridge::calibrationTap);
            case "/calibration/point": {
                int index = integer(p, "index", null);
                // decimal has no fallback, so x and y are always required.
                float x = decimal(p, "x"), y = decimal(p, "y");
                return ArmAutomationBridge.httpOperation(token, false, () -> ArmAutomationBridge.calibrationPoint(index, x, y));
            }
            case "/calibration/z": {
                String mode = p.containsKey("mode") ? p.get("mode") : "";
                return ArmAutomationBridge.httpOperation(token, false, () -> ArmAutomationBridge.zCalibration(mode));
            }
            case "/lock/acquire":
                // The lock calls bypass httpOperation; timeout and lease are both required here.
                return ArmAutomationBridge.acquireLock(integer(p, "timeout", null), integer(p, "lease", null));
            case "/lock/release": return ArmAutomationBridge.releaseLock(token);
            case "/move": {
                float x = decimal(p, "x"), y = decimal(p, "y");
                // duration_ms defaults to 0 when absent.
                int duration = integer(p, "duration_ms", 0);
                return ArmAutomationBridge.httpOperation(token, true, () -> ArmAutomationBridge.move(x, y, duration));
            }
            case "/down": {
                int duration = integer(p, "duration_ms", 0);
                return ArmAutomationBridge.httpOperation(token, true, () -> ArmAutomationBridge.down(duration));
            }
            case "/up": return ArmAutomationBridge.httpOperation(token, true, ArmAutomationBridge::up);
            case "/click": {
                float x = decimal(p, "x"), y = decimal(p, "y");
                // dur defaults to 0 when absent.
                int duration = integer(p, "dur", 0);
                return ArmAutomationBridge.httpOperation(token, true, () -> ArmAutomationBridge.click(x, y, duration));
            }
            case "/multiclick": {
                float x = decimal(p, "x"), y = decimal(p, "y");
                // count and interval have no fallback and are required.
                int duration = integer(p, "dur", 0), count = integer(p, "count", null);
                int interval = integer(p, "interval", null);
                return ArmAutomationBridge.httpOperation(token, true,
                        () -> ArmAutomationBridge.multiClick(x, y, duration, count, interval));
            }
            case "/slide": {
                float x0 = decimal(p, "x0"), y0 = decimal(p, "y0"), x1 = decimal(p, "x1"), y1 = decimal(p, "y1");
                // Unlike click, slide requires dur.
                int duration = integer(p, "dur", null);
                // control_points is optional and yields null when absent or blank.
                float[] controls = controlPoints(p.get("control_points"));
                // The interpolator path is taken only when both easing and factor are present; if
                // only one is given, it is ignored and the plain slide runs.
                if (p.containsKey("easing") && p.containsKey("factor")) {
                    int easing = integer(p, "easing", null);
                    float factor = decimal(p, "factor");
                    return ArmAutomationBridge.httpOperation(token, true, () -> ArmAutomationBridge
                            .slideWithInterpolator(x0, y0, x1, y1, duration, easing, factor, controls));
                }
                return ArmAutomationBridge.httpOperation(token, true,
                        () -> ArmAutomationBridge.slide(x0, y0, x1, y1, duration, controls));
            }
            // Any other path is reported as an unknown endpoint with 400.
            default: throw new BadRequest("未知接口：" + path);
        }
    }

    /** A whole number; fallback is used when the parameter is absent, and null makes it required. */
    private static int integer(Map<String, String> p, String name, Integer fallback) throws BadRequest {
        // Absent with a fallback returns the fallback; absent without one is parsed as "" below,
        // which throws and becomes BadRequest.
        String value = p.get(name);
        if (value == null && fallback != null) return fallback;
        // Surrounding spaces are trimmed, so " 12 " gives 12, while "1.5" or "" gives 400.
        try { return Integer.parseInt(value == null ? "" : value.trim()); }
        catch (NumberFormatException e) { throw new BadRequest("参数错误：" + name + " 必须是整数"); }
    }

    private static float decimal(Map<String, String> p, String name) throws BadRequest {
        String value = p.get(name);
        // A missing value is parsed as "", which throws, so every decimal parameter is required.
        try { return Float.parseFloat(value == null ? "" : value.trim()); }
        catch (NumberFormatException e) { throw new BadRequest("参数错误：" + name + " 必须是数字"); }
    }

    /** "x,y,x,y…" as a flat array; absent or empty gives none. */
    private static float[] controlPoints(String value) throws BadRequest {
        // Returning null signals that there are no control points.
        if (value == null || value.trim().isEmpty()) return null;
        // String.split drops trailing empty pieces, so "700,1200," gives two values, but ",700"
        // yields an empty first piece that fails to parse and gives 400.
        String[] parts = value.split(",");
        float[] result = new float[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) result[i] = Float.parseFloat(parts[i].trim());
        } catch (NumberFormatException e) {
            throw new BadRequest("参数错误：control_points 必须是逗号分隔的 x,y 坐标");
        }
        return result;
    }

    private static String error(String message) {
        // JSONObject escapes the message; the fixed string is returned only if building the object
        // throws.
        try { return new JSONObject().put("ok", false).put("message", message).toString(); }
        catch (Exception ignore) { return "{\"ok\":false,\"message\":\"unknown error\"}"; }
    }
}
