package com.dalteria.collectionlist;

import com.dalteria.admin.view.CollectionView;
import com.dalteria.index.Collection;
import com.dalteria.index.CollectionManager;
import com.dalteria.index.SBLogger;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * Helpers of the collection list: ordering of list entries and the details added to each one.
 */
public class CollectionUtil {

	private CollectionUtil() {
	}

	public static SBLogger[] getLoggers() {
		return CollectionView.getLoggers();
	}

	/**
	 * Compares two values: numbers and other comparable values of one kind by their order,
	 * anything else by its text, ignoring case. Gives -1, 0 or 1.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static int compare(Object first, Object second) {
		// Null sorts before any value, and two nulls are equal.
		if (first == null || second == null) {
			return first == second ? 0 : (first == null ? -1 : 1);
		}
		int result;
		if (first instanceof Number && second instanceof Number) {
			// Numbers of different kinds compare by their double value, so Integer 2 and Double
			// 2.0 are equal.
			result = Double.compare(((Number) first).doubleValue(), ((Number) second).doubleValue());
		} else if (first instanceof Comparable && !(first instanceof String) && first.getClass() == second.getClass()) {
			result = ((Comparable) first).compareTo(second);
		} else {
			result = first.toString().compareToIgnoreCase(second.toString());
		}
		// Only the sign is returned, so a descending sort can negate it without overflow.
		return Integer.signum(result);
	}

	/**
	 * Sorts the list by the property sortBy of its entries (e.g. collectionName, documents,
	 * lastUpdate); sortOrder "desc" sorts from the highest value down. An unknown property
	 * leaves the list as it is.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void sortValues(List list, String sortBy, final String sortOrder) {
		if (list.isEmpty()) {
			return;
		}
		final Method getter;
		try {
			// The getter comes from the first entry's class, so every entry must have that getter.
			// A property with no read method makes this throw, and the list is left as it is.
			getter = new PropertyDescriptor(sortBy, list.get(0).getClass()).getReadMethod();
		} catch (Exception e) {
			return;
		}
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				try {
					int result = CollectionUtil.compare(getter.invoke(o1), getter.invoke(o2));
					return "desc".equalsIgnoreCase(sortOrder) ? -result : result;
				} catch (Exception e) {
					return 0;
				}
			}
		});
	}

	/**
	 * Adds to the JSON entry of a collection the details that its list view does not hold: its
	 * root paths and its index name.
	 */
	@SuppressWarnings("unchecked")
	public static void getAdditional(int collectionId, JSONObject json) {
		Collection collection = CollectionManager.getInstance().getCollection(collectionId);
		// An unknown id leaves the JSON entry unchanged.
		if (collection == null) {
			return;
		}
		// These are the root paths without their mapped addresses. An empty list gives "".
		json.put("rooturls", String.join(",", collection.getRootURLs()));
		json.put("indexname", collection.getFileName());
	}
}
