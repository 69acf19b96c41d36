/*
 * Notification answer. The items are untyped Objects, so Gson gives back each JSON object as a
 * map.
 */
package puzzle.appservice.com.models.response;

import java.util.List;

public class NotificationResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private List<Object> items;

        public List<Object> getItems() {
            return items;
        }
    }
}
