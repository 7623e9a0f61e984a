package com.dalteria.scanner.akka.business.http.httpx;

/**
 * Whether the robots.txt lines being read apply to the engine's user agent.
 */
public enum EngineState {
	/**
	 * ON: the lines read apply to the engine's user agent; OFF: they do not.
	 */
	ON, OFF
}
