/*
 * Checks the rules that describe parts: HEXBIN number parsing across prefixes and suffixes,
 * DEVICEXML loading of the ATmega8 file into fuse bytes, fuse groups and lock groups, and the
 * round trip between fuse or lock byte values and the views built on the main screen. The last
 * test sets byte values, pushes them to the views, changes some views, and reads the bytes back
 * through AVRISPMKIIDEMO.
 */
package com.valnorel.filedyneavrdemo;

import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PartRulesTest extends AppHarness {

    /**
     * Fails with the input text as the message if parsing fails, so a bad case names itself.
     */
    private static long number(String text) {
        HEXBIN hexBin = new HEXBIN();
        assertTrue(text, hexBin.ConvertString(text));
        return hexBin.getLong();
    }

    @Test
    public void hexbinReadsEveryBaseAndRejectsWrongDigits() {
        assertEquals(31, number("0x1F"));
        assertEquals(31, number("$1f"));
        assertEquals(31, number("1Fh"));
        assertEquals(27, number("0x1b"));
        // The B suffix makes 101B binary, 5, not a hex number.
        assertEquals(5, number("0b101"));
        assertEquals(5, number("101B"));
        // A leading 0 makes 017 octal, 15.
        assertEquals(15, number("017"));
        assertEquals(15, number("17o"));
        assertEquals(200, number("200"));
        assertEquals(0, number("0"));
        HEXBIN hexBin = new HEXBIN();
        hexBin.ConvertString("42");
        // Each rejected string leaves getLong at the last good value, 42, so a failed parse never
        // overwrites the result; 019 fails as octal and 1a as decimal.
        for (String wrong : new String[] {"019", "0b102", "1a", "12g", "", "0x", "0b"}) assertFalse(wrong, hexBin.ConvertString(wrong));
        assertEquals(42, hexBin.getLong());
    }

    @Test
    public void partFileGroupsFuseAndLockSettingsByMask() {
        // DEVICEXML is built on the started activity.
        DEVICEXML part = new DEVICEXML(start());
        assertTrue(part.Load("Devices/atmega8.xml"));
        assertTrue(part.Admin.Valid() && part.IspEnterProgMode.Valid() && part.IspLeaveProgMode.Valid()
                && part.IspChipErase.Valid() && part.IspProgramFlash.Valid() && part.IspProgramEeprom.Valid()
                && part.IspReadFlash.Valid() && part.IspReadEeprom.Valid() && part.IspReadSign.Valid());
        DEVICEXML.FUSEBYTE low = part.FuseList.FuseBytes.get(0);
        assertEquals("LOW", low.Name);
        assertEquals("HIGH", part.FuseList.FuseBytes.get(1).Name);
        List<Integer> masks = new ArrayList<>(), counts = new ArrayList<>(), nValues = new ArrayList<>();
        for (DEVICEXML.FUSEGROUP group : low.Groups) {
            masks.add(group.Mask & 0xFF);
            counts.add(group.Values.size());
            nValues.add(group.nValues());
        }
        // The masks split the low byte into BODLEVEL, BODEN, SUT and CKSEL.
        assertEquals(Arrays.asList(0x80, 0x40, 0x30, 0x0F), masks);
        assertEquals(Arrays.asList(1, 1, 3, 7), counts);
        // nValues is two to the number of mask bits (1 bit 2, 2 bits 4, 4 bits 16), while Values
        // holds only the listed settings.
        assertEquals(Arrays.asList(2, 2, 4, 16), nValues);
        assertEquals(3, part.LockBits.LockBits.Groups.size());
        assertEquals(0x0C, part.LockBits.LockBits.Groups.get(1).Mask);
        // A part file that does not exist makes Load return false.
        assertFalse(new DEVICEXML(main).Load("Devices/none.xml"));
    }

    @Test
    public void fuseAndLockViewsRoundTrip() {
        start();
        select("ATMEGA8");
        AVRISPMKIIDEMO avr = main.AvrISPmkII;
        LinearLayout fuses = main.findViewById(R.id.FuseLayout);
        // Low 0xE1 has bit 6 set, so BODEN is unprogrammed, SUT bits 5-4 are 10 and CKSEL is 0001;
        // high 0xD9 has bit 5 clear, so SPIEN is programmed.
        avr.DeviceXml.FuseList.SetFuseValues(new byte[] {(byte) 0xE1, (byte) 0xD9});
        avr.UpdateFuseViews(fuses);
        assertFalse(((ToggleButton) fuses.getChildAt(1)).isChecked());             // BODEN unprogrammed
        assertEquals(2, ((Spinner) fuses.getChildAt(2)).getSelectedItemPosition()); // SUT 10
        assertEquals(1, ((Spinner) fuses.getChildAt(3)).getSelectedItemPosition()); // CKSEL 0001
        assertTrue(((ToggleButton) fuses.getChildAt(6)).isChecked());              // SPIEN programmed
        // Reading unchanged views gives back the same bytes; with no extended fuse view, FuseExt
        // reads 0xFF.
        avr.UpdateFuse(fuses);
        assertEquals((byte) 0xE1, avr.FuseLow);
        assertEquals((byte) 0xD9, avr.FuseHigh);
        assertEquals((byte) -1, avr.FuseExt);

        ((ToggleButton) fuses.getChildAt(1)).setChecked(true);
        ((Spinner) fuses.getChildAt(3)).setSelection(4);                          // internal RC 8 MHz
        ((ToggleButton) fuses.getChildAt(6)).setChecked(false);
        avr.UpdateFuse(fuses);
        // Programming BODEN clears bit 6 (0xE1 to 0xA1) and CKSEL 0100 replaces the low nibble
        // (0xA4); unprogramming SPIEN sets bit 5 of the high byte (0xD9 to 0xF9).
        assertEquals((byte) 0xA4, avr.FuseLow);
        assertEquals((byte) 0xF9, avr.FuseHigh);

        LinearLayout locks = main.findViewById(R.id.LockLayout);
        avr.DeviceXml.LockBits.SetLockbitsValues((byte) 0xFF);
        avr.UpdateLockViews(locks);
        // Lock 0xFF, nothing programmed, shows as position 0.
        assertEquals(0, ((Spinner) locks.getChildAt(0)).getSelectedItemPosition());
        ((Spinner) locks.getChildAt(0)).setSelection(2);
        avr.UpdateLock(locks);
        // Position 2 of the first lock group clears the two low bits, turning 0xFF into 0xFC.
        assertEquals((byte) 0xFC, avr.LockBits);
    }
}
