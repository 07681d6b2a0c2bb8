/*
 * An empty request body type with no fields or methods.
 */
package net.melsafen.jhub.json;

public class ReqGeneric {
}
