/*
 * setData exists so that the Data decrypted from dataEncrypted can be stored after the response is
 * parsed. Until then data is null, unless the JSON also sent it in plain form. The magic call
 * returns this same type, and its decrypted text is read as a MagicResponse.
 */
package puzzle.appservice.com.models.response;

import java.util.List;

import puzzle.appservice.com.models.Server;

/**
 * The server list (and the magic answer) arrives AES-encrypted in dataEncrypted; data holds it once
 * decrypted.
 */
public class ServerResponse {
    private Data data;
    /**
     * Base64 text in the IV-plus-cipher-text layout that AES256Manager.decryption expects.
     */
    private String dataEncrypted;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public String getDataEncrypted() {
        return dataEncrypted;
    }

    public static class Data {
        private List<Server> items;

        public List<Server> getItems() {
            return items;
        }
    }
}
