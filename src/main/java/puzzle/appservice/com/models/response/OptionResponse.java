/*
 * Options answer, nested as data.system_settings.ads. SystemSettings is the type that
 * Constant.options keeps. Each level is null when its key is missing.
 */
package puzzle.appservice.com.models.response;

public class OptionResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private SystemSettings system_settings;

        public SystemSettings getSystem_settings() {
            return system_settings;
        }
    }

    public static class SystemSettings {
        private String ads;

        public String getAds() {
            return ads;
        }
    }
}
