// Stand-in for the BluFi library (blufi.espressif), which no registry here serves: only the
// members the app calls, plus the getters the simulated device reads them back with.
package blufi.espressif.params;

/** The Wi-Fi settings sent to the device by BlufiClient.configure. */
public class BlufiConfigureParams {
    private int opMode;
    private byte[] staSSIDBytes;
    private String staPassword;

    public void setOpMode(int mode) { opMode = mode; }
    public int getOpMode() { return opMode; }

    public void setStaSSIDBytes(byte[] ssid) { staSSIDBytes = ssid; }
    public byte[] getStaSSIDBytes() { return staSSIDBytes; }

    public void setStaPassword(String password) { staPassword = password; }
    public String getStaPassword() { return staPassword; }
}
