/*
 * Implements the logger with all five methods left empty, so any message passed in is dropped and
 * nothing is written.
 */
package com.solnolix.osts200Access.log;

public class EmptyLog extends StsLog
{
	public EmptyLog() {}
	public void v( String className , String message ) {}
	public void i( String className , String message ) {}
	public void d( String className , String message  ) {}
	public void w( String className , String message  ) {}
	public void e( String className , String message  ) {}
}
