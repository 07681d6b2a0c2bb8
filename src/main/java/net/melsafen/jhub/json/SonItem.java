/*
 * A store reply with nothing beyond SonSuccess's error code and detail.
 */
package net.melsafen.jhub.json;

public class SonItem extends SonSuccess {
}
