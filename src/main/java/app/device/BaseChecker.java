package app.device;

import android.content.Context;

import java.util.concurrent.Callable;

/**
 * The frame every checker runs in: it keeps the caller's settings, sink and config, runs the
 * checks, stores their result and hands each finding to the sink.
 */
public abstract class BaseChecker {

    protected final DeviceSettings settings;
    protected final CheckSink sink;
    protected final EnvironmentConfig config;
    private CheckResult result;

    protected BaseChecker(DeviceSettings settings, CheckSink sink, EnvironmentConfig config) {
        this.settings = settings;
        this.sink = sink;
        this.config = config;
    }

    public abstract void performCheck(Context ctx);

    /**
     * Runs the task and returns its result, or null when it throws.
     */
    protected final CheckResult execute(Callable<CheckResult> task) {
        try {
            return task.call();
        } catch (Exception e) {
            return null;
        }
    }

    protected final void setResult(CheckResult result) {
        this.result = result;
    }

    public CheckResult getResult() {
        return result;
    }

    protected final void report(String reason, String detail) {
        sink.onFinding(reason, detail, false);
    }

    protected final void reportStrict(String reason, String detail) {
        sink.onFinding(reason, detail, true);
    }
}
