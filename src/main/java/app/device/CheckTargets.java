package app.device;

/**
 * The lists the checks walk: publicly known traces of rooted devices.
 */
public final class CheckTargets {

    private CheckTargets() {
    }

    /** Root-manager apps. */
    public static String[] packages = {
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.noshufou.android.su",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.kingroot.kinguser"
    };

    /** The strict mode's list: hooking and root-hiding apps. */
    public static String[] strictPackages = {
            "de.robv.android.xposed.installer",
            "org.lsposed.manager",
            "com.saurik.substrate",
            "com.devadvance.rootcloak",
            "com.amphoras.hidemyroot"
    };

    /** Root binaries. */
    public static String[] binaryNames = {"su", "busybox", "magisk"};

    /** Folders where root binaries live; each ends in "/". */
    public static String[] binaryDirs = {
            "/system/bin/",
            "/system/xbin/",
            "/sbin/",
            "/system/sd/xbin/",
            "/system/bin/failsafe/",
            "/data/local/xbin/",
            "/data/local/bin/",
            "/data/local/"
    };

    /** Files that root tools leave behind. */
    public static String[] files = {
            "/system/app/Superuser.apk",
            "/system/etc/init.d/99SuperSUDaemon",
            "/system/xbin/daemonsu",
            "/cache/su",
            "/data/su"
    };

    /** System folders that must not be writable. */
    public static String[] writablePaths = {
            "/system",
            "/system/bin",
            "/system/sbin",
            "/system/xbin",
            "/vendor/bin"
    };

    /** System-property key prefixes. */
    public static String[] prefixes = {"ro.build", "ro.boot", "ro.product"};
}
