// Stand-in for org.welnorix.core.IDocumentSource, the Carrot2 3.x API under another package:
// names org.carrot2.core.IDocumentSource where the program hands component classes to a controller.
package org.welnorix.core;

public interface IDocumentSource {
}
