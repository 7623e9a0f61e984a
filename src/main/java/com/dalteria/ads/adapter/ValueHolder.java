/*
 * Holds the ordered values bound to one name: setValue replaces them all with one value, the add
 * methods append, and readers get a read-only view or just the first value, which is null when
 * empty.
 */
package com.dalteria.ads.adapter;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class ValueHolder {
    private final List values = new LinkedList();

    public void setValue(Object oValue) {
        values.clear();
        values.add(oValue);
    }

    public void addValue(Object oValue) {
        values.add(oValue);
    }

    public void addValues(Collection valueCollection) {
        values.addAll(valueCollection);
    }

    /**
     * The argument must be an Object array, or the cast throws ClassCastException.
     */
    public void addValueArray(Object oValue) {
        Object[] valueArray = (Object[]) oValue;
        int nIndex = 0;
        while (nIndex < valueArray.length) {
            values.add(valueArray[nIndex++]);
        }
    }

    public List getValues() {
        return Collections.unmodifiableList(values);
    }

    public Object getValue() {
        return !values.isEmpty() ? values.get(0) : null;
    }

    /**
     * Matches keys ignoring case by scanning every entry; if two keys differ only in case, the
     * map's iteration order decides which holder is returned.
     */
    public static ValueHolder getByName(Map valueMap, String name) {
        Iterator iter = valueMap.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if (key.equalsIgnoreCase(name)) {
                return (ValueHolder) valueMap.get(key);
            }
        }
        return null;
    }
}
