/*
 * Defines the logging base type: five abstract void methods, each taking a class name and a
 * message, which every concrete subclass must implement.
 */
package com.solnolix.osts200Access.log;

public abstract class StsLog
{
	public StsLog() {}
	public abstract void v( String className , String message );
	public abstract void i( String className , String message );
	public abstract void d( String className , String message  );
	public abstract void w( String className , String message  );
	public abstract void e( String className , String message  );
}
