/*
 * Lists the subdirectories directly under the external storage root and shows a toast with the
 * name of the entry that is tapped. onCreate reads the folder once through loadFolderContents into
 * a static list that backs the ArrayAdapter. Plain files are filtered out, and a missing or
 * unreadable root gives an empty list.
 */
package com.norsarix.helper;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.norsarix.components.BaseActivity;
import com.norsarix.live.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;

public class FolderBrowser extends BaseActivity {
  private final File rootFolder = new File("" + Environment.getExternalStorageDirectory());
  /**
   * Static, so one list is shared by every instance of the activity; loadFolderContents clears it
   * before refilling.
   */
  private static final ArrayList<String> fileList = new ArrayList<>();
  private ArrayAdapter<String> adapter;
  private String[] files;
  private String selectedPath;


  private void onFileItemClicked(AdapterView<?> parent, View view, int position, long id) {

    // files and fileList hold the same names in the same order, so the tapped position indexes the
    // same entry in both.
    selectedPath = files[position];
    File file = new File(rootFolder, selectedPath);

    if (file.isDirectory()) {
      Toast.makeText(getApplicationContext(), selectedPath, Toast.LENGTH_LONG).show();
    }

  }


  private void loadFolderContents() {
    // mkdirs is attempted first, and exists() then decides whether the folder is listed.
    rootFolder.mkdirs();

    if (rootFolder.exists()) {
      // Keeps only entries that are directories, resolved against the folder being listed.
      FilenameFilter filter = (dir, name) -> new File(dir, name).isDirectory();
      files = rootFolder.list(filter);
      // File.list returns null on an I/O error or when the path is not a directory, so an empty
      // array is used instead.
      if (files == null) {
        files = new String[]{};
      }

    } else {
      files = new String[]{};
    }
    // The adapter shows fileList, so it takes the names just read.
    fileList.clear();
    Collections.addAll(fileList, files);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_file_browser);
    final ListView list = findViewById(R.id.file_browser);
    loadFolderContents();

    // The adapter field is null on each new instance, so a fresh adapter is built over the shared
    // static list.
    if (adapter == null) {
      adapter = new ArrayAdapter<>(getApplicationContext(),
                                   R.layout.object_printout_items, R.id.printout_text,
                                   fileList
      );
    }

    list.setAdapter(adapter);

    list.setOnItemClickListener((parent, view, position, id) -> onFileItemClicked(parent,
                                                                                  view,
                                                                                  position,
                                                                                  id
    ));
  }
}
