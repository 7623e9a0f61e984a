package com.dalteria.scanner.akka.executor;

import com.dalteria.index.Collection;

import java.util.Hashtable;

/**
 * Using execution we can start the scan process
 */
public class Executor {

    private final Execution execution;
    private static String status = null;

    /**
     * Constructor
     * @param execution the execution to run
     */


    public Executor(Execution execution) {
        this.execution = execution;

    }

    /**
     * Invoked when the indexing started
     * @param col the collection to scan
     * @param index the current index
     */
    public void executeIndex(Collection col, Hashtable index) {
        execution.scan(col, index);
    }

    /**
     * Sets the scan status
     * @param status the new status
     */
    public static void setStatus(String status) {
        Executor.status = status;
    }

    static {
        if (null == getStatus())
            setStatus("");
    }

    /**
     * Returns the scan status
     * @return the status
     */
    public static String getStatus() {
        return status;
    }

}
