/*
 * Body of the login call; Gson sends both fields under their own names.
 */
package puzzle.appservice.com.models.requests;

public class LoginRequest {
    private final String username;
    private final String password;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
