/*
 * Wraps the app's default SharedPreferences to read and write int and string values, returning the
 * given default for absent keys. The Prefix variants prepend the string set by SetPrefix to each
 * key. Prefix starts empty, so until SetPrefix is called they read and write the same keys as the
 * plain methods.
 */
package com.valnorel.filedyneavrdemo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SETTINGS {

    SharedPreferences prefs = null;

    String Prefix;

    public SETTINGS(Activity act)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(act);
        Prefix = "";
    }

    public void SetPrefix(String str)
    {
        Prefix = str;
    }

    public int GetInt(String name, int def)
    {
        return prefs.getInt(name, def);
    }

    public void SetInt(String name, int val)
    {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(name, val);
        // commit writes synchronously on the calling thread, and every setter here follows the
        // same edit, put, commit pattern.
        ed.commit();
    }

    public String GetString(String name, String def)
    {
        return prefs.getString(name, def);
    }

    public void SetString(String name, String val)
    {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(name, val);
        ed.commit();
    }

    public int PrefixGetInt(String name, int def)
    {
        return prefs.getInt(Prefix + name, def);
    }

    public void PrefixSetInt(String name, int val)
    {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(Prefix + name, val);
        ed.commit();
    }

    public String PrefixGetString(String name, String def)
    {
        return prefs.getString(Prefix + name, def);
    }

    public void PrefixSetString(String name, String val)
    {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(Prefix + name, val);
        ed.commit();
    }
}
