/*
 * A store reply carrying one factor id, which pay() sends on.
 */
package net.melsafen.jhub.json;

public class SonFactor extends SonSuccess {

    private Long factorId;

    public Long getFactorId() {
        return factorId;
    }

}
