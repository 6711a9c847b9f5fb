/*
 * Gives two buttons: one searches external storage for files ending in ".aasf" and lists their
 * names in a pick dialog, and the other writes the text view's content to "data.txt" in the app
 * folder. On API 23 and up, each button first checks its storage permission and requests it if it
 * is denied. onRequestPermissionsResult handles only the write code, repeating the write when that
 * permission is granted. writeTextFile creates the folder, replaces the file and reports the
 * outcome with a toast and a boolean.
 */
package com.soltenix.ameenstock_taking.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.soltenix.ameenstock_taking.R;
import com.soltenix.ameenstock_taking.common.AppUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class decrabtionActivity extends AppCompatActivity {

    Button selectFileButton, exportButton;
    TextView contentView;


    /**
     * Keeps the text after the last '/' of each path, so "/storage/emulated/0/a/b.aasf" becomes
     * "b.aasf". The order matches the input, so dialog index i refers to files[i].
     */
    private ArrayList<String> toFileNames(ArrayList<String> files)
    {
        ArrayList<String> ret=new ArrayList<>();
        for(String file: files)    {
            String[] temp = file.split("/");
            ret.add(temp[temp.length-1]);
        }
        return ret;
    }

    /**
     * Walks the tree depth first and collects the paths that end in ".aasf", matched
     * case-sensitively, so "x.AASF" is skipped. If an exception is thrown, such as when listFiles
     * returns null for an unreadable folder, the error is logged and the paths found so far in
     * that call are returned.
     */
    private ArrayList<String> findAasfFiles(File[] files) {
        ArrayList<String> ret = new ArrayList<>();
        try {
            for (File f : files)
                if (f.isDirectory()) {
                    ret.addAll(findAasfFiles(f.listFiles()));
                } else if (f.getPath().endsWith(".aasf")) {
                    ret.add(f.getPath());
                }
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
        return ret;
    }

    private void showFilePicker(Context context) {
        // The search starts at the root of external storage, which can take time on a large card
        // because it runs on the main thread.
        File rootDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        File[] files = rootDirectory.listFiles();
        final ArrayList<String> aasfFiles = findAasfFiles(files);

        // When no file is found, a toast is shown instead of the dialog.
        if (aasfFiles.size() == 0)
            Toast.makeText(context, R.string.no_file, Toast.LENGTH_SHORT).show();
        else {

            AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
            builderSingle.setTitle(R.string.select_file);

            final ArrayList<String> fileNames = toFileNames(aasfFiles);
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice, fileNames);
            builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builderSingle.show();
        }
    }

    /**
     * Makes sure the app folder exists, deletes any file at filePath and writes content with
     * FileWriter in the platform's default charset. Only the app folder is checked, so filePath
     * should lie inside it.
     */
    public boolean writeTextFile(Context context, String filePath, String content) {
        PrintWriter out = null;
        try {
            File dir = new File(AppUtils.appFolderPath);
            if (!dir.exists())
                dir.mkdirs();

            // mkdirs can fail silently, so the folder is checked again before writing.
            if (!dir.exists()) {
                Toast.makeText(context, R.string.error_application_folder_not_exists, Toast.LENGTH_LONG).show();
                return false;
            }

            File f = new File(filePath);
            f.delete();

            out = new PrintWriter(new FileWriter(filePath));
            out.print(content);
            out.close();
            // Setting out to null after a successful close keeps the finally block from closing it
            // again. If the write throws, the finally block closes it.
            out = null;
            Toast.makeText(context, R.string.successful, Toast.LENGTH_LONG).show();
            return true;
        } catch (IOException ex) {
            AppUtils.logException(ex);
            System.err.println("Caught IOException: " + ex.getMessage());
            // Any IOException while writing shows the same folder error toast.
            Toast.makeText(context, R.string.error_application_folder_not_exists, Toast.LENGTH_LONG).show();
            return false;
        } finally {
            if (out != null)
                out.close();
        }
    }

    final int readRequestCode = 101;
    /**
     * This value matches the one in StocksListActivity, but each activity receives only the
     * results of its own requests.
     */
    final int writeRequestCode = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decrabtion);

        selectFileButton = findViewById(R.id.selectFile);
        exportButton = findViewById(R.id.exportFile);
        contentView = findViewById(R.id.multiAutoCompleteTextView);

        selectFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, readRequestCode);
                    else
                        showFilePicker(decrabtionActivity.this);
                } else
                    showFilePicker(decrabtionActivity.this);

            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, writeRequestCode);
                    else {
                        // The fixed name means each export replaces the previous "data.txt".
                        final String filePath = AppUtils.appFolderPath + "data.txt";
                        writeTextFile(decrabtionActivity.this, filePath, contentView.getText().toString());
                    }
                } else {
                    final String filePath = AppUtils.appFolderPath + "data.txt";
                    writeTextFile(decrabtionActivity.this, filePath, contentView.getText().toString());
                }
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // When write access is granted, the export runs with the text as it is at that moment.
            case writeRequestCode:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final String filePath = AppUtils.appFolderPath + "data.txt";
                    writeTextFile(decrabtionActivity.this, filePath, contentView.getText().toString());
                }
        }
    }

}
