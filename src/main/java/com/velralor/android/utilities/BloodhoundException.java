/*
 * Throwable subclass for wrapping errors, built either empty or around a cause.
 */
package com.velralor.android.utilities;

public class BloodhoundException extends Throwable {
    public BloodhoundException() {};
    public BloodhoundException(Throwable cause) { super(cause); };
    
}
