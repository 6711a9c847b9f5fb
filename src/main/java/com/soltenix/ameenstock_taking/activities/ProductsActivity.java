package com.soltenix.ameenstock_taking.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltenix.ameenstock_taking.R;
import com.soltenix.ameenstock_taking.adapter.ProductRowAdapter;
import com.soltenix.ameenstock_taking.common.AppUtils;
import com.soltenix.ameenstock_taking.common.StockXmlParser;
import com.soltenix.ameenstock_taking.model.Product;
import com.soltenix.ameenstock_taking.model.StockGroup;
import com.soltenix.ameenstock_taking.model.StockItem;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class ProductsActivity extends AppCompatActivity {

    Button importButton;
    Button deleteButton;
    Button backButton;
    String selectedFilePath;
    ProductRowAdapter productsAdapter;
    ListView notImportedList;
    TextView notImportedInfo;
    final int storagePermissionRequest = 100;
    Tooltip.TooltipView tooltip;

    private class ImportTask extends AsyncTask {

        private ProgressDialog progressDialog;

        public ImportTask(Context context) {
            progressDialog = new ProgressDialog(context);
        }

        protected HashMap<Integer, ArrayList<Product>> importProducts(Void... params) {

            HashMap<Integer, ArrayList<Product>> products = new HashMap<>();
            ArrayList<Product> importedProducts;
            ArrayList<StockGroup> importedGroups;

            importedProducts = (ArrayList<Product>) StockXmlParser.getProducts();
            importedGroups = (ArrayList<StockGroup>) StockXmlParser.getGroups();
            ArrayList<Product> noCodeProducts = new ArrayList<Product>(); //products without barcode or qr code
            ArrayList<Product> productsSegments = new ArrayList<Product>(); //products which have segments
            try {
                for (StockGroup sg : importedGroups) {
                    if (sg.exists(ProductsActivity.this, sg.guid)) {
                        sg.update(ProductsActivity.this);
                    } else {
                        StockGroup.insert(ProductsActivity.this, sg);
                    }
                }
                Product.deleteOrphans(ProductsActivity.this);

                for (Product p : importedProducts) {
                    if (p.scannedBarcode.equals("") && p.barcode2.equals("") && p.barcode3.equals("")) {
                        noCodeProducts.add(p);
                        continue;
                    }
                    if (p.hasSegments) {
                        productsSegments.add(p);
                    } else if (!Product.insert(ProductsActivity.this, p)) {
                        throw new Exception("Product not saved: " + p.code);
                    }
                }
                StockItem.refreshProductGroups(ProductsActivity.this);
            } catch (Exception e) {
                AppUtils.logException(e);
                e.printStackTrace();
                // A failed write leaves the import unfinished, and the summary says so.
                return null;
            }
            products.put(1, importedProducts);
            products.put(2, noCodeProducts);
            products.put(3, productsSegments);
            return products;
        }


        protected void showImportResult(HashMap<Integer, ArrayList<Product>> products) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            if (!AppUtils.hasEnoughSpace(ProductsActivity.this))
                return;
            if (products == null) {
                showMessage(getResources().getString(R.string.failure));
                return;
            }

            String messageText = "";
            if (products.get(1).size() > 0) {
                messageText = getResources().getString(R.string.imported_products_count) + " "
                        + (products.get(1).size()-products.get(2).size()-products.get(3).size());
            }
            if (products.get(2).size() > 0) {
                showNotImported(products.get(2));
                messageText += "\n" + getResources().getString(R.string.ignored_products_count) + " "
                        + products.get(2).size() + " " + getResources().getString(R.string.no_qr_code_or_Barcode_specified);
            } else {
                notImportedInfo.setVisibility(View.INVISIBLE);
            }

            if (products.get(1).size() == 0) {
                messageText += "\n" + getResources().getString(R.string.no_products_imported);
            }
            showMessage(messageText);
        }

        @Override
        protected HashMap<Integer, ArrayList<Product>> doInBackground(Object[] params) {
            return importProducts((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showImportResult((HashMap<Integer, ArrayList<Product>>) result);
        }

        protected void onPreExecute() {
            progressDialog.setMessage(getResources().getString(R.string.importing_dialog_message));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    private ArrayList<String> extractFileNames(ArrayList<String> filePaths) {
        ArrayList<String> fileNames = new ArrayList<>();
        String[] splitPath;
        for (String s : filePaths) {
            splitPath = s.split("/");
            fileNames.add(splitPath[splitPath.length - 1]);
        }
        return fileNames;
    }

    private ArrayList<String> findXmlFiles(File[] folderFiles) {
        ArrayList<String> xmlFiles = new ArrayList<String>();
        try {
            for (File folderFile : folderFiles) {
                if (folderFile.isDirectory()) {
                    xmlFiles.addAll(findXmlFiles(folderFile.listFiles()));
                } else {
                    if (folderFile.getPath().endsWith(".xml") || folderFile.getPath().endsWith(".XML"))
                        xmlFiles.add(folderFile.getPath());
                }
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        return xmlFiles;
    }

    private void showFilePicker(Context context) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        File[] folderFiles = file.listFiles();
        final ArrayList<String> xmlFilesPaths = findXmlFiles(folderFiles);
        if (xmlFilesPaths.size() == 0) {
            Toast.makeText(context, R.string.no_file, Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.select_file);
        final ArrayList<String> fileNames = extractFileNames(xmlFilesPaths);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice, fileNames);
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                confirmImport(xmlFilesPaths.get(which));
            }
        });
        builder.show();
    }

    private void showMessage(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.info));
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void writeNotImportedFile(ArrayList<Product> products) {
        File folder = new File(AppUtils.appFolderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        if (!folder.exists()) {
            Toast.makeText(this, R.string.error_application_folder_not_exists, Toast.LENGTH_LONG).show();
            return;
        }
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(AppUtils.appFolderPath + File.separator + "NotImportedProducts.txt"));
            for (int i = 0; i < products.size(); i++)
                out.println(
                        products.get(i).code + "\t" +
                                products.get(i).getDisplayName() + "\r\n"
                );
        } catch (IOException e) {
            AppUtils.logException(e);
            System.err.println("Caught IOException: " + e.getMessage());
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    private void showNotImported(ArrayList<Product> products) {
        notImportedInfo.setVisibility(View.VISIBLE);
        notImportedInfo.setText(getString(R.string.file_path) + "\n" + AppUtils.appFolderPath + "NotImportedProducts.txt");
        productsAdapter = new ProductRowAdapter(this, products);
        notImportedList.setAdapter(productsAdapter);
        productsAdapter.notifyDataSetChanged();
        writeNotImportedFile(products);
    }

    public void confirmImport(String filePath) {
        double version = 0;
        File file = new File(filePath);
        try (InputStream opener = new FileInputStream(file)) {
            StockXmlParser.parse(opener);
            version = StockXmlParser.getVersion();
        } catch (Exception e) {
            AppUtils.logException(e);
            e.printStackTrace();
        }
        // files whose format version is below 3.1 are rejected
        if (version < 3.1) {
            Toast.makeText(ProductsActivity.this, getResources().getString(R.string.not_such_an_ameen_file), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set dialog message
        alertDialogBuilder.setTitle(getResources().getString(R.string.confirm));
        alertDialogBuilder
                .setMessage(getResources().getString(R.string.importing_xml_confirmation))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        new ImportTask(ProductsActivity.this).execute(new Void[0]);
                    }
                });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    selectedFilePath = data.getData().getPath();
                    if (!selectedFilePath.contains(".xml")) {
                        Toast.makeText(ProductsActivity.this, getResources().getString(R.string.not_such_an_ameen_file), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        Toolbar toolBar = findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        importButton = findViewById(R.id.btnGetProductsFromFile);
        importButton.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        if (tooltip != null) {
                            AppUtils.showGetProductsFromFileTooltip = false;
                            editor.putBoolean("btnGetProductsFromFile_TooltipView", AppUtils.showGetProductsFromFileTooltip);
                            editor.apply();
                            if (tooltip != null) {
                                tooltip.hide();
                            }
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int permissionCheck = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_EXTERNAL_STORAGE);
                            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                                requestPermissions(
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        storagePermissionRequest);
                                return;
                            }
                        }

                        showFilePicker(ProductsActivity.this);
                    }
                });

        deleteButton = findViewById(R.id.btnDeleteProducts);
        deleteButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProductsActivity.this);
                        // set dialog message
                        alertDialogBuilder.setTitle(getResources().getString(R.string.confirm));
                        alertDialogBuilder
                                .setMessage(getResources().getString(R.string.delete_products_confirmation))
                                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        if (Product.deleteOrphans(ProductsActivity.this)) {
                                            Toast.makeText(ProductsActivity.this, getResources().getString(R.string.delete_toast_message), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        alertDialog.setCancelable(false);
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                    }
                });

        backButton = findViewById(R.id.btnBack);
        backButton.setOnClickListener(
                new View.OnClickListener() {

                    public void onClick(View v) {
                        finish();
                    }
                });
        notImportedList = findViewById(R.id.lvNotImportedProducts);
        notImportedInfo = findViewById(R.id.tvNotImportedInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case storagePermissionRequest: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showFilePicker(ProductsActivity.this);
                }
                return;
            }
        }
    }

    protected void onResume() {
        super.onResume();
        if (tooltip == null && AppUtils.showGetProductsFromFileTooltip) {
            tooltip = Tooltip.make(
                    this,
                    new Tooltip.Builder(1)
                            .anchor(importButton, Tooltip.Gravity.BOTTOM)
                            .closePolicy(new Tooltip.ClosePolicy()
                                    .insidePolicy(true, true)
                                    .outsidePolicy(false, false), AppUtils.tooltipCloseTimeout)
                            .activateDelay(AppUtils.tooltipActivateDelay)
                            .showDelay(AppUtils.tooltipShowDelay)
                            .text(getResources().getString(R.string.btn_get_products_from_file_tooltip))
                            .withArrow(true)
                            .withOverlay(true)
                            .fitToScreen(true)
                            .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                            .withStyleId(R.style.ToolTipLayoutCustomStyle)
                            .build()
            );
            tooltip.show();
        }
    }
}
