// Stand-in for the BluFi library (blufi.espressif), which no registry here serves: only the
// members the app calls. The simulated device in BlufiClient creates these for its Wi-Fi scan.
package blufi.espressif.response;

/** One Wi-Fi network the device saw. */
public class BlufiScanResult {
    private final String ssid;
    private final int rssi;

    public BlufiScanResult(String ssid, int rssi) {
        this.ssid = ssid;
        this.rssi = rssi;
    }

    public String getSsid() { return ssid; }
    public int getRssi() { return rssi; }
}
