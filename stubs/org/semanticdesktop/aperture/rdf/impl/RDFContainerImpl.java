// Stand-in for Aperture's org.semanticdesktop.aperture.rdf.impl.RDFContainerImpl: adds literal statements
// about the described resource to an RDF2Go model.
package org.semanticdesktop.aperture.rdf.impl;

import org.ontoware.rdf2go.model.Model;
import org.ontoware.rdf2go.model.node.URI;
import org.semanticdesktop.aperture.rdf.RDFContainer;

public class RDFContainerImpl implements RDFContainer {

	private Model model;
	private final URI describedUri;

	public RDFContainerImpl(Model model, URI describedUri) {
		this.model = model;
		this.describedUri = describedUri;
	}

	@Override
	public void add(URI property, String value) {
		model.addStatement(describedUri, property, value);
	}

	@Override
	public Model getModel() {
		return model;
	}

	// the model stays open for its owner, who closes it
	@Override
	public void dispose() {
		model = null;
	}
}
