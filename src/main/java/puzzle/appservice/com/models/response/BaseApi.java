/*
 * Answer of both base-URL calls: a single server address string.
 */
package puzzle.appservice.com.models.response;

public class BaseApi {
    private String server;

    public String getServer() {
        return server;
    }
}
