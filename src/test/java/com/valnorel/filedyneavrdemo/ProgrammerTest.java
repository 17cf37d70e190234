/*
 * Drives the app's programmer actions through its screen and checks the log shown in the resulting
 * dialog against an AvrIspMkII target whose signature, memory, supply voltage and status the tests
 * set directly. plugInAtmega8 must run before any action that should find the programmer, and
 * getDevice clicks the get-device button, waits for the dialog, checks its title and returns its
 * message. The tests cover a matching and a mismatching signature, chip erase, the error paths,
 * and closing the connection when the activity goes away.
 */
package com.valnorel.filedyneavrdemo;

import android.app.AlertDialog;

import avrisp.AvrIspMkII;
import host.Phone;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProgrammerTest extends AppHarness {
    /**
     * Set by plugInAtmega8; tests change its public fields between actions, and the next action
     * reads the new values.
     */
    private AvrIspMkII target;

    private void plugInAtmega8() {
        target = AvrIspMkII.atmega8().plugIn(app);
    }

    private String getDevice(String expectedTitle) {
        click(R.id.buttonGetDevice);
        AlertDialog dialog = awaitRun();
        assertEquals(expectedTitle, title(dialog));
        return message(dialog);
    }

    @Test
    public void getDeviceReadsAndChecksTheSignature() {
        plugInAtmega8();
        start();
        select("ATMEGA8");
        String log = getDevice("Information");
        assertTrue(log.contains("Found AVRISP_MK2"));
        assertTrue(log.contains("Target voltage = 5.0V - OK"));
        // The target answers 1E 93 07 whatever device is selected, so selecting ATMEGA328P below
        // still reads the signature but then fails the comparison.
        assertTrue(log.contains("Read signature bytes: 1E 93 07 - OK\nMatches selected device - OK"));
        assertTrue(log.contains("Reading fuse bits is only supported in full version."));
        assertTrue(log.contains("Reading lock bits is only supported in full version."));
        assertTrue(log.contains("Device closed - OK"));
        assertEquals(log, text(R.id.editTextInfo));

        select("ATMEGA328P");
        log = getDevice("Errors occured!");
        assertTrue(log.contains("Read signature bytes: 1E 93 07 - OK\nError: Signature dont match"));
    }

    @Test
    public void eraseChipFromTheMenu() {
        plugInAtmega8();
        // Pre-fills 100 FLASH bytes and one EEPROM byte so the erase has something to clear;
        // afterwards every FLASH byte must be 0xFF.
        Arrays.fill(target.flash, 0, 100, (byte) 0x12);
        target.eeprom[7] = 0x34;
        start();
        select("ATMEGA8");
        shadowOf(main).clickMenuItem(R.id.EraseChip);
        AlertDialog dialog = awaitRun();
        assertEquals("Information", title(dialog));
        assertTrue(message(dialog).contains("Erasing chip - OK"));
        for (byte b : target.flash) assertEquals((byte) 0xFF, b);
        assertEquals((byte) 0xFF, target.eeprom[7]);
    }

    @Test
    public void errorsEndInTheErrorDialog() {
        start();
        select("ATMEGA8");
        // No programmer has been plugged in within this test yet, so the open step fails.
        assertTrue(getDevice("Errors occured!").contains("Error: Failed to open AVRISPmkII."));

        plugInAtmega8();
        // vTarget is in tenths of a volt, so 0 is logged as 0.0V and 33 as 3.3V, which only draws
        // a warning; the error then comes from target status 0x10.
        target.vTarget = 0;
        String log = getDevice("Errors occured!");
        assertTrue(log.contains("Error: Target voltage is to low 0.0V\nPlease apply power to AVR Device and try again."));

        target.vTarget = 33;
        target.targetStatus = 0x10;
        log = getDevice("Errors occured!");
        assertTrue(log.contains("WARNING: Target voltage = 3.3V"));
        assertTrue(log.contains("Error: STATUS_TGT_NOT_DETECTED\nDevice closed - OK"));

        target.targetStatus = 0;
        // A 10 percent battery at 3700 mV makes the app abort before opening USB, which the
        // missing "USB Connection opened" confirms.
        Phone.battery(app, 10, 3700);
        log = getDevice("Errors occured!");
        assertTrue(log.contains("Battery charge to low. All actions aborted."));
        assertFalse(log.contains("USB Connection opened"));
    }

    @Test
    public void leavingTheAppClosesAnOpenConnection() {
        plugInAtmega8();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Opens the connection without the buttons, so only the lifecycle teardown below closes
        // it.
        assertTrue(controller.get().AvrISPmkII.Open());
        controller.pause().stop().destroy();
        assertEquals("Connection closed", ShadowToast.getTextOfLatestToast());
        assertFalse(controller.get().AvrISPmkII.IsOpened());
    }
}
