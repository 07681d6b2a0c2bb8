/*
 * Feeds bytes to an anonymous subclass of the digest and checks the order in which the subclass's
 * three hooks are called. Each hook only appends a line to the seen list. JUnit builds a new test
 * instance for each test, so each test starts with an empty list and an unused digest.
 */
package net.melsafen.bouncycastle.b.a;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class WordDigestTest {

    private final List<String> seen = new ArrayList<>();

    private final a digest = new a() {
        @Override
        protected void a(long bitLength) {
            seen.add("length " + bitLength);
        }

        @Override
        protected void b(byte[] data, int offset) {
            seen.add(Arrays.toString(Arrays.copyOfRange(data, offset, offset + 4)));
        }

        @Override
        protected void d() {
            seen.add("done");
        }
    };

    @Test
    public void wordsThenPaddingThenBitLength() {
        digest.a((byte) 'a');
        digest.a((byte) 'b');
        digest.a("cdefghij".getBytes(StandardCharsets.US_ASCII), 0, 8);
        digest.c();
        // Ten input bytes 'a' to 'j' (97 to 106) fill two words. The third word holds 'i' and 'j',
        // then 0x80 (as a signed byte, -128) and a zero. Ten bytes times 8 gives the reported
        // length of 80.
        assertEquals(Arrays.asList("[97, 98, 99, 100]", "[101, 102, 103, 104]", "[105, 106, -128, 0]",
                "length 80", "done"), seen);
    }

    @Test
    public void resetForgetsBufferedBytesAndCount() {
        digest.a("xyz".getBytes(StandardCharsets.US_ASCII), 0, 3);
        digest.b();
        digest.a("abcd".getBytes(StandardCharsets.US_ASCII), 0, 4);
        digest.c();
        // Only the four bytes written after b() are counted, giving 32 bits. The padding then
        // starts a word of its own.
        assertEquals(Arrays.asList("[97, 98, 99, 100]", "[-128, 0, 0, 0]", "length 32", "done"), seen);
    }

}
