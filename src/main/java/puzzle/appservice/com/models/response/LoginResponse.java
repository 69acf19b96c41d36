/*
 * Login answer, nested as data.token; data stays null when the key is missing.
 */
package puzzle.appservice.com.models.response;

public class LoginResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
