package com.evmelia.nobi.nobiscasa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows itself as a folder chooser: the current folder's path and its subfolders, ".." goes up.
 * With a file name it also lists the folder's files that end in the extension and has a field for
 * the name; OK then hands folder + "/" + name to the result, otherwise the folder alone.
 */
public class DialogChooseDirectory {

    public interface Result {
        public void onChooseDirectory(String strDirectory);
    }

    private File _dir;
    private String _strExtension;
    private ArrayList<String> _listEntries = new ArrayList<>();
    private ArrayAdapter<String> _adapterEntries;
    private TextView _txtPath;
    private EditText _txtFileName;

    public DialogChooseDirectory(Context context, final Result result, String strStartDir, final String strFileName, String strExtension) {
        _strExtension = strExtension;
        // Without a start folder the dialog opens where Casa's default log files lie.
        if (strStartDir == null) strStartDir = Environment.getExternalStorageDirectory().getPath();
        _dir = new File(strStartDir);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        _txtPath = new TextView(context);
        layout.addView(_txtPath);
        _txtFileName = new EditText(context);
        _txtFileName.setText(strFileName);
        if (strFileName != null) layout.addView(_txtFileName);

        ListView lv = new ListView(context);
        _adapterEntries = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, _listEntries);
        lv.setAdapter(_adapterEntries);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int iPosition, long id) {
                String strEntry = _listEntries.get(iPosition);
                File file = strEntry.equals("..") ? _dir.getParentFile() : new File(_dir, strEntry);
                // A folder is entered, a file only gives its name.
                if (file.isDirectory()) {
                    _dir = file;
                    fillEntries();
                } else _txtFileName.setText(strEntry);
            }
        });
        layout.addView(lv);
        fillEntries();

        new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        String strPath = _dir.getPath();
                        if (strFileName != null) strPath += "/" + _txtFileName.getText().toString();
                        result.onChooseDirectory(strPath);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

    // Fills the list: ".." while there is a parent, the subfolders, then the files with the
    // extension.
    private void fillEntries() {
        _txtPath.setText(_dir.getPath());
        _listEntries.clear();
        ArrayList<String> listFolders = new ArrayList<>();
        ArrayList<String> listFiles = new ArrayList<>();
        File[] files = _dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) listFolders.add(file.getName());
                else if (_strExtension != null && file.getName().endsWith(_strExtension)) listFiles.add(file.getName());
            }
        }
        Collections.sort(listFolders);
        Collections.sort(listFiles);
        if (_dir.getParentFile() != null) _listEntries.add("..");
        _listEntries.addAll(listFolders);
        _listEntries.addAll(listFiles);
        _adapterEntries.notifyDataSetChanged();
    }
}
