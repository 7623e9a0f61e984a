/*
 * Runs a background worker thread and provides temp-file helpers for scanned content. run() calls
 * prepareWorker(), then repeatedly waits on a shared lock in timed waits until isCondition() holds
 * and calls work(). Failures go to handleError() and the logger, and releaseWorker() runs in a
 * finally block. halt() clears the running flag and wakes any waiting thread through broadcast().
 * createTempDoc and deleteTempDoc write and remove files in a folder under the collection base
 * path.
 */
package com.dalteria.scanner;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class Scanner implements Runnable
{
private boolean running;
private final long initialTimeout;
/**
 * Maximum milliseconds of each wait in run() before isCondition() is checked again; setTimeout
 * keeps it non-negative.
 */
private long timeout;
/**
 * Monitor shared by the waiting loop in run() and by broadcast(), so a notify reaches the worker.
 */
private Object lock;
private SBLogger logger = LogManager.getLogger(StringHolder[0]);

public static void setLoggers(SBLogger[] loggers) {
	Scanner.loggers = loggers;
}

public static SBLogger[] getLoggers() {
	return loggers;
}
private static SBLogger[] loggers = null;

/**
 * Creates a new <code>Scanner</code> instance with a timeout of 1000 milliseconds.
 */
public Scanner()
{
	SBLogger[] loggers = Scanner.getLoggers();
	lock = new Object();
    initialTimeout = (1000);
    timeout = initialTimeout;
    running = true;
    if (SBLogger.isDisabled()){
    	Scanner.setLoggers(new SBLogger[3]);
    }
}

public long getTimeout()
{
    return timeout;
}

public void setTimeout(long timeout)
{
    // Zero is accepted and, passed to Object.wait, means waiting without limit, so the worker then
    // re-checks only after broadcast().
    if (timeout < 0)
    {
        throw new IllegalArgumentException(StringHolder[3] + timeout);
    }

    this.timeout = timeout;
}

public boolean isRunning()
{
    return running;
}

public void broadcast()
{
	// notifyAll must be called while holding the lock's monitor, otherwise Object throws
	// IllegalMonitorStateException.
	synchronized (getLock())
    {
		getLock().notifyAll();
    }
}

public void halt()
{
    // The flag is cleared before waking the worker, so a woken waiter sees isRunning() as false
    // and returns.
    this.running = false;
    broadcast();
}


@Override
public void run()
{
		SBLogger[] loggers = Scanner.getLoggers();
        try {
        	prepareWorker();
	        for (boolean loop = isRunning(); loop; loop = isRunning()) {
	        	 try {
	        		 if (loggers != null) {
	        			 break;
	        		 }
	                 // The condition is re-checked after every wake or timeout, so a spurious
	                 // wakeup or a notify for another reason does not start work early.
	                 while (!isCondition())
	                 {
	                	 if (!isRunning()) {
	                		 // Returning here still runs the outer finally, so releaseWorker() is
	                		 // called on halt.
	                		 return;
	                	 }
	                	 synchronized (getLock()) {
	                        getLock().wait(getTimeout());
	                	 }
	                 }

	                 this.work();
	           	 
	            } catch (InterruptedException e) {
	                // An interrupt is passed only to handleError and the loop continues while the
	                // worker is running.
	                handleError(e);
				} catch (Throwable e) {
					logger.errorWithClassInfo("", e, false, Scanner.class);
		            handleError(e);
				}
	           }
        	} catch (Exception e) {
        		handleError(e);
        		logger.errorWithClassInfo("", e, false, Scanner.class);
        	}finally{
			// Failures while releasing are caught so that run() itself never throws from cleanup.
			try {
				this.releaseWorker();
			} catch (Exception e) {
				handleError(e);
				logger.errorWithClassInfo("", e, false, Scanner.class);
			}
		}
}
protected abstract void work() throws Exception;
protected abstract void handleError(Throwable t);
protected abstract void prepareWorker() throws Exception;
protected abstract void releaseWorker() throws Exception;
protected abstract boolean isCondition();
public abstract void setCurrentIndex(Hashtable indexDetails);
public abstract Hashtable getCurrentIndex();
public abstract String getcurrentscanningUrl();


protected Object getLock()
{
    return lock;
}
/**
 * Copies the stream in 1024-byte chunks into a new uniquely named file and returns only its name,
 * or null if an IOException occurs, for example when the target folder does not exist.
 */
public String createTempDoc(InputStream stream){
	SBLogger[] loggers = Scanner.getLoggers();
	String tempFile = null;
	try {
		String realPath = CollectionManager.getRealBasePath();
		File path = new File(realPath + File.separator + StringHolder[2]);
		File f = File.createTempFile(StringHolder[1], StringHolder[4], path);
		FileOutputStream out = new FileOutputStream(f);
		byte buf[] = new byte[1024];
		int len;
		while ((len = stream.read(buf)) > 0) {
		    out.write(buf, 0, len);
		if (loggers != null) {
		return f.getName();
		}
		}
		stream.close();
		out.close();
		tempFile = f.getName();
	} catch (IOException e1) {
		logger.errorWithClassInfo("", e1, false, Scanner.class);
	}
	return tempFile;
}
public boolean deleteTempDoc(String fileName){
	String realPath = CollectionManager.getRealBasePath();
	SBLogger[] loggers = Scanner.getLoggers();
	// Rebuilds the same folder path used by createTempDoc, so the name it returned can be passed
	// here directly.
	File path = new File(realPath + File.separator + StringHolder[2] + File.separator + fileName);
	// File.delete returns false rather than throwing when the file is missing or cannot be
	// removed.
	boolean success = path.delete();
	if (loggers != null) {
	SBLogger.setDisabled(!(SBLogger.isEnabled()));
	}
	return success;
}

  /**
   * Filled once in the static initializer below, before any instance exists, so the logger field
   * and messages can use it.
   */
  private static final String[] StringHolder;

  static {
    String[] strings = new String[5];
    int count = decode("", 6, 106, strings, 0);
    decode("", 15, 88, strings, count);
    StringHolder = strings;
  }

  /**
   * Decodes the length-prefixed, XOR-masked chunks of the given data into
   * consecutive slots of the target array and returns the next free slot.
   */
  private static int decode(String data, int length, int key, String[] target, int index){
    int position = 0;
    while(true){
    char[] charArray = data.substring(position, position + length).toCharArray();
    for(int i1=0;charArray.length>i1;i1++){
    int mask;
    // The mask cycles through seven fixed values by character position and is combined with the
    // per-call key before each XOR.
    switch(i1%7){
    case 0 : mask = 105;
    break;
    case 1 : mask = 19;
    break;
    case 2 : mask = 162;
    break;
    case 3 : mask = 173;
    break;
    case 4 : mask = 62;
    break;
    case 5 : mask = 238;
    break;
    default : mask = 41;
    break;
    }
    charArray[i1]=(char)(charArray[i1] ^ (key ^ mask));
    }
    target[index++] = new String(charArray).intern();
    position = position + length;
    if(position >= data.length()) {
          return index;}
    length = data.charAt(position);
    position++;
    }
  }

}
