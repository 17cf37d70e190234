/*
 * Checks the main screen once the EULA is accepted: every job button shown with the initial file
 * texts, the toasts of the verify toggle, the demo-limitation dialog on four buttons, the storage
 * permission gate in front of the file buttons, and how the Auto toggles map to the bits of one
 * int.
 */
package com.valnorel.filedyneavrdemo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppHarness {

    @Test
    public void startShowsButtonsAndDeviceList() {
        start();
        int[] buttons = {R.id.buttonGetDevice, R.id.buttonWriteFuseLock, R.id.buttonWF, R.id.buttonRF, R.id.buttonVF,
                R.id.buttonSF, R.id.buttonWE, R.id.buttonRE, R.id.buttonVE, R.id.buttonSE, R.id.buttonWriteBoth,
                R.id.VerifyBoth};
        // isShown is true only if the view and each of its ancestors are visible.
        for (int id : buttons) assertTrue(main.findViewById(id).isShown());
        assertTrue(((Spinner) main.findViewById(R.id.spinnerSelectDevice)).getCount() > 0);
        assertEquals("Select FLASH file...", text(R.id.editTextF));
        assertEquals("Select EEPROM file...", text(R.id.editTextE));
    }

    @Test
    public void verifyToggleReportsItsState() {
        start();
        click(R.id.VerifyBoth);
        // Each click flips the toggle and the toast names the new state; it starts off, so the
        // first click turns it on.
        assertEquals("Verify is ON", ShadowToast.getTextOfLatestToast());
        click(R.id.VerifyBoth);
        assertEquals("Verify is OFF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void demoLimitedButtonsShowFullVersionDialog() {
        start();
        // These four buttons show the dialog instead of starting a job.
        for (int id : new int[] {R.id.buttonVF, R.id.buttonVE, R.id.buttonWriteBoth, R.id.buttonWriteFuseLock}) {
            click(id);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Demo limitation...", title(dialog));
            assertTrue(message(dialog).contains("full version"));
        }
    }

    @Test
    public void fileButtonsWaitForStoragePermission() {
        start();
        // Starting the activity asks for write storage permission.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        click(R.id.buttonSF);
        assertEquals("Storage permission needed", title(ShadowAlertDialog.getLatestAlertDialog()));
        // Drains every started intent; any that remains must lack a component, so without the
        // permission no picker was ever started.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; )
            assertNull(started.getComponent()); // permission requests only, no picker

        grantStorage();
        click(R.id.buttonSF);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FILEPICKERDEMO.class.getName(), open.getComponent().getClassName());
        // OWNER 1000 marks the flash Select request, which carries no save name.
        assertEquals(1000, open.getIntExtra("OWNER", 0));
        assertFalse(open.hasExtra("SAVE_FILENAME"));
        click(R.id.buttonRF);
        Intent save = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(1002, save.getIntExtra("OWNER", 0));
        // Only the flash Read request, OWNER 1002, carries SAVE_FILENAME.
        assertTrue(save.hasExtra("SAVE_FILENAME"));
    }

    @Test
    public void autoTogglesFollowTheirBits() {
        start();
        // 0x89 sets bits 0, 3 and 7, and exactly three toggles come on: flash, lock and verify.
        main.SetAuto(0x89);
        assertTrue(((ToggleButton) main.findViewById(R.id.AutoFlash)).isChecked());
        assertFalse(((ToggleButton) main.findViewById(R.id.AutoEeprom)).isChecked());
        assertFalse(((ToggleButton) main.findViewById(R.id.AutoFuse)).isChecked());
        assertTrue(((ToggleButton) main.findViewById(R.id.AutoLock)).isChecked());
        assertTrue(((ToggleButton) main.findViewById(R.id.VerifyBoth)).isChecked());
        ((ToggleButton) main.findViewById(R.id.AutoEeprom)).setChecked(true);
        // Checking AutoEeprom adds 0x02: 0x89 | 0x02 = 0x8B.
        assertEquals(0x8B, main.ReadAuto());
    }
}
