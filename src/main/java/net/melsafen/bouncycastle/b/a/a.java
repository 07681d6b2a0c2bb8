/*
 * Collects input bytes into 4-byte words and hands each full word to the subclass through
 * b(byte[], int), while counting every byte taken in. Calling c() finishes the message: it appends
 * a 0x80 byte, pads with zeros to a word boundary, passes the original bit length to a(long), and
 * then calls d(). b() clears the count and the partial word so the instance can be reused.
 */
package net.melsafen.bouncycastle.b.a;

import net.melsafen.bouncycastle.b.f;

public abstract class a implements f {
	
	private final byte[] buffer = new byte[4];
	private int bufferOffset = 0;
	
	/**
	 * Counts message bytes, including padding added by c(), so c() reads it before padding.
	 */
	private long byteCount;

	protected a() {
	}

	@Override
	public void a(byte in) {
		buffer[bufferOffset++] = in;

		if (bufferOffset == buffer.length) {
			this.b(buffer, 0);

			bufferOffset = 0;
		}

		byteCount++;
	}
	
	protected abstract void a(long bitLength);

	@Override
	public void a(byte[] inBuff, int offIn, int len) {

		// fill the current word
		while ((bufferOffset != 0) && (len > 0)) {
			a(inBuff[offIn]);
			offIn++;
			len--;
		}

		// process whole words.
		while (len > buffer.length) {
			this.b(inBuff, offIn);

			offIn += buffer.length;
			len -= buffer.length;
			byteCount += buffer.length;
		}

		// load in the remainder.
		while (len > 0) {
			a(inBuff[offIn]);
			offIn++;
			len--;
		}
	}
	
	@Override
	public void b() {
		byteCount = 0;
		bufferOffset = 0;

		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = 0;
		}
	}

	// pads the input, appends the length in bits and completes the digest
	public void c() {
		// For example, 5 bytes give 40 bits.
		long bitLength = byteCount << 3;

		a((byte) 128);
		// With 5 bytes, the 0x80 byte fills position 6, so two zeros are added to reach 8.
		while (bufferOffset != 0) {
			a((byte) 0);
		}

		a(bitLength);
		d();
	}
	
	protected abstract void b(byte[] data, int offset);

	protected abstract void d();

}
