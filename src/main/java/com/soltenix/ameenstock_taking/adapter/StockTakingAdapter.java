/*
 * Feeds a sticky-header list of stock-taking records, grouping consecutive records whose formatted
 * display date matches under one header. The constructor works out the index where each date run
 * starts and that run's date text. getHeaderId maps a row to the index of its date text in that
 * list, so rows with the same date share an id. Header views show the date plus a count from
 * StockTakingRecord.countByDate for the record's month and year. Row views show the title, the
 * product count, the distinct group count and an exported marker.
 */
package com.soltenix.ameenstock_taking.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soltenix.ameenstock_taking.R;
import com.soltenix.ameenstock_taking.common.AppUtils;
import com.soltenix.ameenstock_taking.model.StockItem;
import com.soltenix.ameenstock_taking.model.StockTakingRecord;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StockTakingAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final Context context;
    private LayoutInflater inflater;
    private ArrayList<StockTakingRecord> items;
    private int[] headerPositions;
    private List<String> headerTitles;

    public StockTakingAdapter(Context context, ArrayList<StockTakingRecord> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        // Must run before buildHeaderTitles, which reads headerPositions to pick one date text per
        // run.
        headerPositions = computeHeaderPositions();
        headerTitles = buildHeaderTitles();
    }

    /**
     * Titles come out in the same order as headerPositions, so a title's list index is the header
     * id used by getHeaderId.
     */
    private List<String> buildHeaderTitles() {
        List<String> titles = new ArrayList<>();
        for (int position : headerPositions) {
            titles.add(AppUtils.formatDateDisplay(context, items.get(position).date));
        }
        return titles;
    }

    /**
     * Only a change from the previous row's date text starts a new header, so dates A, A, B, A
     * give positions 0, 2 and 3, and A appears twice.
     */
    private int[] computeHeaderPositions() {
        String lastHeader;
        ArrayList<Integer> headerList = new ArrayList<>();

        int[] headerArray = new int[0];

        // An empty list yields no positions, and so no header titles.
        if (items.size() == 0)
            return headerArray;

        lastHeader = AppUtils.formatDateDisplay(context, items.get(0).date);
        headerList.add(0);
        for (int i = 1; i < items.size(); i++) {
            if (!AppUtils.formatDateDisplay(context, items.get(i).date).equals(lastHeader)) {
                lastHeader = AppUtils.formatDateDisplay(context, items.get(i).date);
                headerList.add(i);
            }
        }

        // convert the arraylist to integer array
        headerArray = new int[headerList.size()];
        for (int i = 0; i < headerList.size(); i++) {
            headerArray[i] = headerList.get(i);
        }
        return headerArray;
    }


    /** Sticky Library **************************************/
    class HeaderHolder {
        TextView title;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        // A recycled view already holds its HeaderHolder in its tag, so the lookups run only on
        // first inflation.
        if (convertView == null) {
            holder = new HeaderHolder();
            convertView = inflater.inflate(R.layout.stock_taking_header, parent, false);
            holder.title = convertView.findViewById(R.id.tvTitle);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }
        String date = AppUtils.formatDateDisplay(this.context, items.get(position).date);
        // Builds a two-digit month, a hyphen and a four-digit year; the count shown is keyed by
        // month and year, not by the full date in the header text.
        String monthYear = DateFormat.format("MM", items.get(position).date) + "-" + DateFormat.format("yyyy", items.get(position).date);
        int count = StockTakingRecord.countByDate(this.context, monthYear);
        holder.title.setText(date + "    (" + AppUtils.formatNumber(count)+")");
        return convertView;
    }

    public StockTakingRecord getEntry(int position) {
        return items.get(position);
    }

    @Override
    public long getHeaderId(int position) {
        String headerTitle = AppUtils.formatDateDisplay(this.context, items.get(position).date);
        // indexOf gives the first match, so with titles A, B, A a row dated A always gets id 0.
        return headerTitles.indexOf(headerTitle);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row index, so it changes whenever the list shifts.
        return position;
    }

    class RowHolder {
        TextView title,itemsCount,posted;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        if (convertView == null) {
            holder = new RowHolder();
            convertView = inflater.inflate(R.layout.stock_taking_row, parent, false);
            holder.title = convertView.findViewById(R.id.tvTitle);
            holder.itemsCount = convertView.findViewById(R.id.tvItemsCount);
            holder.posted = convertView.findViewById(R.id.tvPosted);
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }



        holder.title.setText(items.get(position).title);

        int itemsCount=items.get(position).items.size();



        // Counts distinct group guids; for items in groups g1, g2, g1 the list ends as g1, g2,
        // giving 2.
        ArrayList<String> groupGuid=new ArrayList<>();
        for(StockItem item:items.get(position).items){
            if(!groupGuid.contains(item.productGroupGuid)){
                groupGuid.add(item.productGroupGuid);
            }
        }
        int groupCount=groupGuid.size();

        holder.itemsCount.setText(context.getString(R.string.products_count)+AppUtils.formatNumber(itemsCount)+"    "+context.getString(R.string.groups_count)+AppUtils.formatNumber(groupCount));
        // The posted text is set only for posted entries, and emptied for the others.
        if(items.get(position).posted)
            holder.posted.setText(context.getResources().getString(R.string.exported));
        else
            holder.posted.setText("");
        return convertView;
    }



}
