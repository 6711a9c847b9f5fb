/*
 * Lists scan log entries, one row per scan, with the scan time and up to three unit quantities.
 * Rows read from the entries list given to the constructor, and setItems refills that same list in
 * place. Row views are recycled through a holder stored in each view's tag.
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
import com.soltenix.ameenstock_taking.model.StockItemScanLog;

import java.util.ArrayList;

public class ScanLogAdapter extends BaseAdapter {

    Context context;
    ArrayList<StockItemScanLog> entries;
    LayoutInflater inflater;
    ScanLogHolder holder;

    public ScanLogAdapter(Context context, ArrayList<StockItemScanLog> entries) {
        this.context = context;
        this.entries = entries;
        this.inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    /**
     * Copies items into the existing list instead of swapping the reference, so the list the
     * caller passed to the constructor changes too. This method does not call
     * notifyDataSetChanged, so the caller has to, or the rows will not redraw.
     */
    public void setItems(ArrayList<StockItemScanLog> items){
        entries.clear();
        entries.addAll(items);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Holder views are found once per newly inflated row and reused through the tag on later
        // binds.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.stock_item_scans_log_row, null);
            holder = new ScanLogHolder();

            holder.timeView = convertView.findViewById(R.id.tvTime);
            holder.unit1QtyView = convertView.findViewById(R.id.tvUnit1Qty);
            holder.unit2QtyView = convertView.findViewById(R.id.tvUnit2Qty);
            holder.unit3QtyView = convertView.findViewById(R.id.tvUnit3Qty);
            convertView.setTag(holder);
        } else {
            holder = (ScanLogHolder) convertView.getTag();
        }

        // The pattern gives a 12-hour clock with a two-digit hour and an AM/PM marker, so a scan
        // at 14:05 shows as 02:05 PM.
        holder.timeView.setText(android.text.format.DateFormat.format("hh:mm aa", entries.get(position).scanTime).toString());
        // A quantity is written only when positive, or when zero and showZeroValue is set;
        // otherwise the view is emptied, as a recycled row may hold another entry's quantity.
        if(entries.get(position).unit1Quantity > 0 ||(entries.get(position).unit1Quantity==0 && AppUtils.showZeroValue))
            holder.unit1QtyView.setText(AppUtils.formatNumber(entries.get(position).unit1Quantity));
        else
            holder.unit1QtyView.setText("");
        // In all three units a negative quantity takes the else branch and shows as an empty cell.
        if(entries.get(position).unit2Quantity > 0 ||(entries.get(position).unit2Quantity==0 && AppUtils.showZeroValue))
            holder.unit2QtyView.setText(AppUtils.formatNumber(entries.get(position).unit2Quantity));
        else
            holder.unit2QtyView.setText("");
        if(entries.get(position).unit3Quantity > 0 ||(entries.get(position).unit3Quantity==0 && AppUtils.showZeroValue))
            holder.unit3QtyView.setText(AppUtils.formatNumber(entries.get(position).unit3Quantity));
        else
            holder.unit3QtyView.setText("");

        return convertView;
    }

    /**
     * Caches the four text views of a row, so binding only sets text.
     */
    static class ScanLogHolder {
        TextView timeView;
        TextView unit1QtyView;
        TextView unit2QtyView;
        TextView unit3QtyView;
    }
}
