package com.solnolix.osts200Access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.solnolix.cloudstub.CloudServer;
import com.solnolix.osts200Access.cloud.CloudUtil;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cloud stand-in on a free port with the app pointed at it, the SMS and e-mail it would send kept for
 * the tests, and the calls the main app's own CloudUtil makes to set up accounts.
 */
public class CloudFixture {
    public static final String MAIN = "8613800000001", ACCESS = "8613900000002";

    public final CloudServer server;
    public final CloudUtil cloud;
    public String lastMessage;
    public long clock;

    public CloudFixture() throws IOException {
        server = new CloudServer(0) {
            @Override
            protected void send(String to, String message) {
                lastMessage = message;
            }

            @Override
            protected long now() {
                return System.currentTimeMillis() + clock;
            }
        };
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(CloudUtil.SERVER_KEY, "http://127.0.0.1:" + server.getPort()).commit();
        cloud = CloudUtil.getInstance(app());
    }

    static Application app() {
        return TestHost.app();
    }

    public void stop() {
        server.stop();
    }

    /** Registers the main account as the registration pages do, logs in and returns its id. */
    public String registerAndLoginMain() throws Exception {
        call("SEND_PHONE_VERIFICATION", () -> cloud._sendPhoneVerification(MAIN, "Your code is %s."));
        assertEquals(0, call("VERIFY_PHONE_NUMBER", () -> cloud._verifyPhoneNumber(MAIN, code())).getIntExtra("statusCode", -1));
        assertEquals(0, call("NEW_REGISTER", () -> cloud._registerMainUser("China", MAIN, "secret", "", "", "CN")).getIntExtra("statusCode", -1));
        Intent login = call("LOGIN_USER", () -> cloud.login(MAIN, "secret", "sts200"));
        return JsonParser.parseString(login.getStringExtra("you")).getAsJsonObject().get("id").getAsString();
    }

    /** The main account adds the access user, who logs in with the password sent by SMS; returns it. */
    public String loginAccess() throws Exception {
        assertEquals(0, call("REGISTER_ACCESS_USER", () -> cloud.registerAccessUser(MAIN, "secret", "China", "Grandma", ACCESS)).getIntExtra("statusCode", -1));
        String password = code();
        Intent login = call("LOGIN_USER", () -> cloud.login(ACCESS, password, "access"));
        assertEquals("0", users(login).get(0).getAsJsonObject().get("expired").getAsString());
        return password;
    }

    public static JsonArray users(Intent login) {
        return JsonParser.parseString(login.getStringExtra("users")).getAsJsonArray();
    }

    /** The code or password in the last SMS or e-mail. */
    public String code() {
        Matcher m = Pattern.compile("\\b\\d{6}\\b").matcher(lastMessage);
        m.find();
        return m.group();
    }

    /** Runs the request and returns the broadcast that answers it. */
    public Intent call(String action, Runnable request) throws Exception {
        AtomicReference<Intent> answer = new AtomicReference<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer.set(intent);
            }
        };
        app().registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        request.run();
        for (int i = 0; i < 400 && answer.get() == null; i++) {
            TestHost.run(25);
        }
        app().unregisterReceiver(receiver);
        assertNotNull(action + " answered", answer.get());
        return answer.get();
    }
}
