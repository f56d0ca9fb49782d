package app.device;

import java.lang.reflect.Method;

/**
 * Reads Android system properties through android.os.SystemProperties.get, which the public SDK
 * hides, so it is reached by reflection.
 */
public final class SystemProperties {

    private SystemProperties() {
    }

    /**
     * The value of the property, or null when it is unset or empty. A failing look-up throws.
     */
    public static String find(String key) throws Exception {
        Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
        String value = (String) get.invoke(null, key);
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * As find, but null on any failure.
     */
    public static String get(String key) {
        try {
            return find(key);
        } catch (Exception e) {
            return null;
        }
    }
}
