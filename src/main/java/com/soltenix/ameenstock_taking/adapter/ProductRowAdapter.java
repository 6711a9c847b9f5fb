/*
 * Shows each product as a numbered row with its display name and three barcode fields, read
 * straight from the list given to the constructor. The list is kept by reference, so changes the
 * caller makes to it appear once the list view redraws.
 */
package com.soltenix.ameenstock_taking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soltenix.ameenstock_taking.R;
import com.soltenix.ameenstock_taking.common.AppUtils;
import com.soltenix.ameenstock_taking.model.Product;

import java.util.ArrayList;

public class ProductRowAdapter extends BaseAdapter {

    Context context;
    ArrayList<Product> products;
    LayoutInflater inflater;
    /**
     * Scratch slot overwritten on each getView call; it only holds the holder of the row being
     * bound.
     */
    ProductRowHolder holder;

    public ProductRowAdapter(Context context, ArrayList<Product> products) {
        this.context = context;
        this.products = products;
        this.inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Views are looked up once per inflated row and cached in its tag, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.product_row, null);
            holder = new ProductRowHolder();

            holder.numberView = convertView.findViewById(R.id.tvNumber);
            holder.nameView = convertView.findViewById(R.id.tvName);
            holder.barcodeView = convertView.findViewById(R.id.tvBarcode);
            holder.barcode2View = convertView.findViewById(R.id.tvBarcode2);
            holder.barcode3View = convertView.findViewById(R.id.tvBarcode3);

            convertView.setTag(holder);
        }else{
            holder = (ProductRowHolder)convertView.getTag();
        }

        // Numbering is 1-based: position 0 shows as 1, position 4 as 5.
        holder.numberView.setText("" + AppUtils.formatInteger(position+1));
        holder.nameView.setText(products.get(position).getDisplayName());
        // The first barcode column shows scannedBarcode, while the other two show barcode2 and
        // barcode3.
        holder.barcodeView.setText(products.get(position).scannedBarcode);
        holder.barcode2View.setText(products.get(position).barcode2);
        holder.barcode3View.setText(products.get(position).barcode3);

        return convertView;
    }

    static class ProductRowHolder
    {
        TextView numberView;
        TextView nameView;
        TextView barcodeView;
        TextView barcode2View;
        TextView barcode3View;
    }
}
