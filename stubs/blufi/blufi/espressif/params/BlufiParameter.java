// Stand-in for the BluFi library (blufi.espressif), which no registry here serves: only the
// members the app calls. See BlufiClient for the simulated device behind it.
package blufi.espressif.params;

public final class BlufiParameter {
    /** Device works as a Wi-Fi station (joins an access point). */
    public static final int OP_MODE_STA = 0x01;

    private BlufiParameter() {}
}
