package com.valnorel.filedyneavrdemo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import host.Phone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a user does and drives its screens; the programmer is the stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected MainActivity main;

    @Before
    public void phone() {
        Phone.battery(app, 80, 3900);
    }

    /** MainActivity started as from the launcher, EULA dialog and all. */
    protected MainActivity launch() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** MainActivity started with the EULA accepted by its OK button. */
    protected MainActivity start() {
        launch();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        if (eula != null && eula.isShowing()) eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return main;
    }

    protected void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Chooses a part in the device spinner by its shown name. */
    protected void select(String part) {
        Spinner devices = main.findViewById(R.id.spinnerSelectDevice);
        for (int i = 0; i < devices.getCount(); i++)
            if (devices.getItemAtPosition(i).equals(part)) devices.setSelection(i);
        idle();
        assertTrue(text(R.id.editTextInfo).contains("Device = "));
    }

    protected void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Waits for the worker thread to end, runs its messages and returns the dialog it left. */
    protected AlertDialog awaitRun() {
        long end = System.currentTimeMillis() + 30000;
        while ((boolean) ReflectionHelpers.getStaticField(AVRISPMKIIDEMO.class, "Busy")) {
            assertTrue("run did not end", System.currentTimeMillis() < end);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    protected static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    protected static File downloads() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return dir;
    }

    protected static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); }
        return file;
    }

    /** Presses a file button on the main screen and opens the picker it asked for. */
    protected FILEPICKERDEMO openPicker(int buttonId) {
        click(buttonId);
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        FILEPICKERDEMO picker = Robolectric.buildActivity(FILEPICKERDEMO.class, request).setup().get();
        idle();
        return picker;
    }

    /** Taps the list entry with this name. */
    protected static void tap(FILEPICKERDEMO picker, String name) {
        ListView list = picker.findViewById(R.id.listView1);
        for (int i = 0; i < list.getCount(); i++)
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError(name + " not listed");
    }

    /** Hands the finished picker's result back to MainActivity, as the system does. */
    protected void returnToMain(FILEPICKERDEMO picker) {
        ShadowActivity shadow = shadowOf(picker);
        assertTrue(picker.isFinishing());
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(request);
        shadowOf(main).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Sets the picker's type spinner: 0 all files, 1 .bin, 2 .hex. */
    protected void type(FILEPICKERDEMO picker, int position) {
        ((Spinner) picker.findViewById(R.id.spinnerExt)).setSelection(position);
        idle();
    }

    /** Picks a file in the Downloads folder for a Select button, with the type spinner at type. */
    protected void pick(int buttonId, File file, int type) {
        FILEPICKERDEMO picker = openPicker(buttonId);
        type(picker, type);
        tap(picker, file.getName());
        returnToMain(picker);
    }

    /** Presses a Read button and saves under name with the type spinner at type. */
    protected void saveAs(int buttonId, String name, int type) {
        FILEPICKERDEMO picker = openPicker(buttonId);
        type(picker, type);
        ((TextView) picker.findViewById(R.id.editTextSave)).setText(name);
        picker.findViewById(R.id.buttonSave).performClick();
        returnToMain(picker);
    }

    /** Intel HEX data records, 16 bytes each, for data at address (below 64 kB). */
    protected static String hexRecords(int address, byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < data.length; i += 16) {
            int n = Math.min(16, data.length - i), at = address + i, sum = n + (at >> 8) + at;
            hex.append(String.format(":%02X%04X00", n, at & 0xFFFF));
            for (int k = 0; k < n; k++) {
                hex.append(String.format("%02X", data[i + k]));
                sum += data[i + k];
            }
            hex.append(String.format("%02X\r\n", -sum & 0xFF));
        }
        return hex.toString();
    }

    protected static final String HEX_END = ":00000001FF\r\n";

    /** Memory image of an Intel HEX file's data records, unwritten bytes 0xFF. */
    protected static byte[] parseHex(File file, int size) throws IOException {
        byte[] memory = new byte[size];
        Arrays.fill(memory, (byte) 0xFF);
        for (String line : Files.readAllLines(file.toPath())) {
            int n = Integer.parseInt(line.substring(1, 3), 16), at = Integer.parseInt(line.substring(3, 7), 16);
            if (line.startsWith("00", 7))
                for (int k = 0; k < n; k++) memory[at + k] = (byte) Integer.parseInt(line.substring(9 + 2 * k, 11 + 2 * k), 16);
        }
        return memory;
    }

    /** Bytes whose value follows their address, so that misplaced bytes show. */
    protected static byte[] pattern(int length, int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) data[i] = (byte) (i * 7 + seed + (i >> 8));
        return data;
    }
}
