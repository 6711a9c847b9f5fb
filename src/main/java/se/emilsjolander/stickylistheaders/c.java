package se.emilsjolander.stickylistheaders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Groups items under keys. An item sits in at most one key's list, because adding it under a new
 * key first removes it from the old one. Keys and items are compared through the extractor, by
 * identity by default.
 */
class c<TKey, TItemValue> {
	private a_2<TKey, TItemValue> c;

	interface a_2<TKey, TItemValue> {
		public Object a(TKey pKey);

		public Object b(TItemValue pItem);
	}

	LinkedHashMap<Object, List<TItemValue>> a;
	LinkedHashMap<Object, TKey> b;

	c() {
		this(	new a_2<TKey, TItemValue>() {
				public Object a(TKey pKey) {
					return pKey;
				}

				public Object b(TItemValue pItemValue) {
					return pItemValue;
				}
			});
	}

	c(a_2<TKey, TItemValue> pKeyExtractor) {
		a = new LinkedHashMap<Object, List<TItemValue>>();
		b = new LinkedHashMap<Object, TKey>();
		c = pKeyExtractor;
	}

	/**
	 * Returns null for a key never added.
	 */
	public List<TItemValue> a(TKey pKey) {
		return a.get(c.a(pKey));
	}

	public void a(TKey pKey, TItemValue pItem) {
		Object key = c.a(pKey);
		if (a.get(key) == null) {
			a.put(key, new ArrayList<TItemValue>());
		}
		TKey lastKey = b(pItem);
		if (lastKey != null) {
			a.get(c.a(lastKey)).remove(pItem);
		}

		b.put(c.b(pItem), pKey);
		if (!a(a.get(c.a(pKey)), pItem)) {
			a.get(c.a(pKey)).add(pItem);
		}
	}

	protected boolean a(List<TItemValue> pItems, TItemValue pItem) {
		for (TItemValue o : pItems) {
			if (c.b(o).equals(c.b(pItem))) {
				return true;
			}
		}
		return false;
	}

	public TKey b(TItemValue pItem) {
		return b.get(c.b(pItem));
	}
}
