package com.dalteria.scanner.akka.executor;

import com.dalteria.index.Collection;

import java.util.Hashtable;

/**
 * Interface for scan
 * It handles the scan
 */
public interface Execution {

    /**
     * It starts the scan process
     * @param col the collection to scan
     * @param index the current index
     */
    public abstract void scan(Collection col, Hashtable index);

    /**
     * It stops the scan process
     */
    public abstract void kill();

}
