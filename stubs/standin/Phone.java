/*
 * Stand-in, not product code: plays the phone's part around the app under Robolectric, the host.
 * It starts the app as Android would (the Application, then MainActivity created, started and
 * resumed), grants what a user grants at the first permission prompt, switches Bluetooth on,
 * powers the stand-in arm, runs the activities the app starts (with their results) and the
 * services it starts or stops, turns the display when a screen asks for landscape, and keeps the
 * main looper's clock moving.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.melnovo.nextap.MainActivity;
import com.melnovo.nextap.arm.ArmAutomationBridge;
import com.melnovo.nextap.arm.ArmBleClient;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public final class Phone {
    public final Application app;
    public final StandInArm arm;
    private final Deque<Screen> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<Object> answeredPrompts = new ArrayList<>();
    private int startId;

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;
        final int request;

        Screen(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int request) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.request = request;
        }
    }

    private Phone(Application app) {
        this.app = app;
        arm = StandInArm.install(app);
    }

    /** Launches the app from the home screen's icon, with a fresh arm beside the phone. */
    public static Phone start() {
        try {
            // The app's singletons outlive one Robolectric test; a new phone starts them afresh.
            java.lang.reflect.Field client = ArmBleClient.class.getDeclaredField("instance");
            client.setAccessible(true);
            client.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ArmAutomationBridge.onBleDisconnected();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        Phone phone = new Phone(app);
        phone.launch(new Intent(app, MainActivity.class), null, -1);
        phone.run(100);
        return phone;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() { return stack.isEmpty() ? null : (T) stack.peek().controller.get(); }

    /** Moves the phone's clock on by ms, in 10 ms frames. */
    public void run(long ms) {
        for (long elapsed = 0; elapsed < ms; elapsed += 10) {
            step();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        step();
    }

    /** Runs until the condition holds or ms have passed; returns whether it held. */
    public boolean until(BooleanSupplier condition, long ms) {
        for (long elapsed = 0; elapsed < ms; elapsed += 10) {
            if (condition.getAsBoolean()) return true;
            run(10);
        }
        return condition.getAsBoolean();
    }

    /**
     * Keeps the clock in step with the real one until done holds or ms have passed (0: no end),
     * as while a real client waits on the app; returns whether done held.
     */
    public boolean live(BooleanSupplier done, long ms) throws InterruptedException {
        long start = System.currentTimeMillis(), last = start;
        while (!done.getAsBoolean()) {
            if (ms > 0 && System.currentTimeMillis() - start >= ms) return false;
            step();
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Thread.sleep(5);
        }
        return true;
    }

    /** A finger on view at (fx, fy), fractions of its size, through the foreground activity. */
    public void touch(View view, int action, float fx, float fy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                at[0] + fx * view.getWidth(), at[1] + fy * view.getHeight(), 0);
        top().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Closes every screen and service, as when the app's process ends. */
    public void shutdown() {
        while (!stack.isEmpty()) {
            Screen screen = stack.pop();
            screen.controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void launch(Intent intent, Activity caller, int request) {
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) return;
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Screen below = stack.peek();
        if (below != null) below.controller.pause();
        stack.push(new Screen(Robolectric.buildActivity(type, intent).setup(), caller, intent, request));
        if (below != null) below.controller.stop();
    }

    /** One frame of the phone's own work. */
    public void step() {
        Activity top = top();
        if (top != null) {
            answerPermissionPrompt(top);
            ShadowActivity.IntentForResult next;
            // A screen that starts another as it is created is the new top's caller.
            while ((next = shadowOf((Activity) top()).getNextStartedActivityForResult()) != null) {
                launch(next.intent, top(), next.requestCode);
            }
            turnDisplayFor(top());
        }
        for (Screen screen : new ArrayList<>(stack)) {
            if (screen.controller.get().isFinishing()) close(screen);
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            service.startCommand(0, ++startId);
        }
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        services.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
    }

    /** The user grants everything at the first prompt. */
    private void answerPermissionPrompt(Activity top) {
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        if (request == null || answeredPrompts.contains(request)) return;
        answeredPrompts.add(request);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void close(Screen screen) {
        boolean wasTop = stack.peek() == screen;
        stack.remove(screen);
        screen.controller.pause();
        if (screen.request >= 0 && screen.caller != null) {
            ShadowActivity finished = shadowOf(screen.controller.get());
            try {
                java.lang.reflect.Method result = Activity.class.getDeclaredMethod("onActivityResult",
                        int.class, int.class, Intent.class);
                result.setAccessible(true);
                result.invoke(screen.caller, screen.request, finished.getResultCode(), finished.getResultIntent());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (wasTop && !stack.isEmpty()) stack.peek().controller.start().resume();
        screen.controller.stop().destroy();
    }

    /** A screen that asks for landscape or portrait gets the display turned that way. */
    private void turnDisplayFor(Activity activity) {
        int requested = activity.getRequestedOrientation();
        boolean wantsLandscape = requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        boolean wantsPortrait = requested == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        Display display = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        boolean landscape = display.getRotation() != Surface.ROTATION_0;
        if (!(wantsLandscape && !landscape) && !(wantsPortrait && landscape)) return;
        RuntimeEnvironment.setQualifiers(wantsLandscape ? "+land" : "+port");
        shadowOf(display).setRotation(wantsLandscape ? Surface.ROTATION_90 : Surface.ROTATION_0);
        stack.peek().controller.configurationChange(app.getResources().getConfiguration());
    }
}
