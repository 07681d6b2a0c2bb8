/*
 * A store reply that adds the account's username to SonSuccess's error fields.
 */
package net.melsafen.jhub.json;

public class SonAccount extends SonSuccess {

    private String username;

    public String getUsername() {
        return username;
    }

}
