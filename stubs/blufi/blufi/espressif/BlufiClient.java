// Stand-in for the BluFi library (blufi.espressif), which no registry here serves: only the
// members the app calls. It stands for the library and the device together: no Bluetooth is
// used, a simulated device answers each call through the BlufiCallback, on the main thread,
// from what was sent.
package blufi.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.params.BlufiParameter;
import blufi.espressif.response.BlufiScanResult;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The simulated device:
 * <ul>
 * <li>connect: GATT prepared.</li>
 * <li>negotiateSecurity: succeeds, except on old firmware (name starting "CYBER_"), which returns
 * no key (status -2001).</li>
 * <li>requestDeviceWifiScan: the networks around it (see {@link #NETWORKS}).</li>
 * <li>postCustomData: an {@code AT+OTA=https://…} line is echoed back with success; anything
 * else is echoed back with a failure status.</li>
 * <li>configure: success for a station (STA) configuration, then it reports as custom data how
 * joining went: {@code WIFI_CONNECTED} when the SSID is one of its networks and the password
 * matches, {@code WIFI_AUTH_FAILED} for a wrong password, {@code WIFI_NETWORK_UNAVAILABLE} for
 * a network it does not see. It calls no server, so the account step is left to the backend.</li>
 * </ul>
 * After close the device answers nothing.
 */
public class BlufiClient {
    private static final int STATUS_NO_KEY = -2001;
    private static final int STATUS_UNKNOWN_COMMAND = -3001;

    /** The Wi-Fi networks the simulated device sees: SSID, RSSI, password ("" = open). */
    private static final String[][] NETWORKS = {
        {"ClawHome", "-48", "clawhome88"},
        {"ClawOffice", "-62", "office-2024"},
        {"ClawHome", "-71", "clawhome88"},
        {"Cafe-Guest", "-80", ""},
    };

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String deviceName;
    private BlufiCallback callback;
    private BluetoothGattCallback gattCallback;
    private boolean debugLog;
    private int packageLengthLimit;
    private long gattWriteTimeout;
    private boolean closed;

    public BlufiClient(Context context, BluetoothDevice device) {
        String name;
        try {
            name = device.getName();
        } catch (SecurityException e) {
            name = null;
        }
        deviceName = name == null ? "" : name;
    }

    public void printDebugLog(boolean enabled) { debugLog = enabled; }

    public void setPostPackageLengthLimit(int limit) { packageLengthLimit = limit; }

    public void setGattWriteTimeout(long timeoutMs) { gattWriteTimeout = timeoutMs; }

    public void setBlufiCallback(BlufiCallback callback) { this.callback = callback; }

    public void setGattCallback(BluetoothGattCallback callback) { gattCallback = callback; }

    public void connect() {
        answer(() -> callback.onGattPrepared(this, BlufiCallback.STATUS_SUCCESS, null));
    }

    public void negotiateSecurity() {
        answer(() -> callback.onNegotiateSecurityResult(this,
            deviceName.startsWith("CYBER_") ? STATUS_NO_KEY : BlufiCallback.STATUS_SUCCESS));
    }

    public void requestDeviceWifiScan() {
        answer(() -> {
            List<BlufiScanResult> results = new ArrayList<>();
            for (String[] n : NETWORKS) results.add(new BlufiScanResult(n[0], Integer.parseInt(n[1])));
            callback.onDeviceScanResult(this, BlufiCallback.STATUS_SUCCESS, results);
        });
    }

    public void postCustomData(byte[] data) {
        // The echo is a copy: the app may wipe its own array once the line is sent.
        final byte[] echo = data == null ? null : Arrays.copyOf(data, data.length);
        answer(() -> {
            boolean ota = echo != null
                && new String(echo, StandardCharsets.UTF_8).startsWith("AT+OTA=https://");
            callback.onPostCustomDataResult(this,
                ota ? BlufiCallback.STATUS_SUCCESS : STATUS_UNKNOWN_COMMAND, echo);
        });
    }

    public void configure(BlufiConfigureParams params) {
        final int mode = params.getOpMode();
        final byte[] ssidBytes = params.getStaSSIDBytes();
        final String ssid = ssidBytes == null ? "" : new String(ssidBytes, StandardCharsets.UTF_8);
        final String password = params.getStaPassword() == null ? "" : params.getStaPassword();
        answer(() -> {
            // The parameters arrived; the device then joins the network and reports how it went.
            callback.onPostConfigureParams(this,
                mode == BlufiParameter.OP_MODE_STA ? BlufiCallback.STATUS_SUCCESS : STATUS_UNKNOWN_COMMAND);
            if (mode != BlufiParameter.OP_MODE_STA) return;
            String[] network = null;
            for (String[] n : NETWORKS) if (n[0].equals(ssid)) network = n;
            String report = network == null ? "WIFI_NETWORK_UNAVAILABLE"
                : network[2].equals(password) ? "WIFI_CONNECTED" : "WIFI_AUTH_FAILED";
            answer(() -> callback.onReceiveCustomData(this, BlufiCallback.STATUS_SUCCESS,
                report.getBytes(StandardCharsets.UTF_8)));
        });
    }

    public void close() { closed = true; }

    /** Runs the device's answer on the main thread, unless the client was closed meanwhile. */
    private void answer(Runnable reply) {
        main.post(() -> {
            if (!closed && callback != null) reply.run();
        });
    }
}
