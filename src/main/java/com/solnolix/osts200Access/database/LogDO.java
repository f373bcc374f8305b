/*
 * Plain data holder for one dated log entry: an id, year, month, day and a text state, with
 * getters, setters and a one-line toString.
 */
package com.solnolix.osts200Access.database;

public class LogDO {
	
	/**
	 * Protected, so subclasses in the same package can use these fields directly.
	 */
	protected int id;
	protected int slYear;
	protected int slMonth;
	protected int slDay;
	protected String slState;

	
	public LogDO() {
		
	}
	
	/**
	 * Sets only the date; id stays 0 and slState null until set.
	 */
	public LogDO(int year, int month ,int day) {
		slYear = year;
		slMonth = month;
		slDay = day;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSlDay() {
		return slDay;
	}

	public void setSlDay(int slDay) {
		this.slDay = slDay;
	}

	public int getSlMonth() {
		return slMonth;
	}

	public void setSlMonth(int slMonth) {
		this.slMonth = slMonth;
	}

	public String getSlState() {
		return slState;
	}

	public void setSlState(String slState) {
		this.slState = slState;
	}

	public int getSlYear() {
		return slYear;
	}

	public void setSlYear(int slYear) {
		this.slYear = slYear;
	}

	@Override
	public String toString() {
		return "id = " + id + ", "
				+ "year = " + slYear + ", "
				+ "month = " + slMonth + ", "
				+ "day = " + slDay + ", "
				+ "state = " + slState;
	}
}
