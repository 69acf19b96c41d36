/*
 * Body of the version check: the client's platform, sent under the key platform.
 */
package puzzle.appservice.com.models.requests;

public class ApplicationVersionRequest {
    private final String platform;

    public ApplicationVersionRequest(String platform) {
        this.platform = platform;
    }
}
