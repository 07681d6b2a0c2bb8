/*
 * A store reply carrying the ticket that AccountUtil saves and later calls send.
 */
package net.melsafen.jhub.json;

public class SonSignIn extends SonSuccess {

    private String ticket;

    public String getTicket() {
        return ticket;
    }

}
