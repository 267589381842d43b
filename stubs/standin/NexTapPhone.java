/*
 * Stand-in, not product code: the runner that plays the phone. It starts NexTap under Robolectric
 * with the stand-in arm and release server beside it, sends the app's log to the console, and keeps the app running
 * in step with the real clock for -Dnextap.seconds=N, or until Ctrl-C when 0.
 * Start it with: mvn -q test -Dtest=NexTapPhone
 */
package standin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public final class NexTapPhone {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ReleaseServer.start();
        Phone phone = Phone.start();
        System.out.println("NexTap 已启动：本地服务 http://127.0.0.1:9099，停止请按 Ctrl-C");
        phone.live(() -> false, Long.getLong("nextap.seconds", 0) * 1000);
        phone.shutdown();
    }
}
