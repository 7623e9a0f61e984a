/*
 * Empty package-private class with no fields, methods or declared constructors.
 */
package com.dalteria.scanner.akka.business.http.httpx.ext;

class ProxyMarkerOne {
}
