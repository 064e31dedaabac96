// Stand-in for the BluFi library (blufi.espressif), which no registry here serves: only the
// callbacks the app overrides. BlufiClient (the simulated device) calls them.
package blufi.espressif;

import android.bluetooth.BluetoothGatt;
import blufi.espressif.response.BlufiScanResult;
import java.util.List;

public abstract class BlufiCallback {
    public static final int STATUS_SUCCESS = 0;

    public void onGattPrepared(BlufiClient client, int status, BluetoothGatt gatt) {}

    public void onNegotiateSecurityResult(BlufiClient client, int status) {}

    public void onPostConfigureParams(BlufiClient client, int status) {}

    public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {}

    public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {}

    public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {}

    public void onError(BlufiClient client, int errCode) {}
}
