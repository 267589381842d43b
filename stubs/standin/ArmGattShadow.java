/*
 * Stand-in, not product code: the phone's GATT client under Robolectric. It keeps
 * ShadowBluetoothGatt's callbacks and hands every characteristic write and every disconnect to
 * the stand-in arm (StandInArm), which answers on the RESPONSE and OTA characteristics.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ArmGattShadow extends ShadowBluetoothGatt {
    @RealObject private BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeCharacteristic(characteristic);
        StandInArm arm = StandInArm.current();
        if (written && arm != null) arm.received(gatt, characteristic.getUuid(), characteristic.getValue().clone());
        return written;
    }

    @Implementation
    @Override
    protected void disconnect() {
        super.disconnect();
        StandInArm arm = StandInArm.current();
        if (arm != null) arm.detach(gatt);
    }
}
