package se.emilsjolander.stickylistheaders;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards adapter calls to d, while recording each view by item ID and by header ID, and hiding
 * views whose header ID is in c.
 */
class e extends BaseAdapter implements StickyListHeadersAdapter {

	private final StickyListHeadersAdapter d;
	DualHashMap<View, Long> a;
	c<Integer, View> b;
	List<Long> c;

	e(StickyListHeadersAdapter pDelegate) {
		a = new DualHashMap<View, Long>();
		b = new c<Integer, View>();
		c = new ArrayList<Long>();
		d = pDelegate;
	}

	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		return d.getHeaderView(position, convertView, parent);
	}

	/**
	 * Header IDs are narrowed to int as map keys, so IDs differing only above the low 32 bits
	 * share one list.
	 */
	public List<View> a(long headerId) {
		return b.a((int) headerId);
	}

	public boolean areAllItemsEnabled() {
		return d.areAllItemsEnabled();
	}

	public long getHeaderId(int position) {
		return d.getHeaderId(position);
	}

	public boolean b(long id) {
		return c.contains(id);
	}

	public void c(long id) {
		if (b(id)) {
			// id is a long, so this boxes to Long and removes by value, not by index.
			c.remove(id);
		}
	}

	/**
	 * Adds only when absent, so c holds no duplicates.
	 */
	public void d(long id) {
		if (!b(id)) {
			c.add(id);
		}
	}

	public int getCount() {
		return d.getCount();
	}

	public Object getItem(int position) {
		return d.getItem(position);
	}

	public long getItemId(int position) {
		return d.getItemId(position);
	}

	public int getItemViewType(int position) {
		return d.getItemViewType(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = d.getView(position, convertView, parent);
		a.put(v, getItemId(position));
		b.a((int) getHeaderId(position), v);
		// Visibility is set on every call, so a reused view shows again once its header ID leaves
		// c.
		v.setVisibility(c.contains(getHeaderId(position)) ? View.GONE : View.VISIBLE);
		return v;
	}

	public int getViewTypeCount() {
		return d.getViewTypeCount();
	}

	public boolean hasStableIds() {
		return d.hasStableIds();
	}

	public boolean isEmpty() {
		return d.isEmpty();
	}

	public boolean isEnabled(int position) {
		return d.isEnabled(position);
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		d.registerDataSetObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		d.unregisterDataSetObserver(observer);
	}

}
