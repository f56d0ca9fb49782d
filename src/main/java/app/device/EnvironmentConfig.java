package app.device;

public class EnvironmentConfig {

    private final Options options;

    public EnvironmentConfig(Options options) {
        this.options = options;
    }

    public Options getOptions() {
        return options;
    }

    public static class Options {

        private final Integer apiLevel;

        /**
         * @param apiLevel may be null; a level of 2 or 3 runs the level-gated check
         */
        public Options(Integer apiLevel) {
            this.apiLevel = apiLevel;
        }

        public Integer getApiLevel() {
            return apiLevel;
        }
    }
}
