package vip.goldclaw.clawdesk;

public final class BuildConfig {
    public static final String APPLICATION_ID = "vip.goldclaw.clawdesk";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.13";
    public static final int VERSION_CODE = 46;
    public static final boolean DEBUG = false;
}
