/*
 * Shows a license dialog once per installed version code. It builds a preference key from the
 * prefix and the package's version code and shows nothing if that key is already true. Otherwise
 * it reads the eula.txt asset and shows it in an alert: OK stores the key so later calls skip the
 * dialog until the version code changes, while Cancel or Back finishes the owning activity.
 */
package com.valnorel.filedyneavrdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStream;

public class EULA
  {
  private String EULA_PREFIX = "eula_";
  private Activity mActivity;

  public EULA(Activity context)
     { mActivity = context; }

  /**
   * Returns null, after printing the stack trace, if the package manager cannot find this app's
   * own package name.
   */
  private PackageInfo getPackageInfo()
    {
    PackageInfo pi = null;
    try
       {
       pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), PackageManager.GET_ACTIVITIES);
       }
     catch (PackageManager.NameNotFoundException e)
       { e.printStackTrace(); }
    return pi;
    }

  public void show()
    {
    PackageInfo versionInfo = getPackageInfo();
    // The version code is part of the key, for example version code 12 gives "eula_12", so each
    // new version code shows the dialog again.
    final String eulaKey = EULA_PREFIX + versionInfo.versionCode;
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
    boolean hasBeenShown = prefs.getBoolean(eulaKey, false);
    if(hasBeenShown == false)
      {
      // Show the Eula
      String title = mActivity.getString(R.string.app_name) + " V" + versionInfo.versionName;
      
      AssetManager assetManager = mActivity.getResources().getAssets();

      // This text stays as the message if opening or reading the asset throws.
      String message = "Error: Failed to load assets";
      InputStream ims = null;
      try
        {
        ims = assetManager.open("eula.txt");
        int size = ims.available();
        byte[] buffer = new byte[size];
        ims.read(buffer);
        message = new String(buffer,"UTF-8");
        ims.close();
        }
      catch (IOException e)
        { e.printStackTrace(); }

      //Build the box and output it to the user

      AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
          .setTitle(title)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
            public void onClick(DialogInterface dialog, int which)
              {
              // Mark this version as read.
              SharedPreferences.Editor editor = prefs.edit();
              editor.putBoolean(eulaKey, true);
              // commit writes the flag synchronously, so the next show call sees it.
              editor.commit();
              dialog.dismiss();
              }
            })
            
          .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
            // Cancel never stores the flag, so the dialog shows again the next time show is
            // called.
            public void onClick(DialogInterface dialog, int which)
              {
              // Close the activity as they have declined the EULA
              mActivity.finish();
              }
            })
          .setOnKeyListener(new DialogInterface.OnKeyListener()
            {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
              {
              if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                  // Close the activity as they have declined the EULA
                  mActivity.finish();
              }
                // Returning true for every key consumes all keys, so Back finishes the activity
                // rather than only dismissing the dialog.
                return true;
              }
            });
      builder.create().show();
      }
    }
  }
