/*
 * Compares objects by their toString text, and SearchServlet's flags choose the mode. When the
 * flags are null, only containment decides, giving 1 or 0. Otherwise containment gives 0 and other
 * pairs compare lexically.
 */
package com.dalteria.search;

import java.util.Comparator;

class AutoSuggestComparator implements Comparator<Object>{

	final AutoSuggest suggest;
	
	AutoSuggestComparator(final AutoSuggest suggest) {
		this.suggest=suggest;
	}

	@Override
	public int compare(Object o1, Object o2) {
		String[] flags=SearchServlet.getFlags();
		boolean contains=o2.toString().contains(o1.toString());
		if(flags==null)
			return contains ? 1 : 0;
		if(contains)
			return 0;
		return o1.toString().compareTo(o2.toString());
	}

}
