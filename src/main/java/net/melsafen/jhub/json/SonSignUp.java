/*
 * A store reply with only SonSuccess's error code and detail.
 */
package net.melsafen.jhub.json;

public class SonSignUp extends SonSuccess {
}
