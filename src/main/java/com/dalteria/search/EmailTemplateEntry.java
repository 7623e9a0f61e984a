/*
 * Pairs one compiled email stylesheet with the resource timestamp it was compiled from.
 */
package com.dalteria.search;

import javax.xml.transform.Templates;

class EmailTemplateEntry {
	Templates templates;
	long lastModified;
	final EmailTransformerCache cache;

	EmailTemplateEntry (EmailTransformerCache emailtransformercache, long l, Templates templates1) {
		cache = emailtransformercache;
		lastModified = l;
		templates = templates1;
	}
}
