/*
 * Body of both the server-list call and the magic call; Gson uses the field names as keys, so
 * app_title keeps its underscore.
 */
package puzzle.appservice.com.models.requests;

public class ServerRequest {
    private final String token;
    private final int type;
    private final String app_title;

    /**
     * Leaves app_title null, and Gson by default leaves null fields out of the JSON.
     */
    public ServerRequest(String token, int type) {
        this(token, type, null);
    }

    public ServerRequest(String token, int type, String appTitle) {
        this.token = token;
        this.type = type;
        this.app_title = appTitle;
    }
}
