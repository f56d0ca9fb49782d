package app.device;

import java.io.File;

/**
 * The checks the comments call native, in plain Java.
 */
public final class PackageTools {

    private PackageTools() {
    }

    public static String[] getPackages() {
        return CheckTargets.packages;
    }

    /**
     * True when any path names an existing file.
     */
    public static boolean checkPaths(String[] paths) {
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /**
     * True when a root binary exists in one of the binary folders.
     */
    public static boolean isDetected() {
        for (String dir : CheckTargets.binaryDirs) {
            for (String name : CheckTargets.binaryNames) {
                if (new File(dir + name).exists()) return true;
            }
        }
        return false;
    }
}
