/*
 * Stand-in, not product code: the phone's GATT client under Robolectric. It keeps
 * ShadowBluetoothGatt's callbacks and hands every characteristic write and every disconnect to
 * the stand-in arm (StandInArm), which answers on the RESPONSE and OTA characteristics. As on a
 * phone, one write is outstanding at a time: its callback comes a moment later, and a second
 * write before it is refused.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ArmGattShadow extends ShadowBluetoothGatt {
    @RealObject private BluetoothGatt gatt;
    private boolean writeOutstanding;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (writeOutstanding || getGattCallback() == null) return false;
        writeOutstanding = true;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            writeOutstanding = false;
            getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        }, 2);
        StandInArm arm = StandInArm.current();
        if (arm != null) arm.received(gatt, characteristic.getUuid(), characteristic.getValue().clone());
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        super.disconnect();
        StandInArm arm = StandInArm.current();
        if (arm != null) arm.detach(gatt);
    }
}
