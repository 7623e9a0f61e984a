// Stand-in for org.welnorix.core.Controller, the Carrot2 3.x API under another package:
// hands on to org.carrot2.core.Controller.
package org.welnorix.core;

import java.util.Map;

public final class Controller {

	private final org.carrot2.core.Controller controller;

	Controller(org.carrot2.core.Controller controller) {
		this.controller = controller;
	}

	public ProcessingResult process(Map<String, Object> attributes, Class<?>... processingComponentClasses) {
		return new ProcessingResult(controller.process(attributes,
				ControllerFactory.toCarrot2(processingComponentClasses)));
	}
}
