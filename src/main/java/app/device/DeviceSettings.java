package app.device;

public class DeviceSettings {

    private final boolean keepNames;

    /**
     * @param keepNames when false, findings carry a fixed placeholder instead of package names
     */
    public DeviceSettings(boolean keepNames) {
        this.keepNames = keepNames;
    }

    public boolean keepNames() {
        return keepNames;
    }
}
