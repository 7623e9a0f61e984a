// Stand-in for org.welnorix.core.attribute.CommonAttributesDescriptor, the Carrot2 3.x API under another
// package: hands on to org.carrot2.core.attribute.CommonAttributesDescriptor.
package org.welnorix.core.attribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.welnorix.core.Document;

public final class CommonAttributesDescriptor {

	private CommonAttributesDescriptor() {
	}

	public static AttributeBuilder attributeBuilder(Map<String, Object> attributes) {
		return new AttributeBuilder(attributes);
	}

	public static class AttributeBuilder {

		private final org.carrot2.core.attribute.CommonAttributesDescriptor.AttributeBuilder builder;

		AttributeBuilder(Map<String, Object> attributes) {
			builder = org.carrot2.core.attribute.CommonAttributesDescriptor.attributeBuilder(attributes);
		}

		public AttributeBuilder documents(List<Document> documents) {
			List<org.carrot2.core.Document> carrot2Documents = new ArrayList<org.carrot2.core.Document>();
			for (Document document : documents) {
				carrot2Documents.add(document.toCarrot2());
			}
			builder.documents(carrot2Documents);
			return this;
		}
	}
}
