/*
 * Runs the programmer's file jobs end to end against a simulated AvrIspMkII plugged into the app:
 * writing flash and EEPROM from picked files, reading memories into new files, refusing data that
 * does not fit the part, write-both and verify called directly, and signature detection. Each test
 * plugs in a target, grants storage, gets past the EULA and selects a part. run presses a button,
 * waits for the worker through awaitRun and checks the title of the dialog it leaves. The target's
 * memory arrays are then compared byte for byte with the file contents.
 */
package com.valnorel.filedyneavrdemo;

import android.app.AlertDialog;

import avrisp.AvrIspMkII;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FileJobsTest extends AppHarness {
    /**
     * The simulated part that plugIn returns; its flash and eeprom arrays are checked after each
     * job.
     */
    private AvrIspMkII target;

    /**
     * Storage is granted before any file button is pressed; without it the buttons show the
     * permission dialog instead of the picker, as MainScreenTest shows.
     */
    private void startWith(AvrIspMkII programmer, String part) {
        target = programmer.plugIn(app);
        grantStorage();
        start();
        select(part);
    }

    private AlertDialog run(int buttonId, String expectedTitle) {
        click(buttonId);
        AlertDialog dialog = awaitRun();
        // The job's message is the assertion text, so a wrong title shows the log that explains
        // it.
        assertEquals(message(dialog), expectedTitle, title(dialog));
        return dialog;
    }

    private static File hexFile(String name, String records) throws IOException {
        return write(new File(downloads(), name), (records + HEX_END).getBytes(StandardCharsets.US_ASCII));
    }

    private void assertRange(byte[] memory, int from, byte[] expected) {
        assertArrayEquals(expected, Arrays.copyOfRange(memory, from, from + expected.length));
    }

    @Test
    public void writeFlashFromHexOrBinaryFile() throws IOException {
        startWith(AvrIspMkII.atmega8(), "ATMEGA8");
        // Writing flash with no file selected ends in the error dialog instead of touching the
        // part.
        assertTrue(message(run(R.id.buttonWF, "Errors occured!")).contains("You have to select flash file first."));

        byte[] code = pattern(150, 1), table = pattern(10, 99);
        // 150 code bytes at 0 and a 10-byte table at 0x105 leave a gap from 150 to 0x104.
        File hex = hexFile("firmware.hex", hexRecords(0, code) + hexRecords(0x105, table));
        pick(R.id.buttonSF, hex, 2);
        assertEquals(hex.getAbsolutePath(), text(R.id.editTextF));
        assertTrue(message(run(R.id.buttonWF, "Information")).contains("Downloaded 4 blocks - OK"));
        assertRange(target.flash, 0, code);
        assertRange(target.flash, 0x105, table);
        byte[] blank = new byte[0x105 - 150];
        Arrays.fill(blank, (byte) 0xFF);
        // The gap reads 0xFF, and so does 0x10F, the first byte after the table (0x105 + 10).
        assertRange(target.flash, 150, blank);
        assertEquals((byte) 0xFF, target.flash[0x10F]);

        byte[] image = pattern(200, 5);
        File bin = write(new File(downloads(), "firmware.bin"), image);
        pick(R.id.buttonSF, bin, 1);
        run(R.id.buttonWF, "Information");
        assertRange(target.flash, 0, image);
        // The 200-byte image ends at 199, and the table written earlier at 0x105 now reads 0xFF,
        // so flash outside the new file does not survive a flash write.
        assertEquals((byte) 0xFF, target.flash[0x105]);
    }

    @Test
    public void writeEepromFromFile() throws IOException {
        startWith(AvrIspMkII.atmega8(), "ATMEGA8");
        // Zeroing EEPROM first lets cells left untouched be told apart from cells written with
        // 0xFF.
        Arrays.fill(target.eeprom, (byte) 0);
        byte[] data = pattern(40, 3);
        // An .eep file is neither .bin nor .hex, so the type spinner is set to 0, all files, to
        // list it.
        pick(R.id.buttonSE, hexFile("settings.eep", hexRecords(0x10, data)), 0);
        run(R.id.buttonWE, "Information");
        assertRange(target.eeprom, 0x10, data);
        assertEquals((byte) 0xFF, target.eeprom[0x38]); // rest of the file's block
        assertEquals((byte) 0, target.eeprom[200]);     // not erased
    }

    @Test
    public void readFlashToNewHexOrBinaryFile() throws IOException {
        startWith(AvrIspMkII.atmega8(), "ATMEGA8");
        System.arraycopy(pattern(8192, 11), 0, target.flash, 0, 8192);
        saveAs(R.id.buttonRF, "dump", 2);
        // Saving as "dump" with the type at 2 creates dump.hex, which is parsed back into an
        // 8192-byte image.
        assertTrue(message(awaitRun()).contains("Reading 8192 bytes from FLASH - OK\n"));
        assertArrayEquals(target.flash, parseHex(new File(downloads(), "dump.hex"), 8192));
        saveAs(R.id.buttonRF, "dump", 1);
        awaitRun();
        assertArrayEquals(target.flash, Files.readAllBytes(new File(downloads(), "dump.bin").toPath()));

        // dump.hex already exists from the first read, so saving under that exact name ends in a
        // file output error.
        saveAs(R.id.buttonRF, "dump.hex", 2);
        AlertDialog dialog = awaitRun();
        assertEquals("Errors occured!", title(dialog));
        assertTrue(message(dialog).contains("Error: File output error"));
    }

    @Test
    public void readEepromToFile() throws IOException {
        startWith(AvrIspMkII.atmega8(), "ATMEGA8");
        System.arraycopy(pattern(512, 21), 0, target.eeprom, 0, 512);
        saveAs(R.id.buttonRE, "eeprom", 1);
        assertEquals("Information", title(awaitRun()));
        assertArrayEquals(target.eeprom, Files.readAllBytes(new File(downloads(), "eeprom.bin").toPath()));
    }

    @Test
    public void readEndsWithAnErrorWhenAReadBlockOverrunsThePart() {
        startWith(AvrIspMkII.atmega8(), "ATMEGA8");
        main.AvrISPmkII.DeviceXml.Memory.PROG_FLASH = 1000; // not a whole number of 256-byte read blocks
        main.AvrISPmkII.DeviceXml.Memory.EEPROM = 64;       // smaller than one read block
        // The button id in the file name keeps the two saves apart; both reads must fail with the
        // size message.
        for (int button : new int[] {R.id.buttonRF, R.id.buttonRE}) {
            saveAs(button, "part" + button, 1);
            AlertDialog dialog = awaitRun();
            assertEquals("Errors occured!", title(dialog));
            assertTrue(message(dialog).contains("File to large for selected CPU"));
        }
    }

    @Test
    public void flashFileLargerThanThePartIsRefused() throws IOException {
        startWith(AvrIspMkII.atmega8(), "ATMEGA8");
        // 16 bytes at 0x1FF8 run to 0x2007, past the last flash address 0x1FFF of the 8192-byte
        // part, so the write is refused and 0x1FF8 keeps its blank 0xFF.
        pick(R.id.buttonSF, hexFile("big.hex", hexRecords(0x1FF8, pattern(16, 0))), 2);
        assertTrue(message(run(R.id.buttonWF, "Errors occured!")).contains("File to large for selected CPU"));
        assertEquals((byte) 0xFF, target.flash[0x1FF8]);
    }

    @Test
    public void writeBothAndVerifyCallsWithoutButtons() throws IOException {
        // The target is built directly for the ATMEGA328P entry.
        startWith(new AvrIspMkII(new byte[] {0x1E, (byte) 0x95, 0x0F}, 32768, 1024), "ATMEGA328P");
        byte[] code = pattern(300, 2), data = pattern(10, 4);
        pick(R.id.buttonSF, hexFile("app.hex", hexRecords(0x80, code)), 2);
        pick(R.id.buttonSE, write(new File(downloads(), "app.bin"), data), 1);
        // WriteBoth, VerifyFlash and VerifyEeprom are called directly because their buttons only
        // show the demo-limitation dialog, as MainScreenTest shows; each call starts a run that
        // awaitRun waits for.
        main.AvrISPmkII.WriteBoth(false);
        assertEquals("Information", title(awaitRun()));
        assertRange(target.flash, 0x80, code);
        assertRange(target.eeprom, 0, data);
        main.AvrISPmkII.VerifyFlash();
        assertTrue(message(awaitRun()).contains("Matches selected device - OK"));
        main.AvrISPmkII.VerifyEeprom();
        assertTrue(message(awaitRun()).contains("Matches selected device - OK"));
    }

    @Test
    public void detectSetsThePrefixOfTheMatchingPart() {
        startWith(AvrIspMkII.atmega8(), "ATMEGA8");
        // Detect returns true when it has started its run; Prefix is checked only after awaitRun.
        assertTrue(main.AvrISPmkII.Detect());
        awaitRun();
        assertEquals(String.valueOf(0x07931E), main.AvrISPmkII.Prefix); // 1E 93 07, no byte sign-extended
        assertEquals(main.AvrISPmkII.GetPrefixXml(), main.AvrISPmkII.Prefix);
        // PrefixSetInt stores under the prefix plus the key, so GetInt needs the full key to read
        // back 0xE1.
        main.Setup.SetPrefix(main.AvrISPmkII.Prefix);
        main.Setup.PrefixSetInt("fuse", 0xE1);
        assertEquals(0xE1, main.Setup.GetInt(main.AvrISPmkII.Prefix + "fuse", 0));
    }
}
