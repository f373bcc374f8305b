/*
 * Adds no fields to LogDO; both constructors only pass through to LogDO's.
 */
package com.solnolix.osts200Access.database;

public class TemperatureLogDO extends LogDO {
	
	public TemperatureLogDO() {
		
	}
	
	public TemperatureLogDO(int year, int month, int day) {

		super(year, month, day);
	}
}
