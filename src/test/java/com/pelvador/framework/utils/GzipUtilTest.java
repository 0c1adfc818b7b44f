/*
 * Compresses UTF-8 text that includes non-ASCII characters, checks the gzip magic bytes, and
 * restores the exact bytes. A null input, an empty input or non-gzip data must give an empty array
 * rather than an exception.
 */
package com.pelvador.framework.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** GzipUtil compress and unCompress. */
public class GzipUtilTest {

    @Test
    public void roundTrip() {
        byte[] text = "{\"channel\":\"ch_1\",\"text\":\"你好\"}".getBytes(StandardCharsets.UTF_8);
        byte[] packed = GzipUtil.compress(text);
        assertEquals(0x1f, packed[0]);
        // The cast is needed because 0x8b is above 127, so it only fits a byte as a negative
        // value.
        assertEquals((byte) 0x8b, packed[1]);
        assertArrayEquals(text, GzipUtil.unCompress(packed));
    }

    @Test
    public void emptyOrBadInputGivesAnEmptyArray() {
        assertEquals(0, GzipUtil.compress(null).length);
        assertEquals(0, GzipUtil.unCompress(new byte[0]).length);
        // Data without the gzip header also gives an empty array.
        assertEquals(0, GzipUtil.unCompress("not gzip".getBytes(StandardCharsets.UTF_8)).length);
    }
}
