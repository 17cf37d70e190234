/*
 * Checks how FILEPICKERDEMO lists folders and files, filters them by type, draws icons and sizes,
 * and what it hands back for an open, a save or Back. makeFolder builds a proj folder under
 * Downloads with two folders, files of several types and sizes, a hidden file and two large sparse
 * files, then grants storage and starts the main screen. Each test opens the picker from a
 * main-screen button, moves through folders by tapping entries, and reads the result intent or the
 * main screen's text.
 */
package com.valnorel.filedyneavrdemo;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilePickerTest extends AppHarness {
    private File folder;

    private void makeFolder() throws IOException {
        folder = new File(downloads(), "proj");
        new File(folder, "Zeta").mkdirs();
        new File(folder, "alpha").mkdirs();
        write(new File(folder, "b.hex"), new byte[100]);
        write(new File(folder, "A.bin"), new byte[1536]);
        write(new File(folder, "c.txt"), new byte[3]);
        write(new File(folder, ".hidden.hex"), new byte[1]);
        // setLength makes the 5,000,000-byte and 3 GiB files without writing their data; 3L << 30
        // must be a long because 3 GiB is past the int range.
        try (RandomAccessFile big = new RandomAccessFile(new File(folder, "big.bin"), "rw")) { big.setLength(5_000_000); }
        try (RandomAccessFile huge = new RandomAccessFile(new File(folder, "huge.bin"), "rw")) { huge.setLength(3L << 30); }
        grantStorage();
        start();
    }

    /**
     * Names in the order the list shows them.
     */
    private static List<String> names(FILEPICKERDEMO picker) {
        ListView list = picker.findViewById(R.id.listView1);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((File) list.getItemAtPosition(i)).getName());
        return names;
    }

    @Test
    public void listsFoldersFirstThenFilesByNameAndFiltersByType() throws IOException {
        makeFolder();
        FILEPICKERDEMO picker = openPicker(R.id.buttonSF);
        tap(picker, "proj");
        // Opened from the flash Select button the list starts filtered to .hex: ".." first, then
        // folders ignoring case (alpha before Zeta), then b.hex; .hidden.hex is never listed.
        assertEquals(Arrays.asList("..", "alpha", "Zeta", "b.hex"), names(picker));
        type(picker, 0);
        // With all types shown, files sort ignoring case: A.bin before b.hex.
        assertEquals(Arrays.asList("..", "alpha", "Zeta", "A.bin", "b.hex", "big.bin", "c.txt", "huge.bin"), names(picker));
        String[] icons = {"folderup", "folder", "folder", "bin", "hex", "bin", "file", "bin"};
        // Sizes are rounded down in steps of 1024: 1536 B is 1 kB, 5,000,000 B is 4 MB (4.77) and
        // 3 << 30 B is 3 GB; folder rows have no size.
        String[] sizes = {"", "", "", "1 kB", "100 B", "4 MB", "3 B", "3 GB"};
        ListView list = picker.findViewById(R.id.listView1);
        for (int i = 0; i < icons.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The icon is identified by the resource entry name of the drawable's resource id.
            int icon = shadowOf(((ImageView) row.findViewById(R.id.fileimage)).getDrawable()).getCreatedFromResId();
            assertEquals(icons[i], picker.getResources().getResourceEntryName(icon));
            assertEquals(sizes[i], ((TextView) row.findViewById(R.id.filesize)).getText().toString());
        }
        // Type 1 keeps only .bin files but still lists every folder.
        type(picker, 1);
        assertEquals(Arrays.asList("..", "alpha", "Zeta", "A.bin", "big.bin", "huge.bin"), names(picker));
    }

    @Test
    public void tapOnFileReturnsItToTheMainScreen() throws IOException {
        makeFolder();
        FILEPICKERDEMO picker = openPicker(R.id.buttonSF);
        tap(picker, "proj");
        // Tapping a file finishes the picker at once, with RESULT_OK, the OWNER code 1000 of the
        // flash Select request, and TYPE 2 for the .hex filter.
        tap(picker, "b.hex");
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(1000, result.getIntExtra("OWNER", 0));
        assertEquals(2, result.getIntExtra("TYPE", -1));
        returnToMain(picker);
        assertEquals(new File(folder, "b.hex").getAbsolutePath(), text(R.id.editTextF));
    }

    @Test
    public void saveReturnsFolderAndNameWithExtension() throws IOException {
        makeFolder();
        FILEPICKERDEMO picker = openPicker(R.id.buttonRF);
        TextView name = picker.findViewById(R.id.editTextSave);
        // The save name starts out as eight digits, an underscore and six digits.
        assertTrue(name.getText().toString().matches("\\d{8}_\\d{6}"));
        tap(picker, "proj");
        // ".." goes up to Downloads, where proj is listed again.
        tap(picker, "..");
        assertTrue(names(picker).contains("proj"));
        tap(picker, "proj");
        tap(picker, "b.hex");
        // In save mode, tapping a file does not finish the picker; it puts the file's full path in
        // the name field.
        assertEquals(new File(folder, "b.hex").getAbsolutePath(), name.getText().toString());
        picker.findViewById(R.id.buttonSave).performClick();
        // A name that is already a full path comes back unchanged in FILE.
        assertEquals(new File(folder, "b.hex").getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("FILE"));
        type(picker, 1);
        name.setText("dump");
        picker.findViewById(R.id.buttonSave).performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(1002, result.getIntExtra("OWNER", 0));
        // A bare name gets the current folder and the extension of type 1, giving dump.bin; OWNER
        // 1002 is the flash Read request.
        assertEquals(folder.getAbsolutePath() + "/dump.bin", result.getStringExtra("FILE"));
        assertEquals(1, result.getIntExtra("TYPE", -1));
    }

    @Test
    public void backReturnsNothing() throws IOException {
        makeFolder();
        FILEPICKERDEMO picker = openPicker(R.id.buttonSE);
        // Back finishes with RESULT_CANCELED, so the EEPROM field keeps its initial text.
        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        returnToMain(picker);
        assertEquals("Select EEPROM file...", text(R.id.editTextE));
    }
}
