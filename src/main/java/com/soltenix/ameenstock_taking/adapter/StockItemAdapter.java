/*
 * Feeds a sticky-header list of counted stock items, grouped under headers for their product
 * group. The constructor splits the items into sections, which are runs of consecutive items with
 * the same productGroupGuid. It names each section after its group's display name, or a fallback
 * string when the group is unknown. getHeaderId maps a row to a section index through that name,
 * and the header library uses the index to decide where one header ends and the next begins.
 * getHeaderView draws the group name with an item count it looks up, and getView resolves the
 * product, the unit names and the totals each time a row is bound.
 */
package com.soltenix.ameenstock_taking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltenix.ameenstock_taking.R;
import com.soltenix.ameenstock_taking.common.AppUtils;
import com.soltenix.ameenstock_taking.model.Product;
import com.soltenix.ameenstock_taking.model.StockGroup;
import com.soltenix.ameenstock_taking.model.StockItem;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StockItemAdapter  extends BaseAdapter implements StickyListHeadersAdapter {

    private final Context context;
    private LayoutInflater inflater;

    private ArrayList<StockItem> items;
    private List<String> sectionTitles;
    /**
     * Index of the first item of each section, in ascending order; sectionTitles holds the
     * matching name at the same index.
     */
    private int[] sectionStarts;

    public StockItemAdapter(Context context, ArrayList<StockItem> stockItems) {
        this.context = context;
        inflater = LayoutInflater.from( context );
        items = stockItems;
        // Must run before buildSectionTitles, which loops over sectionStarts; swapping the two
        // calls would make that loop read a null array.
        sectionStarts = buildSectionStarts();
        sectionTitles = buildSectionTitles();
    }

    /**
     * Looks up the group of each section's first item; every item in a run shares that GUID, so
     * one lookup names the whole section.
     */
    private List<String> buildSectionTitles(){
        List<String> titles = new ArrayList<String>();
        for( int i: sectionStarts){
            StockGroup group = StockGroup.getByGuid(context, items.get(i).productGroupGuid);
            String groupName = group!= null ? group.getDisplayName(): context.getResources().getString(R.string.unknown_products);
            titles.add(groupName);
        }
        return titles;
    }

    /**
     * Walks the items once and records an index whenever productGroupGuid differs from the
     * previous item's. For GUIDs A, A, B, B, A the result is [0, 2, 4], so a group that comes back
     * after another group starts a new section.
     */
    private int[] buildSectionStarts(){
        String previousGuid;
        ArrayList<Integer> starts = new ArrayList<>();
        int[] array_starts = new int[0];

        // An empty item list gives an empty array, and so no section titles.
        if (items.size() == 0) return array_starts;

        previousGuid = items.get(0).productGroupGuid;
        starts.add( 0 );
        for ( int i = 1; i<items.size(); i++){
            if(! items.get(i).productGroupGuid.equals(previousGuid)){
                previousGuid = items.get(i).productGroupGuid;
                starts.add(i);
            }
        }

        // Unboxes the Integer list into the int array that the rest of the adapter reads.
        array_starts = new int[starts.size()];
        for ( int i = 0; i<starts.size(); i++){
            array_starts[i] = starts.get(i);
        }
        return array_starts;
    }

    /**
     * Views of a header are cached in its tag, so a recycled header skips findViewById.
     */
    class HeaderHolder
    {
        TextView titleView;
        ImageView expandIcon;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        HeaderHolder holder;
        if (convertView == null) {
            holder = new HeaderHolder();
            convertView = inflater.inflate(R.layout.stock_item_header, parent, false);
            holder.titleView = convertView.findViewById(R.id.tvTitle);
            holder.expandIcon = convertView.findViewById(R.id.ivExpandCollapse);
            convertView.setTag(holder);
        }else{
            holder = (HeaderHolder) convertView.getTag();
        }

        String groupName;
        // empty GUID is used when the group is unknown
        String groupGuid = "00000000-0000-0000-0000-000000000000";
        int itemsCount;
        // The header for a position is built from that row's item, so all rows of a section
        // resolve to the same group.
        StockItem item = items.get(position);
        int stockTakingId = item.stockTakingId;

        StockGroup group = StockGroup.getByGuid(context, item.productGroupGuid);
        if (group != null) {
            groupName = group.getDisplayName();
            groupGuid = group.guid;
        }else{
            groupName = context.getResources().getString(R.string.unknown_products);
        }
        // The count comes from a lookup keyed by the item's stockTakingId and the group GUID, not
        // from the items held here; when the group is unknown, the default GUID set above is
        // passed instead of the item's own.
        itemsCount = StockItem.countByStockTakingAndGroup(context,stockTakingId,groupGuid);

        // The title is the group name followed by the formatted count in parentheses.
        holder.titleView.setText(groupName + " (" + AppUtils.formatInteger(itemsCount) + ")");
        // The icon is always the same expand-less drawable; nothing here switches it.
        holder.expandIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_expand_less_24dp));
        return convertView;
    }

    public StockItem getStockItem(int position){
        return items.get(position);
    }

    /**
     * The id is the position of the row's group name in sectionTitles; indexOf returns the first
     * match, so runs whose groups share a display name get one id.
     */
    @Override
    public long getHeaderId(int position) {
        String groupGuid = items.get(position).productGroupGuid;
        String groupName;
        StockGroup group1 = StockGroup.getByGuid(context,groupGuid);
        if (group1 != null) {
            groupName = group1.getDisplayName();
        }else{
            groupName = context.getResources().getString(R.string.unknown_products);
        }
        return sectionTitles.indexOf(groupName);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getStockItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id refers to the same item only while the list is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        StockRowHolder holder;
        Product product;

        if (convertView == null) {
            holder = new StockRowHolder();
            convertView = inflater.inflate(R.layout.stock_item_row, parent, false);
            holder.productNameView = convertView.findViewById(R.id.tvProductName);
            holder.scanCountView = convertView.findViewById(R.id.tvScanCount);

            holder.unit1NameView = convertView.findViewById(R.id.tvUnit1Name);
            holder.unit2NameView = convertView.findViewById(R.id.tvUnit2Name);
            holder.unit3NameView = convertView.findViewById(R.id.tvUnit3Name);

            holder.qty1SumView = convertView.findViewById(R.id.tvQty1Sum);
            holder.qty2SumView = convertView.findViewById(R.id.tvQty2Sum);
            holder.qty3SumView = convertView.findViewById(R.id.tvQty3Sum);

            holder.qty1TotalView = convertView.findViewById(R.id.tvQty1Total);
            holder.qty2TotalView = convertView.findViewById(R.id.tvQty2Total);
            holder.qty3TotalView = convertView.findViewById(R.id.tvQty3Total);

            convertView.setTag(holder);
        }else{
            holder = (StockRowHolder)convertView.getTag();
        }

        StockItem item = items.get(position);

        product = Product.getByGuid(context, item.productGuid); // may be null

        // When the product is not found, the name is the unknown label joined to the scanned
        // barcode, so unmatched scans can still be told apart.
        String productName = product == null ? context.getString(R.string.unknown) + item.scannedBarcode
                                             : product.getDisplayName();

        // Generic unit labels are the defaults; a found product replaces each label for which its
        // own unit name is not empty.
        String unit1Name = context.getResources().getString(R.string.unit1);
        String unit2Name = context.getResources().getString(R.string.unit2);
        String unit3Name = context.getResources().getString(R.string.unit3);

        if(product != null){
            if(!product.unity.equals("")) unit1Name = product.unity;
            if(!product.unit2.equals("")) unit2Name = product.unit2;
            if(!product.unit3.equals("")) unit3Name = product.unit3;
        }

        // Both calls run on every bind, and recalculateTotals is called before the item's sum and
        // total fields are read below.
        int scanCount = item.countScanLogs(context);
        item.recalculateTotals(context);

        holder.productNameView.setText(productName);
        holder.scanCountView.setText("" + AppUtils.formatInteger(scanCount));

        holder.unit1NameView.setText(String.format("%s",unit1Name));
        holder.unit2NameView.setText(String.format("%s",unit2Name));
        holder.unit3NameView.setText(String.format("%s",unit3Name));

        // Same rule as the scan log: positive values are always written, zero only when
        // showZeroValue is set, and otherwise the view is emptied.
        if(item.unit1QuantitySum > 0 || (item.unit1QuantitySum==0 && AppUtils.showZeroValue))
            holder.qty1SumView.setText(AppUtils.formatNumber(item.unit1QuantitySum));
        else
            holder.qty1SumView.setText("");
        if(item.unit2QuantitySum > 0 || (item.unit2QuantitySum==0 && AppUtils.showZeroValue))
            holder.qty2SumView.setText(AppUtils.formatNumber(item.unit2QuantitySum));
        else
            holder.qty2SumView.setText("");
        if(item.unit3QuantitySum > 0 || (item.unit3QuantitySum==0 && AppUtils.showZeroValue))
            holder.qty3SumView.setText(AppUtils.formatNumber(item.unit3QuantitySum));
        else
            holder.qty3SumView.setText("");

        // The totals follow the same display rule as the sums above, including an empty cell for
        // negative values.
        if(item.totalByUnit1 > 0 || (item.totalByUnit1==0 && AppUtils.showZeroValue))
            holder.qty1TotalView.setText(AppUtils.formatNumber(item.totalByUnit1));
        else
            holder.qty1TotalView.setText("");
        if(item.totalByUnit2 > 0 || (item.totalByUnit2==0 && AppUtils.showZeroValue))
            holder.qty2TotalView.setText(AppUtils.formatNumber(item.totalByUnit2));
        else
            holder.qty2TotalView.setText("");
        if(item.totalByUnit3 > 0 || (item.totalByUnit3==0 && AppUtils.showZeroValue))
            holder.qty3TotalView.setText(AppUtils.formatNumber(item.totalByUnit3));
        else
            holder.qty3TotalView.setText("");

        return convertView;
    }

    /**
     * Caches the eleven text views of a stock row; they are found once, when the row is first
     * inflated.
     */
    class StockRowHolder
    {
        TextView productNameView;
        TextView scanCountView;

        TextView unit1NameView;
        TextView unit2NameView;
        TextView unit3NameView;

        TextView qty1SumView;
        TextView qty2SumView;
        TextView qty3SumView;

        TextView qty1TotalView;
        TextView qty2TotalView;
        TextView qty3TotalView;
    }
}
