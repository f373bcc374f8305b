/*
 * Holds one set of app settings in memory: alarm and alert switches, sensitivity and volume
 * levels, baby profile data, day-time bounds, display choices and account fields. Each field
 * starts at the default its initializer gives, and each getter and setter pair reads or overwrites
 * one field with no checks. Switches and choices are stored as ints, so callers decide which
 * values are valid, and the class keeps no rule linking one field to another. toString joins a
 * subset of the fields into one comma-separated string.
 */
package com.solnolix.osts200Access.database;

import com.solnolix.osts200Access.Util;

public class SettingDO {
	
	/**
	 * Fields are package-private, so other classes in this package can read or write them without
	 * the setters; among the switches, this one, absenceAlarm and appOffAlert start at 0 and the
	 * rest at 1.
	 */
	int matSlowBreathAlarm = 0;
	/**
	 * Both levels start at 2, and no range is enforced here or in the setters.
	 */
	int sensitivityLevel = 2;
	int volumeLevel = 2;
	int absenceAlarm = 0;
	int wakeupAlarm = 1;
	int slowBreathAlarm = 1;
	int rapidBreathAlarm = 1;
	int errorAlarm = 1;
	int linkLostAlarm = 1;
	int lowBatAlarm = 1;
	int allOffAlert = 1;
	int appOffAlert = 0;
	int matOffAlert = 1;
	/**
	 * Starts at 1 and changes only through setDatabaseVersion or a direct write from this package.
	 */
	int databaseVersion = 1;
	int wizardComplete = 0;
	/**
	 * String fields start as empty strings, not null, so a new object's string getters return ""
	 * until something else is stored.
	 */
	String babyName = "";
	String babyBirthday = "";

	int dayTimeHours = 1;
	/**
	 * dayTimeStart and dayTimeEnd are plain ints, 360 and 1080 by default; nothing here checks
	 * that start stays below end.
	 */
	int dayTimeStart = 360;
	int dayTimeEnd = 1080;
	int temperatureFormat = 1;
	int babyPhoto = 0;
	int haveCamera = 0;
	/**
	 * Kept as a string with no parsing here, empty by default.
	 */
	String sleepLogLastUpdate = "";
	/**
	 * The default is a constant from Util, read each time an object is created.
	 */
	int feedingReminderSetting = Util.DEFAULT_FEEDING_REMINDER_TIME;
	int feedingReminder = 0;
	/**
	 * Starts at -1, unlike the other int fields, which start at 0 or higher.
	 */
	int babyGender = -1;
	int themeColor = 0;
	/**
	 * Account fields are stored exactly as set; the setters neither trim nor check them.
	 */
	String mainAccountId = "";
	String mainAccount = "";
	String mainPassword = "";
	String mainEmail = "";
	String accessAccount = "";
	String accessPassword = "";
	String accessEmail = "";

	/**
	 * Each getter below returns its field unchanged and each setter overwrites it, with no range
	 * check and no notification.
	 */
	public int getAbsenceAlarm() {
		return absenceAlarm;
	}

	public void setAbsenceAlarm(int absenceAlarm) {
		this.absenceAlarm = absenceAlarm;
	}

	public int getAllOffAlert() {
		return allOffAlert;
	}

	public void setAllOffAlert(int allOffAlert) {
		this.allOffAlert = allOffAlert;
	}

	public int getAppOffAlert() {
		return appOffAlert;
	}

	public void setAppOffAlert(int appOffAlert) {
		this.appOffAlert = appOffAlert;
	}

	public int getBabyGender() {
		return babyGender;
	}

	public void setBabyGender(int babyGender) {
		this.babyGender = babyGender;
	}

	public String getBabyName() {
		return babyName;
	}

	public void setBabyName(String babyName) {
		this.babyName = babyName;
	}

	public int getBabyPhoto() {
		return babyPhoto;
	}

	public void setBabyPhoto(int babyPhoto) {
		this.babyPhoto = babyPhoto;
	}

	public int getDatabaseVersion() {
		return databaseVersion;
	}

	public void setDatabaseVersion(int databaseVersion) {
		this.databaseVersion = databaseVersion;
	}

	public int getDayTimeEnd() {
		return dayTimeEnd;
	}

	public void setDayTimeEnd(int dayTimeEnd) {
		this.dayTimeEnd = dayTimeEnd;
	}

	public int getDayTimeStart() {
		return dayTimeStart;
	}

	public void setDayTimeStart(int dayTimeStart) {
		this.dayTimeStart = dayTimeStart;
	}

	public int getErrorAlarm() {
		return errorAlarm;
	}

	public void setErrorAlarm(int errorAlarm) {
		this.errorAlarm = errorAlarm;
	}

	public int getFeedingReminder() {
		return feedingReminder;
	}

	public void setFeedingReminder(int feedingReminder) {
		this.feedingReminder = feedingReminder;
	}

	public int getFeedingReminderSetting() {
		return feedingReminderSetting;
	}

	public void setFeedingReminderSetting(int feedingReminderSetting) {
		this.feedingReminderSetting = feedingReminderSetting;
	}

	public int getHaveCamera() {
		return haveCamera;
	}

	public void setHaveCamera(int haveCamera) {
		this.haveCamera = haveCamera;
	}

	public int getLinkLostAlarm() {
		return linkLostAlarm;
	}

	public void setLinkLostAlarm(int linkLostAlarm) {
		this.linkLostAlarm = linkLostAlarm;
	}

	public int getLowBatAlarm() {
		return lowBatAlarm;
	}

	public void setLowBatAlarm(int lowBatAlarm) {
		this.lowBatAlarm = lowBatAlarm;
	}

	public int getMatOffAlert() {
		return matOffAlert;
	}

	public void setMatOffAlert(int matOffAlert) {
		this.matOffAlert = matOffAlert;
	}

	public int getMatSlowBreathAlarm() {
		return matSlowBreathAlarm;
	}

	public void setMatSlowBreathAlarm(int matSlowBreathAlarm) {
		this.matSlowBreathAlarm = matSlowBreathAlarm;
	}

	public int getRapidBreathAlarm() {
		return rapidBreathAlarm;
	}

	public void setRapidBreathAlarm(int rapidBreathAlarm) {
		this.rapidBreathAlarm = rapidBreathAlarm;
	}

	public int getSensitivityLevel() {
		return sensitivityLevel;
	}

	public void setSensitivityLevel(int sensitivityLevel) {
		this.sensitivityLevel = sensitivityLevel;
	}

	public String getSleepLogLastUpdate() {
		return sleepLogLastUpdate;
	}

	public void setSleepLogLastUpdate(String sleepLogLastUpdate) {
		this.sleepLogLastUpdate = sleepLogLastUpdate;
	}

	public int getSlowBreathAlarm() {
		return slowBreathAlarm;
	}

	public void setSlowBreathAlarm(int slowBreathAlarm) {
		this.slowBreathAlarm = slowBreathAlarm;
	}

	public int getTemperatureFormat() {
		return temperatureFormat;
	}

	public void setTemperatureFormat(int temperatureFormat) {
		this.temperatureFormat = temperatureFormat;
	}

	public int getThemeColor() {
		return themeColor;
	}

	public void setThemeColor(int themeColor) {
		this.themeColor = themeColor;
	}

	public int getVolumeLevel() {
		return volumeLevel;
	}

	public void setVolumeLevel(int volumeLevel) {
		this.volumeLevel = volumeLevel;
	}

	public int getWakeupAlarm() {
		return wakeupAlarm;
	}

	public void setWakeupAlarm(int wakeupAlarm) {
		this.wakeupAlarm = wakeupAlarm;
	}

	public int getWizardComplete() {
		return wizardComplete;
	}

	public void setWizardComplete(int wizardComplete) {
		this.wizardComplete = wizardComplete;
	}

	public int getDayTimeHours() {
		return dayTimeHours;
	}

	public void setDayTimeHours(int dayTimeHours) {
		this.dayTimeHours = dayTimeHours;
	}

	public String getBabyBirthday() {
		return babyBirthday;
	}

	public void setBabyBirthday(String babyBirthday) {
		this.babyBirthday = babyBirthday;
	}

	public String getAccessAccount() {
		return accessAccount;
	}

	public void setAccessAccount(String accessAccount) {
		this.accessAccount = accessAccount;
	}

	public String getAccessPassword() {
		return accessPassword;
	}

	public void setAccessPassword(String accessPassword) {
		this.accessPassword = accessPassword;
	}

	public String getMainAccountId() {
		return mainAccountId;
	}

	public void setMainAccountId(String mainAccountId) {
		this.mainAccountId = mainAccountId;
	}

	public String getMainAccount() {
		return mainAccount;
	}

	public void setMainAccount(String mainAccount) {
		this.mainAccount = mainAccount;
	}

	public String getMainPassword() {
		return mainPassword;
	}

	public void setMainPassword(String mainPassword) {
		this.mainPassword = mainPassword;
	}

	public String getAccessEmail() {
		return accessEmail;
	}

	public void setAccessEmail(String accessEmail) {
		this.accessEmail = accessEmail;
	}

	public String getMainEmail() {
		return mainEmail;
	}

	public void setMainEmail(String mainEmail) {
		this.mainEmail = mainEmail;
	}

	/**
	 * Lists fields in a fixed order as "name : value", each followed by a comma and space except
	 * the last. A field added to the class appears here only if it is appended by hand, and
	 * mainEmail and accessEmail are not included.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("matSlowBreathAlarm : " + matSlowBreathAlarm + ", ");
		sb.append("sensitivityLevel : " + sensitivityLevel + ", ");
		sb.append("volumeLevel : " + volumeLevel + ", ");
		sb.append("absenceAlarm : " + absenceAlarm + ", ");
		sb.append("wakeupAlarm : " + wakeupAlarm + ", ");
		sb.append("slowBreathAlarm : " + slowBreathAlarm + ", ");
		sb.append("rapidBreathAlarm : " + rapidBreathAlarm + ", ");
		sb.append("errorAlarm : " + errorAlarm + ", ");
		sb.append("linkLostAlarm : " + linkLostAlarm + ", ");
		sb.append("lowBatAlarm : " + lowBatAlarm + ", ");
		sb.append("allOffAlert : " + allOffAlert + ", ");
		sb.append("appOfAlert : " + appOffAlert + ", ");
		sb.append("matOffAlert : " + matOffAlert + ", ");
		sb.append("databaseVersion : " + databaseVersion + ", ");
		sb.append("wizardComplete : " + wizardComplete + ", ");
		sb.append("babyName : " + babyName + ", ");
		sb.append("babyBirthday : " + babyBirthday + ", ");
		sb.append("dayTimeStart : " + dayTimeStart + ", ");
		sb.append("dayTimeEnd : " + dayTimeEnd + ", ");
		sb.append("temperatureFormat : " + temperatureFormat + ", ");
		sb.append("babyPhoto : " + babyPhoto + ", ");
		sb.append("haveCamera : " + haveCamera + ", ");
		sb.append("sleepLogLastUpdate : " + sleepLogLastUpdate + ", ");
		sb.append("feedingReminderSetting : " + feedingReminderSetting + ", ");
		sb.append("feedingReminder : " + feedingReminder + ", ");
		sb.append("babyGender : " + babyGender + ", ");
		sb.append("themeColor : " + themeColor + ", ");
		sb.append("dayTimeHours : " + dayTimeHours + ", ");
		sb.append("mainAccountId : " + mainAccountId + ", ");
		sb.append("mainAccount : " + mainAccount + ", ");
		sb.append("mainPassword : " + mainPassword + ", ");
		sb.append("accessAccount : " + accessAccount + ", ");
		sb.append("accessPassword : " + accessPassword);
		return sb.toString();
	}
}
