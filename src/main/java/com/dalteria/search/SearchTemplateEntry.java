/*
 * Couples a compiled search stylesheet with the resource timestamp seen when it was compiled.
 */
package com.dalteria.search;

import javax.xml.transform.Templates;

class SearchTemplateEntry {
	Templates templates;
	long lastModified;
	final SearchTransformerCache cache;

	SearchTemplateEntry (SearchTransformerCache searchtransformercache, long l, Templates templates1) {
		cache = searchtransformercache;
		lastModified = l;
		templates = templates1;
	}
}
