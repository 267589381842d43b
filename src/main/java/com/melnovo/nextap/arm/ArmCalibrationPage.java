/*
 * Opening this screen puts the shared ArmBleClient into commissioning mode, and destroying it
 * leaves that mode again, so the two calls stay paired with the activity's lifetime.
 */
package com.melnovo.nextap.arm;

import android.app.Activity;
import android.os.Bundle;

public class ArmCalibrationPage extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArmBleClient.get(this).enterCommissioning(this);
    }

    @Override
    protected void onDestroy() {
        ArmBleClient.get(this).leaveCommissioning(this);
        super.onDestroy();
    }
}
