/*
 * Plain data holder for one sleep log record: a date, a minute of the day, a state code and a
 * duration, all ints, with getters, setters and toString.
 */
package com.solnolix.osts200Access.database;

public class SleepLogDO {

	private int slYear;
	private int slMonth;
	private int slDay;
	private int slMinuteOfDay;
	/**
	 * An int here, whereas LogDO keeps its state as a String.
	 */
	private int slState;
	private int slDuration;
	
	public SleepLogDO() {
		
	}
	
	/**
	 * Sets only the date; minute of day, state and duration stay 0.
	 */
	public SleepLogDO(int year, int month, int day) {
		slYear = year;
		slMonth = month;
		slDay = day;
	}

	public SleepLogDO(int year, int month, int day, int minuteOfDay, int state, int duration) {
		slYear = year;
		slMonth = month;
		slDay = day;
		slMinuteOfDay = minuteOfDay;
		slState = state;
		slDuration = duration;
	}

	public int getSlDay() {
		return slDay;
	}

	public void setSlDay(int slDay) {
		this.slDay = slDay;
	}

	public int getSlDuration() {
		return slDuration;
	}

	public void setSlDuration(int slDuration) {
		this.slDuration = slDuration;
	}

	public int getSlMinuteOfDay() {
		return slMinuteOfDay;
	}

	public void setSlMinuteOfDay(int slMinuteOfDay) {
		this.slMinuteOfDay = slMinuteOfDay;
	}

	public int getSlMonth() {
		return slMonth;
	}

	public void setSlMonth(int slMonth) {
		this.slMonth = slMonth;
	}

	public int getSlState() {
		return slState;
	}

	public void setSlState(int slState) {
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
		// Prints state before minuteOfDay, not in the order the fields are declared.
		return "year = " + slYear + ", "
				+ "month = " + slMonth + ", "
				+ "day = " + slDay + ", "
				+ "state = " + slState + ", "
				+ "minuteOfDay = " + slMinuteOfDay + ", "
				+ "duration = " + slDuration;
	}
}
