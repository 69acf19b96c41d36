/*
 * Gson reads each field from the JSON key with the same name, so the underscored names must stay
 * as they are. A missing boolean reads as false, and a missing string or list reads as null.
 */
package puzzle.appservice.com.models.response;

import java.util.List;

import puzzle.appservice.com.models.Server;

/**
 * The decrypted magic answer: the servers to try and how to connect to them.
 */
public class MagicResponse {
    private boolean _aads;
    private boolean magic_api_iran;
    private String magic_api_protocol;
    /**
     * Null when the answer has no items key, so readers must check before iterating.
     */
    private List<Server> items;

    public boolean get_aads() {
        return _aads;
    }

    public boolean getMagic_api_iran() {
        return magic_api_iran;
    }

    public String getMagic_api_protocol() {
        return magic_api_protocol;
    }

    public List<Server> getItems() {
        return items;
    }
}
