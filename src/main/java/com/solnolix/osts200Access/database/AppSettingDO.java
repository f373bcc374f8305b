/*
 * Holds a setting's key and value as strings with plain getters and setters; both are null until
 * set, and nothing is validated.
 */
package com.solnolix.osts200Access.database;

/**
 * One key/value row of the app_setting table.
 */
public class AppSettingDO {

	String settingKey;
	String settingValue;

	public String getSettingKey() {
		return settingKey;
	}

	public void setSettingKey(String settingKey) {
		this.settingKey = settingKey;
	}

	public String getSettingValue() {
		return settingValue;
	}

	public void setSettingValue(String settingValue) {
		this.settingValue = settingValue;
	}
}
