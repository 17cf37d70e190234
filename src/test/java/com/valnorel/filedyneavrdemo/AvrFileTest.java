/*
 * Unit tests for AVRFILE with no Android parts: loading Intel HEX and binary files into fixed-size
 * blocks, refusing bad HEX with a message in test(), and storing HEX that loads back to the same
 * addresses. The first constructor argument acts as the block size and the second as the capacity,
 * as the block counts and the too-large case show. Input files go in a JUnit temporary folder, and
 * block() extracts the used bytes of the block that starts at a given address.
 */
package com.valnorel.filedyneavrdemo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.valnorel.filedyneavrdemo.AppHarness.HEX_END;
import static com.valnorel.filedyneavrdemo.AppHarness.hexRecords;
import static com.valnorel.filedyneavrdemo.AppHarness.pattern;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AvrFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes ASCII text to a new temporary file and returns its path, because the loaders take
     * path strings.
     */
    private String file(String text) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file.getPath();
    }

    /**
     * Matches only a block starting exactly at address, and trims the result to nBytes, so padding
     * past the used bytes is left out.
     */
    private static byte[] block(AVRFILE avr, long address) {
        for (AVRFILE.DATABLOCK b : avr.BlockList) if (b.Addr == address) return Arrays.copyOf(b.Data, b.nBytes);
        throw new AssertionError("no block at " + address);
    }

    @Test
    public void intelHexErrorsAreRefused() throws IOException {
        String good = hexRecords(0, pattern(4, 0));
        // Each case pairs bad input with the start of the expected message: the last record's
        // checksum replaced by 00, a line too short for a header, a record that declares 4 bytes
        // but carries 3 and no checksum, record type 03, no end record, and an x where the colon
        // belongs.
        String[][] cases = {
                {good.replace(good.substring(good.length() - 4), "00\r\n") + HEX_END, "CheckSum"},
                {":0000\r\n", "Hex line to short"},
                {":04000000010203\r\n" + HEX_END, "Hex line to short"},
                {":0400000300001000E9\r\n" + HEX_END, "Type of drecord not supported"},
                {good, "Unexpected EOF"},
                {"x" + good.substring(1) + HEX_END, "Invalid chars"}};
        for (String[] c : cases) {
            // A new AVRFILE for each case keeps an earlier error out of the next case's test()
            // text.
            AVRFILE avr = new AVRFILE(64, 8192);
            assertFalse(c[1], avr.LoadIntelHexFile(file(c[0])));
            assertTrue(avr.test(), avr.test().startsWith(c[1]));
        }
    }

    @Test
    public void binaryFileLoadsInPaddedBlocks() throws IOException {
        String name = folder.newFile().getPath();
        // 100 bytes in 64-byte blocks give a full block at 0 and a block at 64 holding 36 bytes;
        // the rest of that block is 0xFF padding, and Bytes counts 100, not the padded 128.
        Files.write(new File(name).toPath(), pattern(100, 0));
        AVRFILE avr = new AVRFILE(64, 8192);
        assertTrue(avr.LoadBinaryFile(name));
        assertEquals(2, avr.Blocks);
        assertEquals(100, avr.Bytes);
        assertArrayEquals(Arrays.copyOfRange(pattern(100, 0), 64, 100), block(avr, 64));
        assertEquals((byte) 0xFF, avr.BlockList.get(1).Data[63]);

        // A capacity of 64 cannot hold 100 bytes, so the load fails and log holds the message.
        AVRFILE small = new AVRFILE(64, 64);
        assertFalse(small.LoadBinaryFile(name));
        assertEquals("File to large for selected CPU\n", small.log);
    }

    @Test
    public void storedHexLoadsBackToTheSameAddresses() throws IOException {
        byte[] data = pattern(600, 9);
        AVRFILE avr = new AVRFILE(256, 8192);
        assertTrue(avr.AddData(0, data, 600));
        String name = new File(folder.getRoot(), "out.hex").getPath();
        assertTrue(avr.StoreIntelHexFile(name));
        // A second store under a name that already exists fails, so storing never overwrites a
        // file.
        assertFalse(avr.StoreIntelHexFile(name));

        AVRFILE back = new AVRFILE(64, 8192);
        assertTrue(back.LoadIntelHexFile(name));
        // Reloaded with 64-byte blocks, the 600 bytes span addresses 0 to 767, which is 12 blocks,
        // and the last one is padded with 0xFF from 600 on.
        assertEquals(12, back.Blocks);
        byte[] image = new byte[768];
        for (int a = 0; a < 768; a += 64) System.arraycopy(block(back, a), 0, image, a, 64);
        assertArrayEquals(data, Arrays.copyOf(image, 600));
        assertEquals((byte) 0xFF, image[600]);

        // Blocks that start above 0 and above 64 kB: an extended segment record, then offsets
        AVRFILE big = new AVRFILE(64, 0x20000);
        assertTrue(big.AddData(0x100, data, 40) && big.AddData(0x10020, data, 100));
        name = new File(folder.getRoot(), "big.hex").getPath();
        assertTrue(big.StoreIntelHexFile(name));
        // A type 02 record with segment 0x1000 sets the base to 0x1000 * 16 = 0x10000; its
        // checksum EC is the negation of 02+00+00+02+10+00 = 0x14.
        assertTrue(Files.readString(new File(name).toPath()).contains(":020000021000EC\r\n"));
        back = new AVRFILE(64, 0x20000);
        assertTrue(back.test(), back.LoadIntelHexFile(name));
        assertArrayEquals(Arrays.copyOf(data, 40), Arrays.copyOf(block(back, 0x100), 40));
        // Data stored at 0x10020 reloads into the block at 0x10000 from offset 0x20: bytes 0 to 31
        // fill that block's upper half, and bytes 32 to 95 fill the block at 0x10040.
        assertArrayEquals(Arrays.copyOf(data, 32), Arrays.copyOfRange(block(back, 0x10000), 0x20, 64));
        assertArrayEquals(Arrays.copyOfRange(data, 32, 96), block(back, 0x10040));
    }
}
