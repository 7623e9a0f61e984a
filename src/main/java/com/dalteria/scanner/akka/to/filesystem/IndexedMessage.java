/*
 * Immutable message that carries the path of one file for the filesystem actors.
 */
package com.dalteria.scanner.akka.to.filesystem;

public final class IndexedMessage {
    public final String path;

    public IndexedMessage(String path) {
        this.path = path;
    }
}
