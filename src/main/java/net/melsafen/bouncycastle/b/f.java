package net.melsafen.bouncycastle.b;

/**
 * A digest fed byte by byte or by ranges: a(byte) takes one byte, a(byte[], int, int) takes len
 * bytes from offIn, and b() resets it.
 */
public interface f {

	void a(byte in);

	void a(byte[] inBuff, int offIn, int len);

	void b();

}
