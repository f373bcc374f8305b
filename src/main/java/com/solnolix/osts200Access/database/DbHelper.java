/*
 * Stores the app's settings and its daily sleep, sound and temperature logs in one SQLite
 * database, reached through a single shared helper from getInstance. Settings are text key/value
 * rows in app_setting, written with insert or replace so each key holds one value. Most setters
 * then copy the new value into AppApplication, after the database write, so the in-memory copy
 * follows the stored one. Log rows are matched by year, month and day columns with no key, so
 * callers replace a day's data by deleting it and adding rows again. initializeAppSetting reads
 * every stored setting, fills the gaps from SettingDO and writes the full set back. Each data
 * method reassigns the static db handle from getWritableDatabase or getReadableDatabase before it
 * uses it.
 */
package com.solnolix.osts200Access.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.sleepmat.matDataObject.SoundLog;
import com.solnolix.sleepmat.matDataObject.TemperatureLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Open helper for STS200.db; getInstance keeps one instance for the process, so every caller works
 * on the same cached database object.
 */
public class DbHelper extends SQLiteOpenHelper{

    private static final String TAG = "DbHelper";

	/**
	 * File name inside the app's private database directory; a different name would open a new,
	 * empty database and leave the old file where it is.
	 */
	private static final String dbName = "STS200.db";

	/**
	 * Schema version passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade on
	 * the next open, and onUpgrade rebuilds app_setting only.
	 */
	private static final int dbVersion =1;
    private static final String table_app_setting = "app_setting";

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DbHelper instance;

    //Table app_setting
    private static final String setting_key = "setting_key";  //* Primary key*//
    /**
     * Every value is stored as text, numeric settings included, so readers turn them back into
     * numbers with Integer.valueOf and fail on text that is not an integer.
     */
    private static final String setting_value = "setting_value";

    /**
     * Public key names for app_setting rows; insertSettingForAccessApp reads its incoming map by
     * these keys, and the four baby keys select the rows that deleteBabyAppSetting removes.
     */
    public static final String APP_VERSION = "appVersion";
    public static final String MAIN_ACCOUNT_ID = "mainAccountId";
    public static final String MAIN_ACCOUNT = "mainAccount";
    public static final String MAIN_PASSWORD = "mainPassword";
    public static final String MAIN_ACCOUNT_NAME = "mainAccountName";
    public static final String MAIN_ACCOUNT_EMAIL = "mainAccountEmail";
    public static final String ACCESS_ACCOUNT = "accessAccount";
    public static final String ACCESS_PASSWORD = "accessPassword";
    public static final String ACCESS_EMAIL = "accessEmail";
    public static final String MAT_MODEL = "matModel";
    public static final String MAT_VERSION = "matVersion";
    public static final String MAC_ADDRESS = "macAddress";
    public static final String BABY_NAME = "babyName";
    public static final String BABY_BIRTHDAY = "babyBirthday";
    public static final String BABY_GENDER = "babyGender";
    public static final String BABY_PHOTO = "babyPhoto";
    public static final String TEMPERATURE_FORMAT = "temperatureFormat";

    //Table sleep_log
    private static final String table_sleep_log = "sleep_log";
    /**
     * Date columns shared by all four log tables; months are stored as 1 to 12, which is why
     * getSecondLastRecord subtracts one for GregorianCalendar and adds it back when building its
     * query.
     */
    private static final String sl_year = "sl_year";
    private static final String sl_month = "sl_month";
    private static final String sl_day = "sl_day";
    /**
     * Minute within the day; sleep rows are sorted by it, and getSecondLastRecord treats values
     * below 1440 as lying inside one day.
     */
    private static final String sl_minute_of_day = "sl_minute_of_day";
    /**
     * Integer in sleep_log, but the same column name is created as a text column in the sound and
     * temperature tables.
     */
    private static final String sl_state = "sl_state";
    private static final String sl_duration = "sl_duration";

    //Table sound_log_peak
    private static final String table_sound_log_peak = "sound_log_peak";

    //Table sound_log_average
    private static final String table_sound_log_average = "sound_log_average";

    //Temperature
    private static final String table_temp_log = "temp_log";

	/**
	 * Shared handle that each data method reassigns before use; SQLiteOpenHelper caches the opened
	 * database, so repeated get calls normally hand back the same object.
	 */
	private static SQLiteDatabase db;

	/**
	 * Returns the single helper; only the context given on the first call is stored, and contexts
	 * passed on later calls are ignored.
	 */
	public static DbHelper getInstance(Context context){
		if(instance == null){
			instance = new DbHelper(context);
		}
		return instance;
	}

	/**
	 * Private so instances come only from getInstance; no cursor factory is supplied.
	 */
	private DbHelper(Context context) {
		super(context, dbName, null, dbVersion);
	}

	/**
	 * Run by the framework when the database file is first created, and again from onUpgrade; if
	 * not exists lets that second run leave tables that are still present untouched.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String query;
		// setting_key is the primary key, and that is what makes every insert or replace below act
		// as an upsert: the old row for the key is removed and the new one takes its place.
		query = "create table if not exists "+table_app_setting
				+" ("+setting_key+" text primary key,"
				+setting_value+" text)";
		db.execSQL(query);

        // Each sleep row holds a date, a minute of day, an integer state and a duration. There is
        // no key, so identical rows can coexist, and readers fetch columns by position 0 to 5, so
        // the column order here must not change.
        query = "create table if not exists "+table_sleep_log
                +" ("+sl_year+" integer,"
                +sl_month+" integer,"
                +sl_day+" integer,"
                +sl_minute_of_day+" integer,"
                +sl_state+ " integer,"
                +sl_duration+" integer)";
        db.execSQL(query);

        // The peak and average sound tables share one layout: a date and a state stored as text,
        // read back by position 0 to 3.
        query = "create table if not exists "+table_sound_log_peak
                +" ("+sl_year+" integer,"
                +sl_month+" integer,"
                +sl_day+" integer,"
                +sl_state+" text)";
        db.execSQL(query);

        query = "create table if not exists "+table_sound_log_average
                +" ("+sl_year+" integer,"
                +sl_month+" integer,"
                +sl_day+" integer,"
                +sl_state+" text)";
        db.execSQL(query);

        // Temperature rows use the same four-column layout as the sound tables, so the same
        // positional reads apply.
        query = "create table if not exists "+table_temp_log
                +" ("+sl_year+" integer,"
                +sl_month+" integer,"
                +sl_day+" integer,"
                +sl_state+" text)";
        db.execSQL(query);
	}

    /**
     * Merges the stored settings with SettingDO's values and writes the whole set back, so
     * afterwards every key handled here has a row. A stored value wins over the SettingDO value,
     * and a key with no row takes whatever SettingDO holds. Numeric settings are parsed with
     * Integer.valueOf, so a stored non-numeric value throws NumberFormatException before any write
     * happens.
     */
    public void initializeAppSetting(){
        db = this.getWritableDatabase();
        // getAllSettings reassigns db to the readable handle, normally the same object as the
        // writable one, so the writes further down still go through it.
        List<AppSettingDO> settings = getAllSettings();
        // Turns the rows into a key-to-value lookup; a key cannot appear twice because setting_key
        // is the primary key.
        Map<String, String> appSetting = new HashMap<String, String>();
        for(AppSettingDO asdo : settings){
            appSetting.put(asdo.getSettingKey(), asdo.getSettingValue());
        }
        // Starts from SettingDO's own field values; each stored setting found below overwrites the
        // matching field.
        SettingDO asdo = new SettingDO();
        if(appSetting.get("matSlowBreathAlarm") != null){
            asdo.setMatSlowBreathAlarm(Integer.valueOf(appSetting.get("matSlowBreathAlarm")));
        }
        if(appSetting.get("sensitivityLevel") != null){
            asdo.setSensitivityLevel(Integer.valueOf(appSetting.get("sensitivityLevel")));
        }
        if(appSetting.get("volumeLevel") != null){
            asdo.setVolumeLevel(Integer.valueOf(appSetting.get("volumeLevel")));
        }
        if(appSetting.get("absenceAlarm") != null){
            asdo.setAbsenceAlarm(Integer.valueOf(appSetting.get("absenceAlarm")));
        }
        if(appSetting.get("wakeupAlarm") != null){
            asdo.setWakeupAlarm(Integer.valueOf(appSetting.get("wakeupAlarm")));
        }
        if(appSetting.get("slowBreathAlarm") != null){
            asdo.setSlowBreathAlarm(Integer.valueOf(appSetting.get("slowBreathAlarm")));
        }
        if(appSetting.get("rapidBreathAlarm") != null){
            asdo.setRapidBreathAlarm(Integer.valueOf(appSetting.get("rapidBreathAlarm")));
        }
        if(appSetting.get("errorAlarm") != null){
            asdo.setErrorAlarm(Integer.valueOf(appSetting.get("errorAlarm")));
        }
        if(appSetting.get("linkLostAlarm") != null){
            asdo.setLinkLostAlarm(Integer.valueOf(appSetting.get("linkLostAlarm")));
        }
        if(appSetting.get("lowBatAlarm") != null){
            asdo.setLowBatAlarm(Integer.valueOf(appSetting.get("lowBatAlarm")));
        }
        if(appSetting.get("allOffAlert") != null){
            asdo.setAllOffAlert(Integer.valueOf(appSetting.get("allOffAlert")));
        }
        if(appSetting.get("matOffAlert") != null){
            asdo.setMatOffAlert(Integer.valueOf(appSetting.get("matOffAlert")));
        }
        if(appSetting.get("appOffAlert") != null){
            asdo.setAppOffAlert(Integer.valueOf(appSetting.get("appOffAlert")));
        }
        if(appSetting.get("databaseVersion") != null){
            asdo.setDatabaseVersion(Integer.valueOf(appSetting.get("databaseVersion")));
        }
        if(appSetting.get("wizardComplete") != null){
            asdo.setWizardComplete(Integer.valueOf(appSetting.get("wizardComplete")));
        }
        if(appSetting.get("babyName") != null){
            asdo.setBabyName(appSetting.get("babyName"));
        }
        // Birthday, gender and the account fields are copied only when non-empty, so an empty
        // stored string gives way to SettingDO's value instead of being kept.
        if(appSetting.get("babyBirthday") != null && !appSetting.get("babyBirthday").isEmpty()){
            asdo.setBabyBirthday(appSetting.get("babyBirthday"));
        }
        if(appSetting.get("dayTimeStart") != null){
            asdo.setDayTimeStart(Integer.valueOf(appSetting.get("dayTimeStart")));
        }
        if(appSetting.get("dayTimeEnd") != null){
            asdo.setDayTimeEnd(Integer.valueOf(appSetting.get("dayTimeEnd")));
        }
        if(appSetting.get("temperatureFormat") != null){
            asdo.setTemperatureFormat(Integer.valueOf(appSetting.get("temperatureFormat")));
        }
        if(appSetting.get("babyPhoto") != null){
            asdo.setBabyPhoto(Integer.valueOf(appSetting.get("babyPhoto")));
        }
        if(appSetting.get("haveCamera") != null){
            asdo.setHaveCamera(Integer.valueOf(appSetting.get("haveCamera")));
        }
        if(appSetting.get("sleepLogLastUpdate") != null){
            asdo.setSleepLogLastUpdate(appSetting.get("sleepLogLastUpdate"));
        }
        if(appSetting.get("feedingReminderSetting") != null){
            asdo.setFeedingReminderSetting(Integer.valueOf(appSetting.get("feedingReminderSetting")));
        }
        if(appSetting.get("feedingReminder") != null){
            asdo.setFeedingReminder(Integer.valueOf(appSetting.get("feedingReminder")));
        }
        // Skipping an empty gender also keeps Integer.valueOf away from the empty string, which it
        // cannot parse.
        if(appSetting.get("babyGender") != null && !appSetting.get("babyGender").isEmpty()){
            asdo.setBabyGender(Integer.valueOf(appSetting.get("babyGender")));
        }
        if(appSetting.get("themeColor") != null){
            asdo.setThemeColor(Integer.valueOf(appSetting.get("themeColor")));
        }
        if(appSetting.get("dayTimeHours") != null){
            asdo.setDayTimeHours(Integer.valueOf(appSetting.get("dayTimeHours")));
        }
        if(appSetting.get("mainAccountId") != null && !appSetting.get("mainAccountId").isEmpty()){
            asdo.setMainAccountId(appSetting.get("mainAccountId"));
        }
        if(appSetting.get("mainAccount") != null && !appSetting.get("mainAccount").isEmpty()){
            asdo.setMainAccount(appSetting.get("mainAccount"));
        }
        if(appSetting.get("mainPassword") != null && !appSetting.get("mainPassword").isEmpty()){
            asdo.setMainPassword(appSetting.get("mainPassword"));
        }
        if(appSetting.get("mainAccountEmail") != null && !appSetting.get("mainAccountEmail").isEmpty()){
            asdo.setMainEmail(appSetting.get("mainAccountEmail"));
        }
        if(appSetting.get("accessAccount") != null && !appSetting.get("accessAccount").isEmpty()){
            asdo.setAccessAccount(appSetting.get("accessAccount"));
        }
        if(appSetting.get("accessPassword") != null && !appSetting.get("accessPassword").isEmpty()){
            asdo.setAccessPassword(appSetting.get("accessPassword"));
        }

        // From here every handled setting is rewritten. Integer settings are spliced into the SQL
        // text as numbers, while free-text settings further down use a bound ? so quotes or other
        // characters in them cannot end the literal.
        String queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('matSlowBreathAlarm','" + asdo.getMatSlowBreathAlarm() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('sensitivityLevel','" + asdo.getSensitivityLevel() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('volumeLevel','" + asdo.getVolumeLevel() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('absenceAlarm','" + asdo.getAbsenceAlarm() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('wakeupAlarm','" + asdo.getWakeupAlarm() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('slowBreathAlarm','" + asdo.getSlowBreathAlarm() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('rapidBreathAlarm','" + asdo.getRapidBreathAlarm() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('errorAlarm','" + asdo.getErrorAlarm() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('linkLostAlarm','" + asdo.getLinkLostAlarm() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('lowBatAlarm','" + asdo.getLowBatAlarm() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('allOffAlert','" + asdo.getAllOffAlert() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('appOffAlert','" + asdo.getAppOffAlert() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('matOffAlert','" + asdo.getMatOffAlert() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('databaseVersion','" + asdo.getDatabaseVersion() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('wizardComplete','" + asdo.getWizardComplete() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('babyName', ?)";
        // The name is bound as a parameter rather than spliced, so it is stored exactly as held in
        // SettingDO.
        db.execSQL(queryString, new Object[]{String.valueOf(asdo.getBabyName())});
        // Gender goes in as integer text like the alarm settings, while name and birthday around
        // it are bound.
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('babyGender','" + asdo.getBabyGender() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('babyBirthday', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(asdo.getBabyBirthday())});
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('dayTimeStart','" + asdo.getDayTimeStart() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('dayTimeEnd','" + asdo.getDayTimeEnd() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('temperatureFormat','" + asdo.getTemperatureFormat() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('babyPhoto','" + asdo.getBabyPhoto() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('haveCamera','" + asdo.getHaveCamera() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('sleepLogLastUpdate', ?)";
        // The last-update value is bound as text, like the other free-text settings.
        db.execSQL(queryString, new Object[]{String.valueOf(asdo.getSleepLogLastUpdate())});
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('feedingReminderSetting','" + asdo.getFeedingReminderSetting() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('feedingReminder','" + asdo.getFeedingReminder() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('themeColor','" + asdo.getThemeColor() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('dayTimeHours','" + asdo.getDayTimeHours() + "')";
        db.execSQL(queryString);
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('mainAccountId', ?)";
        // The account values are read from SettingDO's fields directly; above they were set only
        // from non-empty stored values.
        db.execSQL(queryString, new Object[]{String.valueOf(asdo.mainAccountId)});
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('mainAccount', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(asdo.mainAccount)});
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('mainPassword', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(asdo.mainPassword)});
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('mainAccountEmail', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(asdo.mainEmail)});
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('accessAccount', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(asdo.accessAccount)});
        // Keys not named in this method, such as appVersion, mainAccountName and nextFeedingTime,
        // are neither read into SettingDO nor written, so their rows stay as they were.
        queryString = "insert or replace into " + table_app_setting + " (" + setting_key + ", " + setting_value
                + ") values ('accessPassword', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(asdo.accessPassword)});
    }

	/**
	 * Drops only app_setting and then reruns onCreate. Because every create uses if not exists,
	 * the sleep, sound and temperature tables keep their rows, while all settings are gone until
	 * initializeAppSetting or the setters write them again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String query;
		query = "drop table if exists "+table_app_setting;
		SQLiteDatabase db_upgrade = db;
		db_upgrade.execSQL(query);
		this.onCreate(db_upgrade);
	}


	/**
	 * Plain insert, not insert or replace: SQLiteDatabase.insert returns -1 instead of throwing
	 * when the key already exists, so an existing setting keeps its old value, and nothing is
	 * copied into AppApplication.
	 */
	public void addAppSetting(AppSettingDO asd){
        db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
		contentValues.put(setting_key, asd.getSettingKey());
		contentValues.put(setting_value, asd.getSettingValue());
        db.insert(table_app_setting, null, contentValues);
	}

	/**
	 * Returns every settings row as a key/value object in the order SQLite yields them; an empty
	 * table gives an empty list. Positions 0 and 1 follow the create order, key then value.
	 */
	public List<AppSettingDO> getAllSettings(){
        db = this.getReadableDatabase();
        List<AppSettingDO> settings = new ArrayList<AppSettingDO>();
        String queryString = "select * from "+table_app_setting;
        Cursor cursor = db.rawQuery(queryString, null);
        try{
		if(cursor.moveToFirst()){
			do{
				AppSettingDO asd = new AppSettingDO();
				asd.setSettingKey(cursor.getString(0));
				asd.setSettingValue(cursor.getString(1));
                settings.add(asd);
			}while(cursor.moveToNext());
		}
        } finally {
            // Closing in finally runs on every path, including an exception thrown by a getter
            // inside the loop.
            cursor.close();
        }
        return settings;
    }

    /**
     * Returns one day's sleep rows sorted by minute of day; the month must be given as the stored
     * 1 to 12 value. An unknown date gives an empty list, and rows sharing a minute come back in
     * no fixed order.
     */
    public List<SleepLogDO> getSleepLogByDate(int year, int month, int day){
        db= this.getReadableDatabase();
        List<SleepLogDO> sl = new ArrayList<>();
        String queryString = "Select * from " + table_sleep_log + " where " + sl_year + " = " + year + " and " +
                sl_month + " = " + month + " and " + sl_day + " = " + day + " ORDER BY "+sl_minute_of_day+" ASC";
        Cursor cursor = db.rawQuery(queryString, null);
        try {
        if (cursor.moveToFirst()) {
            do {
                SleepLogDO sldo = new SleepLogDO();
                // Positions 0 to 5 rely on select * returning columns in the order onCreate
                // declared them.
                sldo.setSlYear(cursor.getInt(0));
                sldo.setSlMonth(cursor.getInt(1));
                sldo.setSlDay(cursor.getInt(2));
                sldo.setSlMinuteOfDay(cursor.getInt(3));
                sldo.setSlState(cursor.getInt(4));
                sldo.setSlDuration(cursor.getInt(5));
                sl.add(sldo);
            } while (cursor.moveToNext());
        }
        } finally {
            cursor.close();
        }
        return sl;
    }

    /**
     * Same read as getSleepLogByDate, but only rows whose state is 2, 3 or 4 are kept; rows with
     * any other state are left out.
     */
    public List<SleepLogDO> queryForSleepQuality(int year, int month, int day){
        db= this.getReadableDatabase();
        List<SleepLogDO> sleepQuality = new ArrayList<SleepLogDO>();
        String queryString = "Select * from " + table_sleep_log + " where " + sl_year + " = " + year + " and " +
                sl_month + " = " + month + " and " + sl_day + " = " + day + " and "+ sl_state +" in (2,3,4)" +
                " ORDER BY "+sl_minute_of_day+" ASC";
        Cursor cursor = db.rawQuery(queryString, null);
        try {
        if (cursor.moveToFirst()) {
            do {
                SleepLogDO sldo = new SleepLogDO();
                sldo.setSlYear(cursor.getInt(0));
                sldo.setSlMonth(cursor.getInt(1));
                sldo.setSlDay(cursor.getInt(2));
                sldo.setSlMinuteOfDay(cursor.getInt(3));
                sldo.setSlState(cursor.getInt(4));
                sldo.setSlDuration(cursor.getInt(5));
                sleepQuality.add(sldo);
            } while (cursor.moveToNext());
        }
        } finally {
            cursor.close();
        }
        return sleepQuality;
    }

    /**
     * Appends one row. Nothing here looks for an existing row at the same date and minute, so
     * adding the same entry twice stores two rows.
     */
    public void addSleepLog(SleepLogDO sldo){
        db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(sl_year, sldo.getSlYear());
        contentValues.put(sl_month, sldo.getSlMonth());
        contentValues.put(sl_day, sldo.getSlDay());
        contentValues.put(sl_minute_of_day, sldo.getSlMinuteOfDay());
        contentValues.put(sl_state, sldo.getSlState());
        contentValues.put(sl_duration, sldo.getSlDuration());
        db.insert(table_sleep_log, null, contentValues);
    }

    /**
     * Returns every sleep row in the table, sorted only by minute of day and not by date: a row at
     * minute 30 on a later day comes before a row at minute 600 on an earlier day.
     */
    public List<SleepLogDO> getAllSleepLog(){
        List<SleepLogDO> sl = new ArrayList<SleepLogDO>();
        db = this.getReadableDatabase();
        String queryString = "Select * from "+table_sleep_log+" ORDER BY "+sl_minute_of_day+" ASC";
        Cursor cursor = db.rawQuery(queryString, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    SleepLogDO sldo = new SleepLogDO();
                    sldo.setSlYear(cursor.getInt(0));
                    sldo.setSlMonth(cursor.getInt(1));
                    sldo.setSlDay(cursor.getInt(2));
                    sldo.setSlMinuteOfDay(cursor.getInt(3));
                    sldo.setSlState(cursor.getInt(4));
                    sldo.setSlDuration(cursor.getInt(5));
                    sl.add(sldo);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return sl;
    }

    /**
     * Removes every row for the record's date; its minute, state and duration play no part in the
     * match, so the whole day is deleted.
     */
    public void deleteSleepLog(SleepLogDO sldo){
        db = this.getWritableDatabase();
        String queryString = "delete from "+table_sleep_log+" where "+sl_year + " = " + sldo.getSlYear()+ " and " +
                sl_month + " = " + sldo.getSlMonth() + " and "+sl_day + " = " + sldo.getSlDay();
        db.execSQL(queryString);
    }

    /**
     * Same whole-day delete, with the date passed as bound text; the INTEGER affinity of the
     * columns makes SQLite compare those strings as numbers.
     */
    public void deleteSleepLog(int year,int month, int day ){
        db = this.getWritableDatabase();
        String queryString = sl_year + " = ? and " +
                sl_month + " = ? and "+sl_day + " = ? ";
        db.delete(table_sleep_log, queryString, new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(day)});
    }

    /**
     * Removes the name, gender, birthday and photo rows. AppApplication's copies are not touched,
     * and the baby getters return empty strings until the keys are written again.
     */
    public void deleteBabyAppSetting(){
        db=this.getWritableDatabase();
        String queryString = "delete from "+table_app_setting+" where "+setting_key+"='"+ BABY_NAME+"' or "+setting_key+"='"+BABY_GENDER+"' or "
                +setting_key+"='"+BABY_BIRTHDAY+"' or "+setting_key+"='"+BABY_PHOTO+"'";
        db.execSQL(queryString);
    }

    /**
     * Clears every settings row while keeping the table, so a later initializeAppSetting refills
     * it from SettingDO values alone.
     */
    public void deleteAllAppSetting(){
        db=this.getWritableDatabase();
        String queryString = "delete from "+table_app_setting;
        db.execSQL(queryString);
    }

    /**
     * Empties the sleep table and keeps its schema; the next three methods do the same for the
     * peak, average and temperature tables.
     */
    public void deleteAllSleepLog(){
        db=this.getWritableDatabase();
        String queryString = "delete from "+table_sleep_log;
        db.execSQL(queryString);
    }

    public void deleteAllSoundLogPeak(){
        db=this.getWritableDatabase();
        String queryString = "delete from "+table_sound_log_peak;
        db.execSQL(queryString);
    }

    public void deleteAllSoundLogAverage(){
        db=this.getWritableDatabase();
        String queryString = "delete from "+table_sound_log_average;
        db.execSQL(queryString);
    }

    public void deleteAllTempLog(){
        db=this.getWritableDatabase();
        String queryString = "delete from "+table_temp_log;
        db.execSQL(queryString);
    }

    /**
     * Removes one day's average sound rows; since the table has no key, a day stays at one row
     * only if it is cleared before addSoundLog writes it again.
     */
    public void deleteSoundLogAverage(int year,int month, int day ){
        db = this.getWritableDatabase();
        String queryString = sl_year + " = ? and " +
                sl_month + " = ? and "+sl_day + " = ? ";
        db.delete(table_sound_log_average, queryString, new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(day)});
    }

    /**
     * Writes one average row and one peak row for the SoundLog's date, each with its own state
     * text. Rows already stored for that date are not removed, so calling twice leaves two rows in
     * each table. insert reports failure by returning -1, so a failed first insert does not stop
     * the second.
     */
    public void addSoundLog(SoundLog sl,String avgState ,String peakState){
        db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(sl_year, sl.year);
        contentValues.put(sl_month, sl.month);
        contentValues.put(sl_day, sl.day);
        contentValues.put(sl_state, avgState);
        db.insert(table_sound_log_average, null, contentValues);
        contentValues = new ContentValues();
        contentValues.put(sl_year, sl.year);
        contentValues.put(sl_month, sl.month);
        contentValues.put(sl_day, sl.day);
        contentValues.put(sl_state,peakState);
        db.insert(table_sound_log_peak, null, contentValues);
    }

    /**
     * Peak-table counterpart of deleteSoundLogAverage, matching on all three date columns.
     */
    public void deleteSoundLogPeak(int year,int month, int day ){
        db = this.getWritableDatabase();
        String queryString = sl_year + " = ? and " +
                sl_month + " = ? and "+sl_day + " = ? ";
        db.delete(table_sound_log_peak, queryString, new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(day)});
    }

    /**
     * Adds one peak row from a SoundLogDO; unlike addSoundLog, it leaves the average table alone.
     */
    public void addSoundLogPeak(SoundLogDO sldo){
        db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(sl_year, sldo.getSlYear());
        contentValues.put(sl_month, sldo.getSlMonth());
        contentValues.put(sl_day, sldo.getSlDay());
        contentValues.put(sl_state, sldo.getSlState());
        db.insert(table_sound_log_peak, null, contentValues);
    }

    /**
     * Returns the first matching peak row, or a SoundLogDO in its freshly constructed state when
     * the date has none. There is no ORDER BY, so when a date has several rows, SQLite decides
     * which one is read.
     */
    public SoundLogDO getSoundLogPeakByDate(int year,int month, int day){
        db = this.getReadableDatabase();
        SoundLogDO sldo = new SoundLogDO();
        String queryString = "Select * from " + table_sound_log_peak + " where " + sl_year + " = " + year + " and " +
                sl_month + " = " + month + " and " + sl_day + " = " + day;
        Cursor cursor = db.rawQuery(queryString, null);
        try {
            if (cursor.moveToFirst()) {
                sldo.setSlYear(cursor.getInt(0));
                sldo.setSlMonth(cursor.getInt(1));
                sldo.setSlDay(cursor.getInt(2));
                sldo.setSlState(cursor.getString(3));
            }
        } finally {
            cursor.close();
        }
        return sldo;
    }

    /**
     * Average-table twin of getSoundLogPeakByDate, with the same behavior for an empty result and
     * for several rows on one date.
     */
    public SoundLogDO getSoundLogAvgByDate(int year,int month, int day){
        db = this.getReadableDatabase();
        SoundLogDO sldo = new SoundLogDO();
        String queryString = "Select * from " + table_sound_log_average + " where " + sl_year + " = " + year + " and " +
                sl_month + " = " + month + " and " + sl_day + " = " + day;
        Cursor cursor = db.rawQuery(queryString, null);
        try {
            if (cursor.moveToFirst()) {
                sldo.setSlYear(cursor.getInt(0));
                sldo.setSlMonth(cursor.getInt(1));
                sldo.setSlDay(cursor.getInt(2));
                sldo.setSlState(cursor.getString(3));
            }
        } finally {
            cursor.close();
        }
        return sldo;
    }

    /**
     * Collects every temperature row whose date matches the year, month and day held in the LogDO;
     * its other fields are not used for the match.
     */
    public List<TemperatureLogDO> getTemperatureLogByDate(LogDO ldo){
        db = this.getReadableDatabase();
        List<TemperatureLogDO> list = new ArrayList<TemperatureLogDO>();
        String queryString = "Select * from " + table_temp_log + " where " + sl_year + " = " + ldo.getSlYear() + " and " +
                sl_month + " = " + ldo.getSlMonth() + " and " + sl_day + " = " + ldo.getSlDay();
        Cursor cursor = db.rawQuery(queryString, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    TemperatureLogDO tldo = new TemperatureLogDO();
                    tldo.setSlYear(cursor.getInt(0));
                    tldo.setSlMonth(cursor.getInt(1));
                    tldo.setSlDay(cursor.getInt(2));
                    tldo.setSlState(cursor.getString(3));
                    list.add(tldo);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Returns the first temperature row for the date, or a freshly constructed TemperatureLogDO
     * when none exists.
     */
    public TemperatureLogDO getTemperatureLogByDate(int year, int month, int day){
        db = this.getReadableDatabase();
        TemperatureLogDO tldo = new TemperatureLogDO();
        String queryString = "Select * from " + table_temp_log + " where " + sl_year + " = " + year + " and " +
                sl_month + " = " + month + " and " + sl_day + " = " + day;
        Cursor cursor = db.rawQuery(queryString, null);
        try {
            if (cursor.moveToFirst()) {
                tldo.setSlYear(cursor.getInt(0));
                tldo.setSlMonth(cursor.getInt(1));
                tldo.setSlDay(cursor.getInt(2));
                tldo.setSlState(cursor.getString(3));
            }
        } finally {
            cursor.close();
        }
        return tldo;
    }

    /**
     * Returns every temperature row for the date with each state text as stored. It first calls
     * getTemperatureFormat, which also reassigns db, before running its own query.
     */
    public List<TemperatureLogDO> getTempLogByDateAndFormat(int year, int month, int day){
        db= this.getReadableDatabase();
        int temp = this.getTemperatureFormat();
        List<TemperatureLogDO> tldo = new ArrayList<TemperatureLogDO>();
        String queryString = "Select * from " + table_temp_log + " where " + sl_year + " = " + year + " and " +
                sl_month + " = " + month + " and " + sl_day + " = " + day;
        Cursor cursor = db.rawQuery(queryString, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    TemperatureLogDO t = new TemperatureLogDO();
                    t.setSlYear(cursor.getInt(0));
                    t.setSlMonth(cursor.getInt(1));
                    t.setSlDay(cursor.getInt(2));
                    t.setSlState(cursor.getString(3));
                    tldo.add(t);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return tldo;
    }

    /**
     * Stores one temperature row from a TemperatureLogDO; as with the other logs, a day is cleared
     * with deleteTemperatureLog before its rows are added again.
     */
    public void addTemperatureLog(TemperatureLogDO tldo){
        db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(sl_year, tldo.getSlYear());
        contentValues.put(sl_month, tldo.getSlMonth());
        contentValues.put(sl_day, tldo.getSlDay());
        contentValues.put(sl_state, tldo.getSlState());
        db.insert(table_temp_log, null, contentValues);
    }

    /**
     * Same insert, built from a TemperatureLog's public year, month and day plus a separately
     * supplied state string.
     */
    public void addTemperatureLog(TemperatureLog tl, String state){
        db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(sl_year, tl.year);
        contentValues.put(sl_month, tl.month);
        contentValues.put(sl_day, tl.day);
        contentValues.put(sl_state, state);
        db.insert(table_temp_log, null, contentValues);
    }

    /**
     * Removes every temperature row for the date, with the date values bound as text.
     */
    public void deleteTemperatureLog(int year,int month, int day ){
        db = this.getWritableDatabase();
        String queryString = sl_year + " = ? and " +
                sl_month + " = ? and "+sl_day + " = ? ";
        db.delete(table_temp_log, queryString, new String[]{String.valueOf(year), String.valueOf(month), String.valueOf(day)});
    }

    /**
     * Upserts the key and then copies the value into AppApplication. The database write comes
     * first, so if execSQL throws, the in-memory value stays as it was. The setters below follow
     * the same two steps unless noted.
     */
    public void setMatSlowBreathAlarm(int asm){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('matSlowBreathAlarm','"+asm+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setMatSlowBreathAlarm(asm);
    }

    /**
     * Returns the stored text, or an empty string when the key has never been written.
     */
    public String getMatSlowBreathAlarm(){
        db = this.getReadableDatabase();
        String queryString = "Select "+setting_value+" from "+table_app_setting+" where "+setting_key+"='matSlowBreathAlarm'";
        Cursor cursor = db.rawQuery(queryString, null);
        String matSlowBreathAlarm = "";
        try{
            if(cursor.moveToFirst()){
                matSlowBreathAlarm =cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return matSlowBreathAlarm;
    }

    /**
     * Stored under sensitivityLevel, which getMatSensitivity reads back as an int.
     */
    public void setSensitivityLevel(int sl){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('sensitivityLevel','"+sl+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setSensitivityLevel(sl);
    }

    public void setVolumeLevel(int vl){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('volumeLevel','"+vl+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setVolumeLevel(vl);

    }
    public void setAbsenceAlarm(int aa){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('absenceAlarm','"+aa+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setAbsenceAlarm(aa);

    }
    public void setWakeupAlarm(int wa){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('wakeupAlarm','"+wa+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setWakeupAlarm(wa);

    }
    public void setSlowBreathAlarm(int sba){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('slowBreathAlarm','"+sba+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setSlowBreathAlarm(sba);

    }
    public void setRapidBreathAlarm(int rba){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('rapidBreathAlarm','"+rba+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setRapidBreathAlarm(rba);

    }
    public void setLowBatAlarm(int la){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('lowBatAlarm','"+la+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setLowBatAlarm(la);

    }
    public void setErrorAlarm(int ea){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('errorAlarm','"+ea+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setErrorAlarm(ea);

    }
    public void setLinkLostAlarm(int lla){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('linkLostAlarm','"+lla+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setLinkLostAlarm(lla);
    }
    public void setAllOffAlert(int aoa){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('allOffAlert','"+aoa+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setAllOffAlert(aoa);

    }
    /**
     * Writes the appOffAlert key, which getAlerts, getAlarmPermission and getAppSetting read back,
     * and passes the value to AppApplication's setAppOffAlert.
     */
    public void setAppOfAlert(int aoa){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('appOffAlert','"+aoa+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setAppOffAlert(aoa);

    }
    public void setMatOffAlert(int moa){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('matOffAlert','"+moa+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setMatOffAlert(moa);

    }

    /**
     * Only stored; unlike the setters around it, this one does not update AppApplication.
     */
    public void setDatabaseVersion(int dv){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('databaseVersion','"+dv+"')";
        db.execSQL(queryString);
    }

    public void setWizardComplete(int complete){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('wizardComplete','"+complete+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setWizardComplete(complete);

    }
    /**
     * The name is bound as a parameter, so quotes in it are stored as typed; String.valueOf turns
     * a null argument into the four-letter text null before binding.
     */
    public void setBabyName(String bn){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('"+BABY_NAME+"', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(bn)});
        AppApplication.getInstance().setBabyName(bn);

    }

    /**
     * Returns the stored name, or an empty string when the row is missing, for instance after
     * deleteBabyAppSetting.
     */
    public String getBabyName(){
        db= this.getReadableDatabase();
        String queryString = "Select "+setting_value+" from "+table_app_setting+" where "+setting_key+"='"+BABY_NAME+"'";
        Cursor cursor = db.rawQuery(queryString, null);
        String value = "";
        try{
            if(cursor.moveToFirst()){
                value = cursor.getString(0);

            }
        }finally {
            cursor.close();
        }
        return value;
    }

    public void setDayTimeStart(int ds){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('dayTimeStart','"+ds+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setDayTimeStart(ds);

    }

    /**
     * Returns 0 when no row exists; a stored value that is not an integer makes Integer.valueOf
     * throw NumberFormatException. getDayTimeEnd, getTemperatureFormat, getFeedingReminderSetting
     * and getThemeColor follow the same rule.
     */
    public int getDayTimeStart(){
        db= this.getReadableDatabase();
        String queryString = "Select "+setting_value+" from "+table_app_setting+" where "+setting_key+"='dayTimeStart'";
        Cursor cursor = db.rawQuery(queryString, null);
        int value = 0;
        try{
            if(cursor.moveToFirst()){
                value = Integer.valueOf(cursor.getString(0));
            }
        }finally {
            cursor.close();
        }
        return value;
    }

    public void setDayTimeEnd(int dt){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('dayTimeEnd','"+dt+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setDayTimeEnd(dt);

    }

    public int getDayTimeEnd(){
        db= this.getReadableDatabase();
        String queryString = "Select "+setting_value+" from "+table_app_setting+" where "+setting_key+"='dayTimeEnd'";
        Cursor cursor = db.rawQuery(queryString, null);
        int value = 0;
        try{
            if(cursor.moveToFirst()){
                value = Integer.valueOf(cursor.getString(0));
            }
        }finally {
            cursor.close();
        }
        return value;
    }

    /**
     * dayTimeHours is read back only through the maps built by getGeneralInfo and getAppSetting;
     * it has no single-value getter.
     */
    public void setDayTimeHours(int dth){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('dayTimeHours','"+dth+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setDayTimeHours(dth);

    }

    /**
     * Stores the format under TEMPERATURE_FORMAT, updates AppApplication, and then logs at error
     * level, under the tag TEMPERATURE, the value AppApplication reports back.
     */
    public void setTemperatureFormat(int tempp, Context context){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('"+TEMPERATURE_FORMAT+"','"+tempp+"')";
        db.execSQL(queryString);
        AppApplication appApplication = AppApplication.getInstance();
        appApplication.setTemperatureFormat(tempp);
        Log.e("TEMPERATURE", "dbhelper - app:" + appApplication.getTemperatureFormat());
    }

    /**
     * A missing key and a stored 0 both come back as 0, so callers cannot tell them apart.
     */
    public int getTemperatureFormat(){
        db= this.getReadableDatabase();
        String queryString = "Select "+setting_value+" from "+table_app_setting+" where "+setting_key+"='"+ TEMPERATURE_FORMAT+"'";
        Cursor cursor = db.rawQuery(queryString, null);
        int value = 0;
        try{
            if(cursor.moveToFirst()){
                value = Integer.valueOf(cursor.getString(0));
            }
        }finally {
            cursor.close();
        }
        return value;
    }

    public int getFeedingReminderSetting(){
        db= this.getReadableDatabase();
        String queryString = "Select "+setting_value+" from "+table_app_setting+" where "+setting_key+"='feedingReminderSetting'";
        Cursor cursor = db.rawQuery(queryString, null);
        int value = 0;
        try{
            if(cursor.moveToFirst()){
                value = Integer.valueOf(cursor.getString(0));
            }
        }finally {
            cursor.close();
        }
        return value;
    }

    /**
     * The photo setting is an integer, spliced into the statement like the alarm values.
     */
    public void setBabyPhoto(int baby_pic){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('babyPhoto','"+baby_pic+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setBabyPhoto(baby_pic);
    }

    /**
     * Stores the version text only; AppApplication is not updated, and initializeAppSetting never
     * rewrites this key.
     */
    public void setAppVersion(String version){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('appVersion', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(version)});
    }

    /**
     * Bound as text, then copied into AppApplication; the same id is also written by
     * setCloudMainAcctInfo and insertSettingForAccessApp.
     */
    public void setMainAccountId(String id){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('mainAccountId', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(id)});
        AppApplication.getInstance().setMainAccountId(id);
    }

    public void setMainAccount(String account){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('mainAccount', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(account)});
        AppApplication appApplication = AppApplication.getInstance();
        appApplication.setMainAccount(account);
    }

    /**
     * The password is stored under mainPassword as the given text and copied into AppApplication.
     */
    public void setMainPassword(String password){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('mainPassword', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(password)});
        AppApplication.getInstance().setMainPassword(password);
    }

    /**
     * mainAccountName is written here and by setCloudMainAcctInfo, but getCloudAccountSetting does
     * not include it among the keys it reads back.
     */
    public void setMainAccountName(String accountName){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('mainAccountName', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(accountName)});
        AppApplication.getInstance().setMainAccountName(accountName);
    }

    public void setMainAccountEmail(String email){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('mainAccountEmail', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(email)});
        AppApplication.getInstance().setMainAccountEmail(email);
    }

    /**
     * An upsert, so unlike updateCloudAccessAccount it creates the row when the key is missing.
     */
    public void setAccessAccount(String accessAccount){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('accessAccount', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(accessAccount)});
        AppApplication.getInstance().setAccessAccount(accessAccount);
    }

    public void setAccessPassword(String accessPassword){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('accessPassword', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(accessPassword)});
        AppApplication.getInstance().setAccessPassword(accessPassword);
    }

    /**
     * Gender is stored as integer text; getBabyGender returns that text without parsing it, and an
     * empty string when the row is missing.
     */
    public void setBabyGender(int gender){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('"+BABY_GENDER+"','"+gender+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setBabyGender(gender);
    }



    public String getBabyGender(){
        db= this.getReadableDatabase();
        String queryString = "Select "+setting_value+" from "+table_app_setting+" where "+setting_key+"='"+ BABY_GENDER+"'";
        Cursor cursor = db.rawQuery(queryString, null);
        String value = "";
        try{
            if(cursor.moveToFirst()){
                value = cursor.getString(0);

            }
        }finally {
            cursor.close();
        }
        return value;
    }

    /**
     * The birthday is bound as free text; no date format is checked, and getBabyBirthday returns
     * it unchanged.
     */
    public void setBabyBirthday(String birthday){
        db=this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('"+BABY_BIRTHDAY+"', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(birthday)});
        AppApplication.getInstance().setBabyBirthday(birthday);
    }

    public String getBabyBirthday(){
        db= this.getReadableDatabase();
        String queryString = "Select "+setting_value+" from "+table_app_setting+" where "+setting_key+"='"+ BABY_BIRTHDAY+"'";
        Cursor cursor = db.rawQuery(queryString, null);
        String value = "";
        try{
            if(cursor.moveToFirst()){
                value = cursor.getString(0);

            }
        }finally {
            cursor.close();
        }
        return value;
    }

    /**
     * Theme color is stored as integer text and read back by getThemeColor and getAppSetting.
     */
    public void setThemeColor(int tc){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('themeColor','"+tc+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setThemeColor(tc);

    }

    public int getThemeColor(){
        db= this.getReadableDatabase();
        String queryString = "Select "+setting_value+" from "+table_app_setting+" where "+setting_key+"='themeColor'";
        Cursor cursor = db.rawQuery(queryString, null);
        int value = 0;
        try{
            if(cursor.moveToFirst()){
                value = Integer.valueOf(cursor.getString(0));
            }
        }finally {
            cursor.close();
        }
        return value;
    }

    public void setFeedingReminder(int fr){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('feedingReminder','"+fr+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setFeedingReminder(fr);

    }
    /**
     * The reminder setting and the reminder itself are separate keys, and each is read back
     * separately by the alert maps.
     */
    public void setFeedingReminderSetting(int frs){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('feedingReminderSetting','"+frs+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setFeedingReminderSetting(frs);

    }

    /**
     * Returns each of the thirteen alert and reminder keys that has a row, parsed to int. A key
     * with no row is simply missing from the map, so get returns null for it, and any stored value
     * that is not an integer throws NumberFormatException.
     */
    public Map<String, Integer> getAlerts(){
        db=this.getReadableDatabase();
        Map<String, Integer> alerts = new HashMap<String, Integer>();
        String queryString = "Select "+setting_key+", "+setting_value+" from "+table_app_setting+" where "+
        setting_key+" in ('allOffAlert','matOffAlert','matSlowBreathAlarm','appOffAlert','slowBreathAlarm'," +
                "'rapidBreathAlarm','wakeupAlarm','absenceAlarm'," +
                "'errorAlarm','linkLostAlarm','lowBatAlarm','feedingReminder','feedingReminderSetting')";
        Cursor cursor = db.rawQuery(queryString, null);
        try{
            if (cursor.moveToFirst()) {
                do{
                    alerts.put(cursor.getString(0), Integer.valueOf(cursor.getString(1)));
                }while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }
        return alerts;
    }

    /**
     * Reads sensitivityLevel as an int, and returns 0 when the row is missing.
     */
    public int getMatSensitivity(){
        db = this.getReadableDatabase();
        String queryString = "Select "+setting_value+" from "+table_app_setting+" where "+setting_key+"='sensitivityLevel'";
        Cursor cursor = db.rawQuery(queryString, null);
        int sensitivity = 0;
        try{
            if (cursor.moveToFirst()) {
                sensitivity = Integer.valueOf(cursor.getString(0));
            }
        }finally {
            cursor.close();
        }
        return sensitivity;
    }

    /**
     * Returns the day-time, temperature-format and volume keys as ints, with the same missing-key
     * and parsing rules as getAlerts.
     */
    public Map<String, Integer> getGeneralInfo(){
        db=this.getReadableDatabase();
        Map<String, Integer> gi = new HashMap<String, Integer>();
        String queryString = "Select "+setting_key+", "+setting_value+" from "+table_app_setting+" where "+
                setting_key+" in ('dayTimeHours','dayTimeStart','dayTimeEnd','temperatureFormat','volumeLevel')";
        Cursor cursor = db.rawQuery(queryString, null);
        try{
            if (cursor.moveToFirst()) {
                do{
                    gi.put(cursor.getString(0), Integer.valueOf(cursor.getString(1)));
                }while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }
        return gi;
    }

    /**
     * Returns baby name, birthday and gender as raw text; missing rows are absent from the map
     * rather than mapped to empty strings.
     */
    public Map<String, String> getBabyInfo(){
        db=this.getReadableDatabase();
        Map<String, String> gi = new HashMap<String, String>();
        String queryString = "Select "+setting_key+", "+setting_value+" from "+table_app_setting+" where "+
                setting_key+" in ('babyName','babyBirthday','babyGender')";
        Cursor cursor = db.rawQuery(queryString, null);
        try{
            if (cursor.moveToFirst()) {
                do{
                    gi.put(cursor.getString(0), cursor.getString(1));
                }while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }
        return gi;
    }

    /**
     * Both values come back as text, so the temperature format is not parsed here, unlike in
     * getTemperatureFormat.
     */
    public Map<String, String> getHeaderInfo(){
        db = this.getReadableDatabase();
        Map<String, String> hi = new HashMap<String, String>();
        String queryString = "Select "+setting_key+", "+setting_value+" from "+table_app_setting+" where "+
                setting_key+" in ('babyName','temperatureFormat')";
        Cursor cursor = db.rawQuery(queryString, null);
        try{
            if (cursor.moveToFirst()) {
                do{
                    hi.put(cursor.getString(0), cursor.getString(1));
                }while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }
        cursor.close();
        return hi;
    }

    /**
     * Finds the state in effect just before the given record: the latest sleep row earlier on the
     * same day or, if there is none, the latest row of the previous day. A previous-day result has
     * 1440 subtracted from its minute, so a row at minute 1380 the day before comes back as -60.
     */
    public SleepLogDO getSecondLastRecord(SleepLogDO sldo){
        db=this.getReadableDatabase();
        SleepLogDO sldo2 = new SleepLogDO();
        // In SQLite, a bare column next to a single max() takes its value from the row holding
        // that maximum, so sl_state is the state of the latest earlier row. An aggregate query
        // always returns one row, so moveToFirst succeeds even when nothing matches.
        String queryString = "Select max("+sl_minute_of_day+"), "+sl_state+" from "+table_sleep_log+" a where "+
                sl_year + " = " +sldo.getSlYear()+ " and "+
                sl_month + " = " +sldo.getSlMonth()+ " and "+
                sl_day + " = " +sldo.getSlDay()+ " and "+
                sl_minute_of_day + " < " +sldo.getSlMinuteOfDay();
        Cursor cursor = db.rawQuery(queryString, null);
        try {
            if(cursor.moveToFirst()){
                // With no earlier row that day the max is NULL, and only then does the search
                // fall through to the previous day. A real row at minute 0 is kept.
                if(cursor.isNull(0)){
                    // Calendar months are zero-based, so the stored month is lowered by one here
                    // and raised again in the query. Adding -1 day rolls back across month and
                    // year ends: day 1 of month 1 becomes day 31 of month 12 of the year before.
                    GregorianCalendar gc= new GregorianCalendar(sldo.getSlYear(),sldo.getSlMonth()-1,sldo.getSlDay());
                    gc.add(Calendar.DATE,-1);
                    // Every row of the previous day is considered, whatever its state.
                    String queryString2 = "Select max(" + sl_minute_of_day + "), " + sl_state + " from " + table_sleep_log + " a where " +
                            sl_year + " = " + gc.get(Calendar.YEAR) + " and " +
                            sl_month + " = " + (gc.get(Calendar.MONTH)+1) + " and " +
                            sl_day + " = " + gc.get(Calendar.DATE) + " and " +
                            sl_minute_of_day + " < 1440";
                    // The first cursor is closed before the variable is replaced, because the
                    // finally block can close only the cursor the variable holds at the end.
                    cursor.close();
                    cursor = db.rawQuery(queryString2,null);
                    if (cursor.moveToFirst()) {
                        // Subtracting 1440 puts the previous day's minute before this day's minute
                        // 0, on one continuous scale.
                        sldo2.setSlMinuteOfDay(cursor.getInt(0)-1440);
                        sldo2.setSlState(cursor.getInt(1));
                    }
                }else {
                    // Same-day result: the minute is the largest one below the record's own
                    // minute, and the state comes from that row.
                    sldo2.setSlMinuteOfDay(cursor.getInt(0));
                    sldo2.setSlState(cursor.getInt(1));
                }
            }
        } finally {
            cursor.close();
        }
        return sldo2;
    }

//ALERT PERMISSION
    public Map<String, Integer> getAlarmPermission(){
        // Returns the same thirteen alert and reminder keys as getAlerts, listed in another order,
        // with the same rules for missing keys and parsing.
        db = this.getReadableDatabase();
        Map<String, Integer> alarmPermission = new HashMap<String, Integer>();
        String queryString = "Select "+setting_key+", "+setting_value+" from "+table_app_setting+" where "+setting_key+
                " in ('allOffAlert','appOffAlert','matOffAlert','matSlowBreathAlarm','absenceAlarm','wakeupAlarm'," +
                "'slowBreathAlarm','rapidBreathAlarm','errorAlarm','linkLostAlarm','lowBatAlarm','feedingReminderSetting','feedingReminder')";

        Cursor cursor = db.rawQuery(queryString, null);
        try{
            if (cursor.moveToFirst()) {
                do{
                    alarmPermission.put(cursor.getString(0), Integer.valueOf(cursor.getString(1)));
                }while (cursor.moveToNext());
            }

        } finally {
            cursor.close();
        }

        return alarmPermission;
    }

    /**
     * The widest int map: the alert keys plus sensitivity, baby gender and photo, the day-time
     * values, temperature format, volume, theme and wizard state. Each pair is logged at error
     * level before parsing, and any value that is not an integer, an empty string included, throws
     * NumberFormatException.
     */
    public Map<String, Integer> getAppSetting(){
        db = this.getReadableDatabase();
        Map<String, Integer> appSetting = new HashMap<String, Integer>();
        String queryString = "Select "+setting_key+", "+setting_value+" from "+table_app_setting+" where "+setting_key+
                " in ('allOffAlert','appOffAlert','matOffAlert','matSlowBreathAlarm','absenceAlarm','wakeupAlarm'," +
                "'slowBreathAlarm','rapidBreathAlarm','errorAlarm','linkLostAlarm','lowBatAlarm','feedingReminderSetting','feedingReminder','feedingReminderSetting'," +
                "'sensitivityLevel','babyGender','babyPhoto','dayTimeHours','dayTimeStart','dayTimeEnd','temperatureFormat','volumeLevel','themeColor','wizardComplete')";

        Cursor cursor = db.rawQuery(queryString, null);
        try{
            if (cursor.moveToFirst()) {
                do{
                    Log.e("DbHelper", "cursor 0 : "+cursor.getString(0)+", cursor 1 : "+cursor.getString(1));
                    appSetting.put(cursor.getString(0), Integer.valueOf(cursor.getString(1)));
                }while (cursor.moveToNext());
            }

        } finally {
            cursor.close();
        }

        return appSetting;
    }

    /**
     * Returns the id, account, password and access-account values as stored text; mainAccountName
     * and mainAccountEmail are not among the keys read.
     */
    public Map<String, String> getCloudAccountSetting(){
        db = this.getReadableDatabase();
        Map<String, String> cloudAccount = new HashMap<String, String>();
        String queryString = "Select "+setting_key+", "+setting_value+" from "+table_app_setting+" where "+setting_key+
                " in ('mainAccountId','mainAccount','mainPassword','accessAccount','accessPassword')";

        Cursor cursor = db.rawQuery(queryString, null);
        try{
            if (cursor.moveToFirst()) {
                do{
                    cloudAccount.put(cursor.getString(0), cursor.getString(1));
                }while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return cloudAccount;
    }

    /**
     * Writes the five main-account keys one statement at a time and then copies all five into
     * AppApplication. If one statement throws, the keys written before it stay stored and
     * AppApplication is not updated.
     */
    public void setCloudMainAcctInfo(String mainAcctId, String mainAcct, String mainPw,
                                        String mainAcctName, String mainAcctEmail){
        db = this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('mainAccountId', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(mainAcctId)});
        queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('mainAccount', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(mainAcct)});
        queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('mainPassword', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(mainPw)});
        queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('mainAccountName', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(mainAcctName)});
        queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('mainAccountEmail', ?)";
        db.execSQL(queryString, new Object[]{String.valueOf(mainAcctEmail)});
        AppApplication appInstance = AppApplication.getInstance();
        appInstance.setMainAccountId(mainAcctId);
        appInstance.setMainAccount(mainAcct);
        appInstance.setMainPassword(mainPw);
        appInstance.setMainAccountName(mainAcctName);
        appInstance.setMainAccountEmail(mainAcctEmail);
    }

    /**
     * UPDATE changes only rows that already exist. If accessAccount or accessPassword has never
     * been written, the table is left as it is while AppApplication still receives both values;
     * initializeAppSetting is one place that creates these rows.
     */
    public void updateCloudAccessAccount(String accountName, String pw){
        db = this.getWritableDatabase();
        String queryString="update "+table_app_setting+" set "+setting_value+" = ?"+
                " where "+setting_key+" = "+"'"+"accessAccount"+"'";
        db.execSQL(queryString, new Object[]{String.valueOf(accountName)});
        queryString="update "+table_app_setting+" set "+setting_value+" = ?"+
                " where "+setting_key+" = "+"'"+"accessPassword"+"'";
        db.execSQL(queryString, new Object[]{String.valueOf(pw)});
        AppApplication appInstance = AppApplication.getInstance();
        appInstance.setAccessAccount(accountName);
        appInstance.setAccessPassword(pw);
    }

    /**
     * Records the current time under nextFeedingTime with the pattern dd-M-yyyy HH:mm:ss, in the
     * default locale and time zone: day 5 of month 3 at 14:07:09 becomes 05-3-<year> 14:07:09,
     * with the month unpadded. AppApplication's cached value is then cleared, and the next
     * getFeedingTimeTick sets it again from the table.
     */
    public void updateFeedingTimeTick(){
        db=this.getWritableDatabase();
        String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                +") values ('nextFeedingTime','"+new SimpleDateFormat("dd-M-yyyy HH:mm:ss").format(new Date())+"')";
        db.execSQL(queryString);
        AppApplication.getInstance().setNextFeedingTime(null);
    }

    /**
     * Reads nextFeedingTime as text, or null when no row exists, and stores that same value into
     * AppApplication before returning it.
     */
    public String getFeedingTimeTick(){
        db = this.getReadableDatabase();
        String nextFeedingTime=null;
        String queryString ="Select "+setting_value+" from "+table_app_setting+" where "+setting_key+"='nextFeedingTime'";
        Cursor cursor = db.rawQuery(queryString,null);
        try{
            if(cursor.moveToFirst()){
                nextFeedingTime=cursor.getString(0);
            }
        }finally {
            cursor.close();
        }
        AppApplication.getInstance().setNextFeedingTime(nextFeedingTime);
        return nextFeedingTime;
    }

    /**
     * Upserts every map entry as its own key and value, so keys not in the map keep their rows,
     * and String.valueOf stores a null value as the text null. It then copies the account, mat
     * model and version, and baby fields into AppApplication, reading them by the public key
     * constants; a key missing from the map passes null to those setters.
     */
    public void insertSettingForAccessApp(Map<String, String> settings){
        db = this.getWritableDatabase();
        // HashMap keys come in no fixed order, which does not matter here because each statement
        // writes a different row.
        for(String queryKey : settings.keySet()){
            String queryString = "insert or replace into "+table_app_setting+" ("+setting_key+", "+setting_value
                    +") values (?, ?)";
            db.execSQL(queryString, new Object[]{String.valueOf(queryKey), String.valueOf(settings.get(queryKey))});
        }
        AppApplication appInstance = AppApplication.getInstance();
        appInstance.setMainAccountId(settings.get(MAIN_ACCOUNT_ID));
        appInstance.setMainAccount(settings.get(MAIN_ACCOUNT));
        appInstance.setSleepmatVersion(settings.get(MAT_VERSION));
        appInstance.setSleepmatModel(settings.get(MAT_MODEL));
        appInstance.setBabyName(settings.get(BABY_NAME));
        appInstance.setBabyBirthday(settings.get(BABY_BIRTHDAY));
        // Gender is parsed only when present and non-empty; otherwise AppApplication keeps its
        // earlier gender, and Integer.parseInt throws NumberFormatException for any other
        // non-numeric text.
        if(settings.get(BABY_GENDER)!=null && !settings.get(BABY_GENDER).isEmpty())
            appInstance.setBabyGender(Integer.parseInt(settings.get(BABY_GENDER)));

        Cursor cursor = db.rawQuery("select * from "+table_app_setting, null);
        Map<String, String> appSetting = new HashMap<>();
        try{
            if(cursor.moveToFirst()){
                while(cursor.moveToNext()){
                }
            }
        }finally {
            cursor.close();
        }

    }
}
