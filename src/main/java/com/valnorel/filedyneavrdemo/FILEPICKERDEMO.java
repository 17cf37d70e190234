package com.valnorel.filedyneavrdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Result extras are OWNER (echoed from the request), FILE (absolute path) and TYPE (0 all files, 1
 * .bin, 2 .hex).
 */
public class FILEPICKERDEMO extends Activity implements View.OnClickListener,AdapterView.OnItemSelectedListener,AdapterView.OnItemClickListener
  {

  protected ListView lv=null;
  protected FileAdapter mAdapter = null;
  protected File mDir;
  protected String[] mExt = null;
  protected int mType = 2;
  protected ArrayList<File> mFiles;
  protected int Owner=0;
  protected boolean Save=false;

  private void SetBtnListener(int id)
    {
    Button btn = (Button)this.findViewById(id);
    btn.setOnClickListener(this);
    }

  private Spinner SetSpinnerList(int id, int list)
    {
    Spinner s = (Spinner)findViewById(id);
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, list, R.layout.spinner_item);
    adapter.setDropDownViewResource(R.layout.spinner_item);
    s.setAdapter(adapter);
    s.setOnItemSelectedListener(this);
    // Position 2 is the .hex entry in onItemSelected. The selection listener sets mExt and mType
    // from it.
    s.setSelection(2); //Set default to the third entry
    return(s);
    }


  @Override
  protected void onCreate(Bundle savedInstanceState)
      {
      super.onCreate(savedInstanceState);
      Intent i = this.getIntent();
      //If the SAVE_FILENAME extra was passed then we know this is a save as dialog
      if(i.hasExtra("SAVE_FILENAME"))
          {
          setContentView(R.layout.filesave);
          setTitle("Save as...");
          this.SetBtnListener(R.id.buttonSave);
          Time now = new Time();
          now.setToNow();
          // The default name is the current date and time as digits with an underscore between
          // them.
          String str = now.format("%Y%m%d_%H%M%S");
          ((EditText)findViewById(R.id.editTextSave)).setText(str);
          Save=true;
          }
      //Otherwise we know this is a open dialog
      else
          {
          setContentView(R.layout.fileopen);
          setTitle("Open file...");
          Save=false;
          }
      //If there is a title associated with the intent then show it
      if(i.hasExtra("TITLE")) setTitle(i.getStringExtra("TITLE"));
      //If an issuer was set then set it.
      if(i.hasExtra("OWNER"))  Owner = i.getIntExtra("OWNER",0);
      this.SetSpinnerList(R.id.spinnerExt,R.array.ExtList);
      // An empty array makes the filter accept every file.
      mExt = new String[0];

      // Browsing starts in the public Downloads directory.
      mDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      mType = 0;
      
      mFiles = new ArrayList<File>();
      lv = (ListView)findViewById(R.id.listView1);
      mAdapter = new FileAdapter(this, mFiles);
      lv.setAdapter(mAdapter);
      lv.setOnItemClickListener(this);
      }

  @Override
  protected void onResume()
    { 
    Refresh();
    super.onResume();
    }

  //************************
  //* Refresh list of entries
  //************************
  public void Refresh()
    {
    mFiles.clear(); // clear out old items
    ExtensionFilenameFilter filter = new ExtensionFilenameFilter(mExt);
    // The ".." entry appears only below the root. Clicking it moves to mDir's parent and does not
    // use the entry's own path.
    if (mDir.getParent() != null) mFiles.add(new File(".."));

    // listFiles returns null for a directory it cannot list, leaving at most the ".." entry.
    File[] f = mDir.listFiles(filter);
    if (f != null && f.length > 0)
        {
        // sort the folder's files alphabetically and by folders first
        for(File s : f) if(s.isHidden()==false) mFiles.add(s);
        // Sorting runs only when the listing is non-empty and includes the ".." entry.
        Collections.sort(mFiles, new FileComparator());
        }
    // notify the change
    mAdapter.notifyDataSetChanged();
    }

  // this comparator lets that folders always are at the top of the list
  private class FileComparator implements Comparator<File>
    {
    public int compare(File f1, File f2)
        {
        if (f1 == f2)
          return 0;
        // Directories come before files, and names compare case-insensitively.
        if (f1.isDirectory() && f2.isFile())
            // show directories above files
          return -1;
        if (f1.isFile() && f2.isDirectory())
            // show files below directories
          return 1;
        // sort the folder's files alphabetically and by folders first
        return f1.getName().compareToIgnoreCase(f2.getName());
      }
    }

  // this file & folder filter will let the user only see certain files,
  // those whose extension has the specified form.
  private class ExtensionFilenameFilter implements FilenameFilter
    {
    private String[] mExtensions;

    public ExtensionFilenameFilter(String[] extensions)
       { super(); mExtensions = extensions; }

    public boolean accept(File dir, String filename)
      {
      // Directories pass any filter so the user can still navigate.
      if (new File(dir, filename).isDirectory())
        {
        // accept directories regardless of their extension
        return true;
        }

      // Show only files with a matching extension, or all files if none given
      if (mExtensions != null && mExtensions.length > 0)
          {
          for (int i = 0; i < mExtensions.length; i++)
            if (filename.toLowerCase().endsWith(mExtensions[i].toLowerCase())) return true;
          return false;
          }
      return true;
      }
   }

  private class FileAdapter extends ArrayAdapter<File>
     {
     private List<File> mObjects;

     public FileAdapter(Context context, List<File> objects)
        {
        super(context, R.layout.fileitem, android.R.id.text1, objects);
        mObjects = objects;
        }

     public View getView(int position, View convertView, ViewGroup parent)
        {
        if (convertView == null)
            {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fileitem, parent, false);
            }

        File file = mObjects.get(position);
        // set file icon
        final ImageView imageView = (ImageView)convertView.findViewById(R.id.fileimage);
        // set file name
        final TextView nameText = (TextView)convertView.findViewById(R.id.filetext);
        // set the more info text
        final TextView sizeText = (TextView)convertView.findViewById(R.id.filesize);
        // ellipsize long filenames adding suspension points
        nameText.setSingleLine(true);
        nameText.setText(file.getName());
        // set the default icons
        if (file.isFile())
            {
            if (file.getName().toLowerCase().endsWith(".hex"))imageView.setImageResource(R.drawable.hex);
            else if (file.getName().toLowerCase().endsWith(".bin"))imageView.setImageResource(R.drawable.bin);
            else imageView.setImageResource(R.drawable.file);
            // format the file size to be more friendly
            long u=file.length();int n = 0;
            // Each unit step divides by 1024 and truncates: 1536 bytes shows "1 kB", 5,000,000
            // shows "4 MB".
            while(u >= 1024){u>>=10;n++;}
            String s = new String() + u;
            switch(n)
              {
              case 0:  s+=" B"; break;
              case 1:  s+=" kB"; break;
              case 2:  s+=" MB"; break;
              // Every step count of 3 or more is labelled GB.
              default: s+=" GB";
              }

            sizeText.setText(s);
            }
        else
            {
            sizeText.setText("");
            if (file.getName().equalsIgnoreCase(".."))imageView.setImageResource(R.drawable.folderup);
            else imageView.setImageResource(R.drawable.folder);
            }
        return(convertView);
        }
    }
             
  
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
      // Positions above 2 leave the filter and type unchanged.
      switch(position)
        {
        case 0:
          mExt = null;
          mType = 0;
          Refresh();
        break;
        case 1:
          mExt = new String[] {".bin"};
          mType = 1;
          Refresh();
        break;
        case 2:
          mExt = new String[] {".hex"};
          mType = 2;
          Refresh();
        }
    }
    

  @Override
  public void onNothingSelected(AdapterView<?> parent)
    {
    }

  @Override
  public void onClick(View v)
    {
    if(v.getId() == R.id.buttonSave)
        {
        String filename;
        EditText et = (EditText)findViewById(R.id.editTextSave);
        if(et.getText() == null) return;
        Intent result = new Intent();
        result.putExtra("OWNER", Owner);
        filename = et.getText().toString();
        //Automatically add the extension
        if(mType == 1 && filename.toLowerCase().endsWith(".bin") == false) filename += ".bin";
        else if(mType == 2 && filename.toLowerCase().endsWith(".hex") == false) filename += ".hex";
        // The saved path is the current directory plus the entered name, or the full path that a
        // tap on a file put in the field.
        result.putExtra("FILE", (filename.startsWith("/") ? "" : mDir.getAbsolutePath() + "/") + filename);
        result.putExtra("TYPE", mType);
        setResult(RESULT_OK, result);
        finish();
        }
    }

  @Override
  public void onBackPressed()
    {
    // No result is set on this path, so the caller receives RESULT_CANCELED.
    finish();
    super.onBackPressed();
    }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
    File f;
    // Get the selected entry
    f = (File)lv.getItemAtPosition(position);
    if(f.isFile())
        {
        if(Save)
            {
            EditText et = (EditText)findViewById(R.id.editTextSave);
            // In save mode, tapping a file copies its path into the name field instead of
            // returning.
            et.setText(f.getAbsolutePath());
            }
        else
            {
            Intent result = new Intent();
            result.putExtra("OWNER", Owner);
            result.putExtra("FILE", f.getAbsolutePath());
            result.putExtra("TYPE", mType);
            setResult(RESULT_OK, result);
            finish();
            }
        }
    else
        {
        if(f.getName().equalsIgnoreCase(".."))
            {
            // At the root there is no parent, so the directory stays as it is.
            if(mDir.getParentFile()!= null) mDir = mDir.getParentFile();
            }
        else mDir = f;
        Refresh();
        }
    }


  public void showToastMessage(String message)
    {
    int duration = Toast.LENGTH_SHORT;
    Toast toast = Toast.makeText(this, message, duration);
    toast.show();
    }
}
