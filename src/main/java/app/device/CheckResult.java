package app.device;

/**
 * The outcome of a full check: each flag is true when nothing was found in its group.
 */
public class CheckResult {

    /** The first group: system, file, property, build and package checks. */
    public final boolean systemClean;
    /** The second group: the native flag, a build-tag path and the manager packages. */
    public final boolean managerClean;
    /** The third group: the checks for one named tool's file and properties. */
    public final boolean toolClean;

    public CheckResult(boolean systemClean, boolean managerClean, boolean toolClean) {
        this.systemClean = systemClean;
        this.managerClean = managerClean;
        this.toolClean = toolClean;
    }
}
