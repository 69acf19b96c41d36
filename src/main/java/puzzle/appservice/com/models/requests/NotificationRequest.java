/*
 * Body of the notifications call: the token and a uuid string, under those key names.
 */
package puzzle.appservice.com.models.requests;

public class NotificationRequest {
    private final String token;
    private final String uuid;

    public NotificationRequest(String token, String uuid) {
        this.token = token;
        this.uuid = uuid;
    }
}
