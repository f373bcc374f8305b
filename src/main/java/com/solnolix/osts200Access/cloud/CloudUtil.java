/*
 * Turns each cloud operation into one or more form-encoded POSTs to server/api/path and reports
 * the JSON answer through a broadcast. Public methods build an insertion-ordered parameter map,
 * mostly starting from credentials, and pass it to post with an action name. On the caller's
 * thread, post fills in appType and the account's stored session. It then queues the work on a
 * single worker thread, so requests run one at a time in the order they were called. A session
 * returned by the server is saved per account in the default SharedPreferences and sent with later
 * requests for that account. The singleton also holds a status string and a count that callers set
 * and read, and getServer keeps the static oss client pointed at the current address.
 */
package com.solnolix.osts200Access.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.CloudDayLog;
import com.solnolix.osts200Access.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cloud client. Every call returns at once; the request runs on a background thread and its
 * answer comes back as a broadcast, named for the app's package, carrying "statusCode" (-9 when
 * the server can't be reached) and the answer's other fields as extras. The server's address is
 * the string resource cloud_server, which the default SharedPreferences may override under the
 * same key; it is read per request.
 */
public class CloudUtil {
    public static final String TAG = "CloudUtil";
    /**
     * Key in the default SharedPreferences whose value, when present, replaces the cloud_server
     * resource; getServer reads it again on every call.
     */
    public static final String SERVER_KEY = "cloud_server";
    public static final String BUCKET = "safetosleep";
    /**
     * Put as statusCode when anything in a request throws: connect or read timeout, a non-200
     * reply, a body that isn't a JSON object, or an answer without statusCode.
     */
    public static final int NETWORK_ERROR = -9;

    /** Object storage client for the baby photo, pointed at the server's address. */
    public static OSS oss;
    /**
     * The address oss was last built for; static like oss, so every getServer call compares
     * against it and rebuilds the client only when the address differs.
     */
    private static String ossEndpoint;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static CloudUtil instance;

    /**
     * The application context when one exists; it is replaced on every getInstance call and used
     * for preferences, resources, the package name and broadcasts.
     */
    private Context context;
    /**
     * A single worker thread, so a slow request delays every request queued after it and
     * broadcasts arrive in call order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Used to send every broadcast from the main thread rather than the worker.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Only written and read through its setter and getter; the singleton keeps the value for the
     * life of the process, starting at "".
     */
    private String lastStatusByte = "";
    /**
     * Starts at 0 and changes only through setStatusCount.
     */
    private int statusCount = 0;

    private CloudUtil(Context context) {
        this.context = context;
    }

    public static CloudUtil getInstance(Context context) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null) {
            instance = new CloudUtil(app);
        }
        // Runs for an existing instance too, so the latest caller's context is the one used.
        instance.context = app;
        // Called for its side effect: oss exists and matches the current address as soon as
        // getInstance returns.
        instance.getServer();
        return instance;
    }

    /**
     * The server's address without a trailing slash; (re)points oss at it when it changed. The
     * storage takes short-lived credentials that the server's /sts hands out.
     */
    public String getServer() {
        String server = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SERVER_KEY, context.getString(R.string.cloud_server));
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        // Rebuilds on first use or when the preference changed since the last build.
        if (oss == null || !server.equals(ossEndpoint)) {
            ClientConfiguration conf = new ClientConfiguration();
            // Puts the bucket name in the URL path rather than in the host name.
            conf.setPathStyleAccessEnable(true);
            conf.setCustomCnameExcludeList(Collections.singletonList(Uri.parse(server).getHost()));
            // No retries, so a storage failure is reported on the first error.
            conf.setMaxErrorRetry(0);
            oss = new OSSClient(context, server, new OSSAuthCredentialsProvider(server + "/sts"), conf);
            ossEndpoint = server;
        }
        return server;
    }

    public String getLastStatusByte() {
        return lastStatusByte;
    }

    public void setLastStatusByte(String lastStatusByte) {
        this.lastStatusByte = lastStatusByte;
    }

    public int getStatusCount() {
        return statusCount;
    }

    public void setStatusCount(int statusCount) {
        this.statusCount = statusCount;
    }

    /**
     * Language and country of the default locale, for example "en_CN".
     */
    public String getLocale() {
        return Locale.getDefault().toString();
    }

    /**
     * Country name in English whatever the phone's language, for example "China" for CN.
     */
    public String getCountryName() {
        return Locale.getDefault().getDisplayCountry(Locale.ENGLISH);
    }

    // ---- accounts ----

    public void login(String phone, String password, String appType) {
        Map<String, String> p = credentials(phone, password);
        // Set here so that post, which fills appType only when it is absent, keeps the caller's
        // value.
        p.put("appType", appType);
        post("LOGIN_USER", "login", p);
    }

    public void resendActivation(String phone) {
        // The null password stays in the map, but request drops null values, so only the account
        // is sent. The session lookup in post still runs, because the account key is present.
        post("RESEND_ACTIVATION", "resendActivation", credentials(phone, null));
    }

    public void accessLogout(String phone, String password, String appType) {
        Map<String, String> p = credentials(phone, password);
        p.put("appType", appType);
        post("LOGOUT", "logout", p);
    }

    public void _getRegion() {
        Map<String, String> p = new LinkedHashMap<String, String>();
        // Country code of the default locale, for example "CN". post drops the broadcast entirely
        // when the answer has no country.
        p.put("iso", Locale.getDefault().getCountry());
        post("GET_REGION", "region", p);
    }

    public void getVersion() {
        // An empty map: no account means no session is added, so only appType is sent.
        post("GET_VERSION", "version", new LinkedHashMap<String, String>());
    }

    public void forgetPassword(String phone, String messageTemplate) {
        Map<String, String> p = credentials(phone, null);
        p.put("template", messageTemplate);
        post("FORGET_PASSWORD", "forgetPassword", p);
    }

    public void registerMainUser(String countryName, String phone, String name, String password, String email, String locale) {
        Map<String, String> p = credentials(phone, password);
        p.put("country", countryName);
        p.put("name", name);
        p.put("email", email);
        p.put("locale", locale);
        post("REGISTER_MAIN_USER", "registerMainUser", p);
    }

    public void _sendPhoneVerification(String phone, String smsTemplate) {
        Map<String, String> p = credentials(phone, null);
        p.put("template", smsTemplate);
        post("SEND_PHONE_VERIFICATION", "sendPhoneCode", p);
    }

    public void _verifyPhoneNumber(String phone, String code) {
        Map<String, String> p = credentials(phone, null);
        p.put("code", code);
        post("VERIFY_PHONE_NUMBER", "verifyPhone", p);
    }

    public void _sendEmailVerification(String email) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("email", email);
        post("SEND_EMAIL_VERIFICATION", "sendEmailCode", p);
    }

    public void _resendEmailVerification(String email) {
        // Sends the same request and broadcast action as the first send.
        _sendEmailVerification(email);
    }

    public void _verifyEmailAddress(String email, String code) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("email", email);
        p.put("code", code);
        post("VERIFY_EMAIL_ADDRESS", "verifyEmail", p);
    }

    public void _registerMainUser(String country, String phone, String password, String email, String name, String isoCountry) {
        _registerMainUserWithEmail(country, phone, password, email, name, isoCountry, false);
    }

    public void _registerMainUserWithEmail(String country, String phone, String password, String email, String name,
                                           String isoCountry, boolean selected) {
        Map<String, String> p = credentials(phone, password);
        p.put("country", country);
        p.put("email", email);
        p.put("name", name);
        p.put("locale", isoCountry);
        // Sent as the text "true" or "false".
        p.put("selected", String.valueOf(selected));
        post("NEW_REGISTER", "register", p);
    }

    public void changeMainPassword(String phone, String oldPassword, String newPassword) {
        // Shares action and path with changeAccessPassword, which also sends mainId; receivers
        // can't tell the two apart by action.
        Map<String, String> p = credentials(phone, oldPassword);
        p.put("newPassword", newPassword);
        post("CHANGE_PASSWORD", "changePassword", p);
    }

    public void changeAccessPassword(String phone, String oldPassword, String mainAccountId, String newPassword) {
        Map<String, String> p = credentials(phone, oldPassword);
        p.put("mainId", mainAccountId);
        p.put("newPassword", newPassword);
        post("CHANGE_PASSWORD", "changePassword", p);
    }

    public void _deleteAccount(String mainAccountId, String account, String password) {
        Map<String, String> p = credentials(account, password);
        p.put("mainId", mainAccountId);
        post("DELETE_ACCOUNT", "deleteAccount", p);
    }

    // ---- properties and settings ----

    public void mainUserPropertyUpdate(String account, String password, String[] keys, String[] values) {
        // Each key goes out with a "p." prefix, for example babyName as "p.babyName".
        post("MAIN_PROPERTY_UPDATE", "mainProperty", properties(credentials(account, password), keys, values));
    }

    public void uploadBabyInfo(String phone, String password, String name, String gender, long birthday) {
        // All three fields go in a single request and produce a single MAIN_PROPERTY_UPDATE
        // broadcast.
        mainUserPropertyUpdate(phone, password, new String[]{"babyName", "babyGender", "babyBirthday"},
                new String[]{name, gender, String.valueOf(birthday)});
    }

    public void uploadBabyName(String account, String password, String name) {
        mainUserPropertyUpdate(account, password, new String[]{"babyName"}, new String[]{name});
    }

    public void uploadBabyGender(String account, String password, String gender) {
        mainUserPropertyUpdate(account, password, new String[]{"babyGender"}, new String[]{gender});
    }

    public void uploadBabyBirthday(String account, String password, long birthday) {
        mainUserPropertyUpdate(account, password, new String[]{"babyBirthday"}, new String[]{String.valueOf(birthday)});
    }

    public void uploadMainSettingToCloud(AppApplication app, String[] keys, int[] values) {
        // Uses the same path as mainUserPropertyUpdate, but a different action, so its answer
        // reaches a different receiver. The credentials come from the app's main account.
        post("UPLOAD_MAIN_SETTING", "mainProperty",
                properties(credentials(app.getMainAccount(), app.getMainPassword()), keys, texts(values)));
    }

    public void accessUserPropertyUpdate(String account, String password, String mainAccountId, String[] keys, String[] values) {
        Map<String, String> p = credentials(account, password);
        p.put("mainId", mainAccountId);
        post("ACCESS_PROPERTY_UPDATE", "accessProperty", properties(p, keys, values));
    }

    public void uploadAccessSettingToCloud(AppApplication app, String[] keys, int[] values) {
        // Takes the access account, its password and the main account id from the app.
        uploadAccessSettings(app.getAccessAccount(), app.getAccessPassword(), app.getMainAccountId(), keys, values);
    }

    public void uploadAccessSettings(String account, String password, String mainAccountId, String[] keys, int[] values) {
        Map<String, String> p = credentials(account, password);
        p.put("mainId", mainAccountId);
        post("UPLOAD_ACCESS_SETTING", "accessProperty", properties(p, keys, texts(values)));
    }

    // ---- live status ----

    public void updateStatusBytes(String account, String password, String status) {
        Map<String, String> p = credentials(account, password);
        p.put("status", status);
        post("STATUS_UPDATE", "statusUpdate", p);
    }

    public void updateTemperature(String account, String password, float temperature) {
        Map<String, String> p = credentials(account, password);
        p.put("temperature", String.valueOf(temperature));
        post("TEMPERATURE_UPDATE", "temperatureUpdate", p);
    }

    public void getStatusBytes(String accessAccount, String accessPassword, String mainAccountId) {
        Map<String, String> p = credentials(accessAccount, accessPassword);
        p.put("mainId", mainAccountId);
        post("STATUS_GET", "statusGet", p);
    }

    // ---- logs ----

    public void addLogByDay(Map<String, CloudDayLog> logs) {
        // One request per day, sent in the map's iteration order within a single worker task. Only
        // one broadcast follows, and a nonzero status stops the remaining days. An empty map sends
        // nothing and broadcasts an intent with no statusCode extra.
        List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
        for (CloudDayLog log : logs.values()) {
            requests.add(dayLog(log));
        }
        post("ADD_LOG_BY_DAY", "addLog", requests);
    }

    public void addLogByDay(CloudDayLog log) {
        post("ADD_LOG_BY_DAY", "addLog", dayLog(log));
    }

    public void getLogByDay(String mainAccountId, String accessAccount, String accessPassword, int year, int month, int day) {
        post("GET_LOG_BY_DAY", "getLogDay", logQuery(mainAccountId, accessAccount, accessPassword, year, month, day));
    }

    public void getWeekLogByDay(String mainAccountId, String accessAccount, String accessPassword, int year, int month, int day) {
        post("GET_LOG_BY_WEEK", "getLogWeek", logQuery(mainAccountId, accessAccount, accessPassword, year, month, day));
    }

    public void getMonthLogByDay(String mainAccountId, String accessAccount, String accessPassword, int year, int month) {
        // The month query passes day 1.
        post("GET_LOG_BY_MONTH", "getLogMonth", logQuery(mainAccountId, accessAccount, accessPassword, year, month, 1));
    }

    // ---- feedback, access users, purchases ----

    public void addFeedback(String account, String password, String mainAccountId, String message) {
        Map<String, String> p = credentials(account, password);
        p.put("mainId", mainAccountId);
        p.put("message", message);
        post("ADD_FEEDBACK", "feedback", p);
    }

    public void getAccessUsers(String account, String password) {
        post("GET_ACCESS_USER_LIST", "accessUsers", credentials(account, password));
    }

    public void accessUserNameUpdate(String account, String password, String accessId, String name) {
        Map<String, String> p = credentials(account, password);
        p.put("accessId", accessId);
        p.put("name", name);
        post("ACCESS_NAME_UPDATE", "accessName", p);
    }

    public void registerAccessUser(String account, String password, String countryName, String name, String phone) {
        Map<String, String> p = credentials(account, password);
        p.put("country", countryName);
        p.put("name", name);
        p.put("phone", phone);
        post("REGISTER_ACCESS_USER", "addAccessUser", p);
    }

    public void transfer(String account, String password, String countryName, String accessId, String newPhone, String newName) {
        Map<String, String> p = credentials(account, password);
        p.put("country", countryName);
        p.put("accessId", accessId);
        p.put("phone", newPhone);
        p.put("name", newName);
        post("TRANSFER", "transfer", p);
    }

    public void validateGlIAP(String account, String password, String accessId, String productId, String token, String signature,
                              long purchaseTime, int type, String developerPayload, String purchaseData) {
        Map<String, String> p = credentials(account, password);
        p.put("accessId", accessId);
        p.put("productId", productId);
        p.put("token", token);
        p.put("signature", signature);
        p.put("purchaseTime", String.valueOf(purchaseTime));
        p.put("type", String.valueOf(type));
        p.put("developerPayload", developerPayload);
        p.put("purchaseData", purchaseData);
        post("IAP_VALIDATE", "validatePurchase", p);
    }

    // ---- requests ----

    private Map<String, String> credentials(String account, String password) {
        // A LinkedHashMap keeps insertion order, so the form goes account, password, then the
        // other fields in the order they were added.
        Map<String, String> p = new LinkedHashMap<String, String>();
        p.put("account", account);
        p.put("password", password);
        return p;
    }

    private static Map<String, String> properties(Map<String, String> p, String[] keys, String[] values) {
        // Walks keys; values must be at least as long, or this throws
        // ArrayIndexOutOfBoundsException on the caller's thread before anything is queued. Extra
        // values are ignored, and a repeated key keeps its last value.
        for (int i = 0; i < keys.length; i++) {
            p.put("p." + keys[i], values[i]);
        }
        return p;
    }

    private static String[] texts(int[] values) {
        // Decimal text of each int, for example {0, 12} becomes {"0", "12"}.
        String[] texts = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            texts[i] = String.valueOf(values[i]);
        }
        return texts;
    }

    /**
     * mainId comes first in the argument list, ahead of the account and password it is paired
     * with.
     */
    private Map<String, String> logQuery(String mainAccountId, String account, String password, int year, int month, int day) {
        Map<String, String> p = credentials(account, password);
        p.put("mainId", mainAccountId);
        p.put("year", String.valueOf(year));
        p.put("month", String.valueOf(month));
        p.put("day", String.valueOf(day));
        return p;
    }

    /** One day's log with the main account's credentials; fields never set are left out. */
    private Map<String, String> dayLog(CloudDayLog log) {
        // The account always comes from AppApplication's main account, whatever account the log
        // belongs to.
        AppApplication app = AppApplication.getInstance();
        Map<String, String> p = credentials(app.getMainAccount(), app.getMainPassword());
        p.put("year", log.getYear());
        p.put("month", log.getMonth());
        p.put("day", log.getDay());
        p.put("sleep", log.getSleepLog());
        p.put("sound_average", log.getSoundAverageLog());
        p.put("sound_peak", log.getSoundPeakLog());
        p.put("temperature", log.getTemperatureLog());
        p.put("bpm", log.getBpmLog());
        return p;
    }

    private void post(String action, String path, Map<String, String> params) {
        // Wraps a single map; post still adds keys to that map, so the caller's map is changed.
        post(action, path, Collections.singletonList(params));
    }

    /**
     * Sends each parameter set in turn to /api/path, then broadcasts action with the last answer,
     * or the first failure. Credentials are joined by the account's session from its last login.
     */
    private void post(final String action, final String path, final List<Map<String, String>> requests) {
        // The address is read now, on the caller's thread, so a server change after this call
        // doesn't redirect a request already queued.
        final String url = getServer() + "/api/" + path;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // "sts200" when running as the com.solnolix.osts200 package; every other package sends
        // "access".
        final String appType = context.getPackageName().equals("com.solnolix.osts200") ? "sts200" : "access";
        for (Map<String, String> params : requests) {
            // A value set by the caller wins over the package-derived one.
            if (!params.containsKey("appType")) {
                params.put("appType", appType);
            }
            if (params.containsKey("account")) {
                // Read when the call is made, so a session saved by a login still in the queue
                // reaches only requests posted after its answer. An account with nothing saved
                // sends "".
                params.put("session", prefs.getString("cloud_session_" + params.get("account"), ""));
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(action);
                // Restricts delivery to receivers in this app.
                intent.setPackage(context.getPackageName());
                try {
                    for (Map<String, String> params : requests) {
                        JSONObject answer = request(url, params);
                        int statusCode = answer.getInt("statusCode");
                        // Overwritten on each pass, so the broadcast carries the last request's
                        // status.
                        intent.putExtra("statusCode", statusCode);
                        if (answer.has("session")) {
                            // commit writes synchronously on the worker, so the session is stored
                            // before the next queued task reads the preferences.
                            prefs.edit().putString("cloud_session_" + params.get("account"), answer.getString("session")).commit();
                        }
                        Iterator<String> keys = answer.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Object value = answer.get(key);
                            // statusCode is already added as an int; the session stays in
                            // preferences only; JSON nulls add no extra.
                            if (key.equals("statusCode") || key.equals("session") || value == JSONObject.NULL) {
                                continue;
                            }
                            // Booleans and Integers keep their type. Longs, doubles, nested
                            // objects and arrays arrive as strings (objects and arrays as JSON
                            // text), so receivers must read them with getStringExtra. With several
                            // requests, a later answer's field overwrites an earlier one of the
                            // same name.
                            if (value instanceof Boolean) {
                                intent.putExtra(key, (Boolean) value);
                            } else if (value instanceof Integer) {
                                intent.putExtra(key, (Integer) value);
                            } else {
                                intent.putExtra(key, value.toString());
                            }
                        }
                        // A nonzero status ends the batch, and the broadcast carries that answer.
                        if (statusCode != 0) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, action + " failed: " + e);
                    // Replaces any status from an earlier request, while fields copied from
                    // earlier answers stay on the intent.
                    intent.putExtra("statusCode", NETWORK_ERROR);
                }
                // the login screens look the country up in a list and can't take a missing one
                if (action.equals("GET_REGION") && intent.getStringExtra("country") == null) {
                    // This also drops a failed lookup, because its intent has no country extra, so
                    // a region receiver gets no broadcast at all.
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Sent from the main thread through mainHandler.
                        context.sendBroadcast(intent);
                    }
                });
            }
        });
    }

    private static JSONObject request(String url, Map<String, String> params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Null values are left out of the form entirely rather than sent empty.
            if (e.getValue() == null) {
                continue;
            }
            if (form.length() > 0) {
                form.append('&');
            }
            // Keys and values are URL-encoded as UTF-8, so {account=86 1, password=null,
            // appType=access} becomes "account=86+1&appType=access".
            form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Waits up to 10 s to connect and 20 s for each read; a timeout throws, and post
            // reports it as NETWORK_ERROR.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Any reply other than 200 throws before the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of the stream, collecting the whole body in
            // memory.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body must be a single JSON object; an array or plain text throws.
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            // Releases the connection whether the request succeeded or threw.
            connection.disconnect();
        }
    }
}
