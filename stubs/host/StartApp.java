/*
 * Launcher: starts the app as a user meets it, MainActivity under Robolectric (the host), with the
 * AVRISP mkII stand-in plugged in (an ATmega8-like target), the phone's battery reported and the
 * storage permission granted as in the application manager; then prints what the screen shows.
 * It does the host's part only. Run by the README's start command, not by the plain test command.
 */
package host;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import avrisp.AvrIspMkII;
import com.valnorel.filedyneavrdemo.MainActivity;
import com.valnorel.filedyneavrdemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Phone.battery(app, 80, 3900);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AvrIspMkII.atmega8().plugIn(app);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("=== Dialog: " + shadowOf(eula).getTitle() + " ===\n" + shadowOf(eula).getMessage());
        Spinner devices = main.findViewById(R.id.spinnerSelectDevice);
        System.out.print("=== " + main.getTitle() + " ===\nDevices:");
        for (int i = 0; i < devices.getCount(); i++) System.out.print(" " + devices.getItemAtPosition(i));
        System.out.println("\nSelected: " + devices.getSelectedItem());
        System.out.println("Buttons: " + labels(main.findViewById(android.R.id.content)));
        System.out.println(((TextView) main.findViewById(R.id.editTextF)).getText() + " | "
                + ((TextView) main.findViewById(R.id.editTextE)).getText());
        System.out.println("Info:\n" + ((TextView) main.findViewById(R.id.editTextInfo)).getText());
    }

    private static String labels(View view) {
        if (view instanceof Button) return "[" + ((TextView) view).getText() + "] ";
        String s = "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s += labels(((ViewGroup) view).getChildAt(i));
        return s;
    }
}
