/*
 * Backs a product suggestion list whose filter narrows the shown products by name prefix. The
 * shown list is the products list. Filtering reads a snapshot of it taken at construction.
 * performFiltering scans that snapshot and hands a new list to publishResults, which clears the
 * adapter and re-adds the matches, so getCount, getProduct and getView then read the narrowed
 * list. A chosen suggestion becomes text through convertResultToString, which yields the product's
 * display name.
 */
package com.soltenix.ameenstock_taking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.soltenix.ameenstock_taking.R;
import com.soltenix.ameenstock_taking.model.Product;

import java.util.ArrayList;

public class ProductNameAdapter extends ArrayAdapter {

    Context context;
    ArrayList<Product> products;
    LayoutInflater inflater;
    /**
     * Scratch slot overwritten on each getView call; it only holds the holder of the row being
     * bound.
     */
    ProductNameHolder holder;
    Filter filter;
    private ArrayList<Product> allProducts; // use a prototype because "products" will be altered in "filter" function.
    private ArrayList<Product> filteredProducts;

    public ProductNameAdapter(Context context, ArrayList<Product> products) {
        // Passing products to ArrayAdapter makes it the backing list, so clear() and add() in
        // publishResults change the same list that getCount and getView read.
        super(context, 0, products);
        this.context = context;
        this.products = products;
        // The shallow clone keeps the full product set after filtering has narrowed products, so
        // every search starts from all products.
        this.allProducts = (ArrayList<Product>) products.clone();
        this.filteredProducts = new ArrayList<>();
        this.inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    public Product getProduct(int position) {
        return products.get(position);
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Filter getFilter() {
        // Built lazily and reused, so every caller shares one filter. Each pass fills a list of
        // its own, so a pass never changes the results that an earlier one is publishing.
        if (filter == null) {
        filter = new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((Product)resultValue).getDisplayName();
            }

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results;
                if(prefix != null) {
                    filteredProducts = new ArrayList<>();
                    for (Product product : allProducts)
                    {
                        // Case-insensitive prefix test on the display name: with prefix "mi",
                        // "Milk" matches but "Semi Skimmed" does not.
                        if(product.getDisplayName().toLowerCase().startsWith(prefix.toString().toLowerCase()))
                            filteredProducts.add(product);
                    }
                    results = new FilterResults();
                    results.values = filteredProducts;
                    results.count = filteredProducts.size();
                    return results;
                } else {
                    // A null prefix yields a count of 0, which publishResults treats as nothing to
                    // show, so the list is left as it was.
                    return new FilterResults();
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                ArrayList filteredList = (ArrayList) results.values;
                // Only a non-empty result replaces the shown list; with zero matches the previous
                // entries stay.
                if(results != null && results.count > 0) {
                    clear();
                    for(Product c: (ArrayList<Product>)filteredList){
                        add(c);
                    }
                    notifyDataSetChanged();
                }
            }};
        }
        return filter;
    }


    @Override
    public Object getItem(int position) {
        return getProduct(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row already carries its holder as tag, so the text view is looked up only
        // when a row is first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.product_name_cell, null);
            holder = new ProductNameHolder();

            holder.label = convertView.findViewById(android.R.id.text1);

            convertView.setTag(holder);
        }else{
            holder = (ProductNameHolder)convertView.getTag();
        }

        holder.label.setText(products.get(position).getDisplayName());

        return convertView;
    }

    static class ProductNameHolder
    {
        TextView label;
    }
}
