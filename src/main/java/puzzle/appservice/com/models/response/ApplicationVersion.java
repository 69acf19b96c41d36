/*
 * Answer of the version check: the latest version, whether the update is forced, and a download
 * link. Gson matches each field to the JSON key of the same name.
 */
package puzzle.appservice.com.models.response;

public class ApplicationVersion {
    /**
     * Stays null unless the JSON has a key named exactly applicationVersionData.
     */
    private Data applicationVersionData;

    public Data getApplicationVersionData() {
        return applicationVersionData;
    }

    public static class Data {
        private String last_version;
        private boolean is_force_update;
        private String dl_url;

        public String getLast_version() {
            return last_version;
        }

        public boolean isIs_force_update() {
            return is_force_update;
        }

        public String getDl_url() {
            return dl_url;
        }
    }
}
