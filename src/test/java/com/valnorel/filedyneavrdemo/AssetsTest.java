/*
 * Covers what the app shows from its assets and on first start: the EULA dialog and how accepting,
 * cancelling or pressing Back ends it, the device spinner with the info text and the fuse and lock
 * views built for the chosen part, and the three menu dialogs. Each test drives MainActivity
 * through the AppHarness helpers launch, start, select and idle. Dialog texts are compared with
 * the raw asset files that asset reads.
 */
package com.valnorel.filedyneavrdemo;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AssetsTest extends AppHarness {

    /**
     * Reads the whole asset as UTF-8 so a dialog message can be compared with it exactly;
     * try-with-resources closes the stream.
     */
    private String asset(String name) throws IOException {
        try (InputStream in = app.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void eulaShowsOnFirstStartUntilAccepted() throws IOException {
        launch();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Filedyne AVR Demo V1.0", title(eula));
        assertEquals(asset("eula.txt"), message(eula));
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Clearing the recorded dialogs means that a null latest dialog after the second launch
        // proves no EULA was shown, so the acceptance was remembered.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void eulaCancelOrBackClosesTheApp() {
        launch();
        // The negative button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        // Cancelling is not remembered: a second launch starts unfinished with the EULA up again,
        // and Back on that dialog finishes it too.
        MainActivity second = launch();
        assertFalse(second.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(second.isFinishing());
    }

    @Test
    public void chosenDeviceIsShownStoredAndGetsFuseAndLockViews() {
        start();
        Spinner devices = main.findViewById(R.id.spinnerSelectDevice);
        // ATMEGA328P is at position 0 and ATMEGA8 at position 1; position 1 is what the restart
        // below must restore.
        assertEquals(Arrays.asList("ATMEGA328P", "ATMEGA8"),
                Arrays.asList(devices.getItemAtPosition(0), devices.getItemAtPosition(1)));
        select("ATMEGA8");
        String info = text(R.id.editTextInfo);
        // The battery part comes from the phone() setup in AppHarness, 80% and 3900 mV, shown as
        // 3.9V.
        assertTrue(info.startsWith("Battery level good - 80% 3.9V"));
        assertTrue(info.contains("Device = ATmega8\nSignature bytes = 0x1e9307\nFLASH=8192 EEPROM=512"));
        // LOW: BODLEVEL, BODEN toggles, SUT and CKSEL spinners; HIGH: five toggles, BOOTSZ spinner, BOOTRST toggle
        LinearLayout fuses = main.findViewById(R.id.FuseLayout);
        // One child per fuse group, low byte first, eleven in all, each tagged with a toggle or
        // spinner id.
        int[] kinds = {R.id.FuseTOGGLE, R.id.FuseTOGGLE, R.id.FuseSPINNER, R.id.FuseSPINNER, R.id.FuseTOGGLE,
                R.id.FuseTOGGLE, R.id.FuseTOGGLE, R.id.FuseTOGGLE, R.id.FuseTOGGLE, R.id.FuseSPINNER, R.id.FuseTOGGLE};
        assertEquals(kinds.length, fuses.getChildCount());
        for (int i = 0; i < kinds.length; i++) assertEquals(kinds[i], fuses.getChildAt(i).getId());
        assertEquals("Brown-out detection level 4.0 V (BODLEVEL) (H)", ((ToggleButton) fuses.getChildAt(0)).getText());
        LinearLayout locks = main.findViewById(R.id.LockLayout);
        assertEquals(3, locks.getChildCount());
        // The third lock view is a spinner with four choices.
        assertEquals(4, ((Spinner) locks.getChildAt(2)).getCount());

        // A second start builds a new MainActivity, so the ATMEGA8 selection and its info text can
        // only come from stored settings.
        start();
        assertEquals(1, ((Spinner) main.findViewById(R.id.spinnerSelectDevice)).getSelectedItemPosition());
        assertTrue(text(R.id.editTextInfo).contains("Device = ATmega8"));
    }

    @Test
    public void menuShowsHelpEulaAndAbout() throws IOException {
        start();
        // Each menu click opens a new dialog, so the latest dialog is read again after every
        // click.
        shadowOf(main).clickMenuItem(R.id.help);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Help", title(help));
        assertEquals(asset("help.txt"), message(help));
        shadowOf(main).clickMenuItem(R.id.eula);
        assertEquals(asset("eula.txt"), message(ShadowAlertDialog.getLatestAlertDialog()));
        shadowOf(main).clickMenuItem(R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About...", title(about));
        // Only the start of the About text is fixed; the compile time after it varies between
        // builds.
        assertTrue(message(about).startsWith("Filedyne AVR Demo\nVersion: V1.0\nCompiled: "));
    }
}
