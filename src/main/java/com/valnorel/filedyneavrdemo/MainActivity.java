/*
 * Main screen of an AVR programmer front end. It builds the device spinner from asset files, wires
 * buttons and menu items to an AVRISPMKIIDEMO instance, and shows that object's log text. Output
 * reaches the views through mHandler, which is created before AvrISPmkII because the
 * AVRISPMKIIDEMO constructor receives it; message 1 refreshes the log and message 4 ends an
 * operation with a dialog. Buttons that use storage call PERMISSION.RequestPermission first and
 * stop if it returns true. Chosen files come back through onActivityResult, and the selected
 * device index persists in SETTINGS under the key cpudef.
 */
package com.valnorel.filedyneavrdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the click listener for every button registered through SetBtnListener and as the
 * spinner's selection listener, so both kinds of event are dispatched below by view id or by
 * spinner position.
 */
public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /* Member variables */
    public AVRISPMKIIDEMO AvrISPmkII;
    /**
     * Set in onCreate and handed to the AVRISPMKIIDEMO constructor; it is null before that point.
     */
    Handler mHandler = null;
    /**
     * Asset file names from the Devices folder, looked up by spinner position in onItemSelected;
     * it stays null if the folder listing threw.
     */
    public List<String> PartDescriptorFiles = null;
    boolean Detected = false;
    /**
     * Must exist before SetDeviceList runs, because that method reads the saved device index from
     * it.
     */
    public SETTINGS Setup = null;

    /**
     * Carried across activity recreation through onSaveInstanceState and the read from
     * savedInstanceState in onCreate.
     */
    public int CurrentView;

    String DemoTitle = "Demo limitation...";
    String PermissionTitle = "Storage permission needed";
    String PermissionText = "This function needs access to storage. Activate storage permission in application manager.";

    /**
     * Built during field initialization, so it captures this activity before onCreate runs;
     * PERMISSION stores the activity in a static field.
     */
    PERMISSION Permission = new PERMISSION(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Open handle for settings
        Setup = new SETTINGS(this);

        // Load the user interface
        setContentView(R.layout.activity_main);

        // Set up the sub system
        SetDeviceList(R.id.spinnerSelectDevice);

        // Set listener for buttons
        SetBtnListener(R.id.buttonGetDevice);
        SetBtnListener(R.id.buttonWriteFuseLock);

        SetBtnListener(R.id.buttonWF);
        SetBtnListener(R.id.buttonRF);
        SetBtnListener(R.id.buttonVF);
        SetBtnListener(R.id.buttonSF);

        SetBtnListener(R.id.buttonWE);
        SetBtnListener(R.id.buttonRE);
        SetBtnListener(R.id.buttonVE);
        SetBtnListener(R.id.buttonSE);

        SetBtnListener(R.id.VerifyBoth);

        SetBtnListener(R.id.buttonWriteBoth);

        // Restore the current view
        if(savedInstanceState != null) CurrentView = savedInstanceState.getInt("CurrentView");

        // Handler to serialize log output from worker thread
        // mHandler is responsible for displaying the log
        // Since we can't touch UI stuff from a thread, updates are sent with sendMessage
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // msg.what 1 copies the whole AvrISPmkII.log into the log view and keeps the
                // screen awake. Code 4 releases that flag and shows the full log in a dialog,
                // picked by TC.bFail. Any other code reaches only the base handler.
                switch (msg.what) {
                    case 1:
                    {
                        // Write log
                        TextView Info = (TextView) findViewById(R.id.editTextInfo);
                        // The text is replaced, not appended, so the view always mirrors the
                        // complete log string.
                        Info.setText(AvrISPmkII.log);
                        // Scroll to the end
                        ScrollView scrollView = (ScrollView) findViewById(R.id.ScrollView1);
                        scrollView.fullScroll(View.FOCUS_DOWN);
                        // Keep screen on
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                    }
                    case 4:
                        // Allow screen to turn off
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // bFail selects the error dialog; only the success path scrolls back to
                        // the top, so the log then starts at its first line.
                        if(AvrISPmkII.TC.bFail)
                        {
                            MessageBoxERROR("Errors occured!", AvrISPmkII.log);
                        }
                        else
                        {
                            MessageBoxOK("Information", AvrISPmkII.log);
                            // Scroll to the top
                            ScrollView scrollView = (ScrollView) findViewById(R.id.ScrollView1);
                            scrollView.fullScroll(View.FOCUS_UP);
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // Create AVRISPMKIIDEMO object
        AvrISPmkII = new AVRISPMKIIDEMO(this, mHandler);

        // if first time - show eula
        EULA eula = new EULA(this);
        eula.show();

        // Ask for storage permission
        Permission.RequestPermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item clicks
        int id = item.getItemId();

        // Items handled here return true to consume the click; any other id is passed to the base
        // class.
        switch(id)
        {
            case R.id.eula :
                showEula();
                return true;
            case R.id.about :

                showAbout();
                return true;
            case R.id.help :
                showHelp();
                return true;
            case R.id.EraseChip :
                // Reachable only from the menu, and unlike the storage buttons it runs without a
                // permission check.
                AvrISPmkII.EraseChip();
                return true;
            default :
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // Show help from asset folder
    public void showHelp()
    {
        AssetManager assetManager = getResources().getAssets();
        String data = "Error: Failed to load assets";
        InputStream inputStream = null;
        try {
            // The buffer is sized from available() and decoded as UTF-8. On IOException the
            // placeholder text set above is what the dialog shows.
            inputStream = assetManager.open("help.txt");
            int msize = inputStream.available();
            byte[] buffer = new byte[msize];
            inputStream.read(buffer);
            data = new String(buffer, "UTF-8");
            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        MessageBoxOK("Help", data);
    }

    // Show eula from asset folder
    public void showEula()
    {
        AssetManager assetManager = getResources().getAssets();
        String data = "Error: Failed to load assets";
        InputStream inputStream = null;
        try {
            // Same loading path as showHelp, using the licence asset instead.
            inputStream = assetManager.open("eula.txt");
            int msize = inputStream.available();
            byte[] buffer = new byte[msize];
            inputStream.read(buffer);
            data = new String(buffer, "UTF-8");
            inputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        MessageBoxOK("End User Licence Agreement (EULA)", data);
    }

    // Builds version string
    public String VersionString()
    {
        PackageInfo pInfo = null;
        try
        {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // Yields, for example, V1.4 when versionName is 1.4.
        return "V" + pInfo.versionName;
    }

    // Display app information infos
    public void showAbout()
    {
        // Build date and time
        String date = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault()).format(new Date(1539205124486L));
        // Build version
        String AppVersion = getString(R.string.app_name) + "\nVersion: " + VersionString() + "\nCompiled: " + date + "\nwww.vendor.example\n";
        // The text joins the app name, the version string, and a date formatted from a fixed
        // millisecond constant in the device's default time zone.
        MessageBoxOK("About...", AppVersion);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // The toast appears only when Close returns true.
        if(AvrISPmkII.Close() == true)
        {
            showToastMessage("Connection closed");
        }

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Apply saved instance state.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back when savedInstanceState is not null.
        outState.putInt("CurrentView", CurrentView);
    }

    private void SetBtnListener(int id)
    {
        final Button btn = (Button) findViewById(id);
        // Every id passed in must be a Button in activity_main, a ToggleButton included, or the
        // cast or the null view fails.
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        ToggleButton btn;
        switch (view.getId())
        {
            case R.id.buttonGetDevice:
                // Read signature, fuse and lock bits from device
                AvrISPmkII.TC.Clear();
                // TC is cleared first, so RunThread starts with only the signature, fuse and lock
                // read flags set.
                AvrISPmkII.TC.bReadSign = true;
                AvrISPmkII.TC.bReadFuse = true;
                AvrISPmkII.TC.bReadLock = true;
                AvrISPmkII.RunThread();
                break;

            case R.id.buttonSF:
            // Select flash source file
                if (Permission.RequestPermission())
                {
                    // RequestPermission returns true when, on API 23 or later, write storage
                    // access is not granted and a request has just been issued. The action is then
                    // skipped, and the user must press the button again after granting access.
                    MessageBoxOK(PermissionTitle, PermissionText);
                    break;
                }

                AvrISPmkII.SelectFlash();
                break;

            case R.id.buttonWF:
                // Write flash range to device
                btn = (ToggleButton) findViewById(R.id.VerifyBoth);
                if (Permission.RequestPermission())
                {
                    MessageBoxOK(PermissionTitle, PermissionText);
                    break;
                }

                // The current state of the VerifyBoth toggle is passed as WriteFlash's flag;
                // WriteEeprom below gets the same value.
                AvrISPmkII.WriteFlash(btn.isChecked());
                break;

            case R.id.buttonRF:
                // Read flash from device to file
                if (Permission.RequestPermission())
                {
                    MessageBoxOK(PermissionTitle, PermissionText);
                    break;
                }

                AvrISPmkII.ReadFlash();
                break;

            case R.id.buttonVF:
                // Verify flash range with device
                MessageBoxOK(DemoTitle, "Verify is supported in full version.");
                break;

            case R.id.buttonWE:
                // Write eeprom to device
                btn = (ToggleButton) findViewById(R.id.VerifyBoth);
                if (Permission.RequestPermission())
                {
                    MessageBoxOK(PermissionTitle, PermissionText);
                    break;
                }

                AvrISPmkII.WriteEeprom(btn.isChecked());
                break;

            case R.id.buttonSE:
                // Select eeprom file
                if (Permission.RequestPermission())
                {
                    MessageBoxOK(PermissionTitle, PermissionText);
                    break;
                }

                AvrISPmkII.SelectEeprom();
                break;

            case R.id.buttonVE:
                // Verify eeprom with device
                MessageBoxOK(DemoTitle, "Verify is supported in full version.");
                break;

            case R.id.buttonRE:
                // Read eeprom to file
                if (Permission.RequestPermission())
                {
                    MessageBoxOK(PermissionTitle, PermissionText);
                    break;
                }

                AvrISPmkII.ReadEeprom();
                break;

            case R.id.VerifyBoth:
                btn = (ToggleButton) findViewById(R.id.VerifyBoth);
                if (btn.isChecked())
                {
                    showToastMessage("Verify is ON");
                }
                else
                {
                    showToastMessage("Verify is OFF");
                }

                break;

            case R.id.buttonWriteBoth:
                MessageBoxOK(DemoTitle,  "Auto is supported in full version only.");
                break;

            case R.id.buttonWriteFuseLock:
                MessageBoxOK(DemoTitle, "Writing fuse and lock bits is supported in full version.");
                break;

            default:
                showToastMessage("Not implemented yet..");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // FileNameHandler returns true when it has taken this result. Both file fields are then
        // refreshed, since either selection may have changed. A null name restores the prompt
        // text.
        if (AvrISPmkII.FileNameHandler(requestCode, resultCode, data))
        {
            TextView Field = (TextView) findViewById(R.id.editTextF);
            if(AvrISPmkII.FileNameWriteFlash != null)
            {
                Field.setText(AvrISPmkII.FileNameWriteFlash);
            }
            else
            {
                Field.setText("Select FLASH file...");
            }

            Field = (TextView) findViewById(R.id.editTextE);
            if(AvrISPmkII.FileNameWriteEeprom != null)
            {
                Field.setText(AvrISPmkII.FileNameWriteEeprom);
            }
            else
            {
                Field.setText("Select EEPROM file...");
            }
        }

    }

    /**
     * Fills the spinner from the asset folder Devices and returns it, or returns null when the
     * listing threw. Each file name goes into PartDescriptorFiles. The shown label is the text
     * before the first dot, upper-cased: abc.def shows as ABC. A name with no dot, or whose first
     * dot is at index 0, gets no label. The saved cpudef index is applied last.
     */
    private Spinner SetDeviceList(int id)
    {
        List<String> list = null;

        AssetManager assetManager = getResources().getAssets();

        // Load dropdownlist content on Activity creation
        String[] deviceNames = null;
        try {
            deviceNames = assetManager.list("Devices");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if(deviceNames != null)
        {
            list = new ArrayList<String>();
            PartDescriptorFiles = new ArrayList<String>();

            for(int i = 0; i < deviceNames.length; i++) {
                // Add to machine readable array - filename
                PartDescriptorFiles.add(deviceNames[i]);
                // Prepare user readable string
                int ind = deviceNames[i].indexOf('.',0);
                if (ind > 0)
                {
                    String s = deviceNames[i].substring(0, ind);
                    list.add(s.toUpperCase());
                }
            }

            Spinner spinner = (Spinner) findViewById(id);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, list);
            dataAdapter.setDropDownViewResource(R.layout.spinner_item);
            spinner.setAdapter(dataAdapter);
            spinner.setOnItemSelectedListener(this);
            // The selection leads to onItemSelected, which uses AvrISPmkII; onCreate creates that
            // object only after this method returns.
            spinner.setSelection(Setup.GetInt("cpudef", 0));
            return spinner;
        }
        return null;
    }

    // Spinner selection event handler
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
    {
        String Name;
        TextView Info = (TextView) findViewById(R.id.editTextInfo);
        // Show feedback while loading device data
        Info.setText("Loading...");

        // Read selected device descriptor, update variable and internal settings for device
        Name = PartDescriptorFiles.get(position);
        // The position is saved before loading. The same entry is therefore reselected on the next
        // start even if SetDevice fails.
        Setup.SetInt("cpudef", position);
        // The path is relative to the asset root, e.g. Devices/abc.def. On failure the Loading
        // text stays in place, and the fuse and lock views are rebuilt either way.
        if( AvrISPmkII.SetDevice("Devices/" + Name) )
        {
            // Show updated device info
            Info.setText(AvrISPmkII.Battery.Status() + AvrISPmkII.GetDeviceInfo());
        }
        // Update fuseviews
        LinearLayout FuseLayout = (LinearLayout) findViewById(R.id.FuseLayout);
        // Cleared first so that views from the previously selected device do not remain beside the
        // new ones.
        FuseLayout.removeAllViews();
        AvrISPmkII.CreateFuseViews(FuseLayout);

        // Update lockviews
        LinearLayout LockLayout = (LinearLayout) findViewById(R.id.LockLayout);
        LockLayout.removeAllViews();
        AvrISPmkII.CreateLockViews(LockLayout);

        return ;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    /**
     * Packs the toggles into a bit mask: 1 is flash, 2 eeprom, 4 fuse, 8 lock and 0x80 verify.
     * With only flash and verify on, the result is 0x81, which is 129.
     */
    public int ReadAuto()
    {
        // Read toggle buttons
        int Auto = 0;
        ToggleButton btn = (ToggleButton) findViewById(R.id.AutoFlash);
        if (btn.isChecked()) Auto |= 1;

        btn = (ToggleButton) findViewById(R.id.AutoEeprom);
        if (btn.isChecked()) Auto |= 2;

        btn = (ToggleButton) findViewById(R.id.AutoFuse);
        if (btn.isChecked()) Auto |= 4;

        btn = (ToggleButton) findViewById(R.id.AutoLock);
        if (btn.isChecked()) Auto |= 8;

        btn = (ToggleButton) findViewById(R.id.VerifyBoth);
        if (btn.isChecked()) Auto |= 0x80;

        return Auto;
    }

    /**
     * Inverse of ReadAuto: each toggle is checked exactly when its bit is set, so
     * SetAuto(ReadAuto()) leaves all five unchanged. Bits 0x10 to 0x40 are ignored.
     */
    public void SetAuto(int Auto)
    {
        // Set toggle buttons
        ToggleButton btn = (ToggleButton) findViewById(R.id.AutoFlash);
        btn.setChecked((Auto & 1) == 1);

        btn = (ToggleButton) findViewById(R.id.AutoEeprom);
        btn.setChecked((Auto & 2) == 2);

        btn = (ToggleButton) findViewById(R.id.AutoFuse);
        btn.setChecked((Auto & 4) == 4);

        btn = (ToggleButton) findViewById(R.id.AutoLock);
        btn.setChecked((Auto & 8) == 8);

        btn = (ToggleButton) findViewById(R.id.VerifyBoth);
        btn.setChecked((Auto & 0x80) == 0x80);
    }

    // General purpose toast message service
    public void showToastMessage(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * show returns at once without waiting for the user. The empty listener means the positive
     * button only dismisses the dialog. MessageBoxERROR differs only in its alert icon.
     */
    public void MessageBoxOK(String title, String message)
    {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set dialog message
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

// set positive button: Yes message
        alertDialogBuilder.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            }
        });

        // show alert
        alertDialogBuilder.show();
    }

    public void MessageBoxERROR(String title, String message)
    {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set dialog message
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

// set positive button: Yes message
        alertDialogBuilder.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            }
        });

        // show alert
        alertDialogBuilder.show();
    }

}
