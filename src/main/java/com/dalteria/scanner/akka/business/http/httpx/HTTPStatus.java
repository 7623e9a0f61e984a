package com.dalteria.scanner.akka.business.http.httpx;

/**
 * Outcome of a login to a site.
 */
public enum HTTPStatus {
	/**
	 * Login outcomes, not HTTP status codes.
	 */
	HTTP_AUTHENTICATED, HTTP_REFUSED
}
