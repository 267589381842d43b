/*
 * Stand-in, not product code: the phone's BLE scanner under Robolectric. A scan that starts while
 * the stand-in arm is powered and free hears its advertisement, as a phone would.
 */
package standin;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@Implements(BluetoothLeScanner.class)
public class ArmScannerShadow extends ShadowBluetoothLeScanner {
    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        StandInArm arm = StandInArm.current();
        if (arm != null) arm.advertiseTo(callback);
    }
}
