/*
 * Holds one compiled stylesheet for the category cache, with the resource timestamp it was
 * compiled against.
 */
package com.dalteria.search;

import javax.xml.transform.Templates;

class CategoryTemplateEntry {
	Templates templates;
	long lastModified;
	final CategoryTransformerCache cache;

	CategoryTemplateEntry (CategoryTransformerCache categorytransformercache, long l, Templates templates1) {
		cache = categorytransformercache;
		lastModified = l;
		templates = templates1;
	}
}
