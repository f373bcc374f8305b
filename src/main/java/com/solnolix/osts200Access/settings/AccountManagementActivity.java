/*
 * Shows the main cloud account's name and subscription expiry above a list of the other access
 * users, each row with its own expiry and a buy button. Each onResume registers a receiver for
 * "GET_ACCESS_USER_LIST" broadcasts and, one second later, asks CloudUtil for the access users
 * using the stored main-account credentials. The receiver parses the "users" JSON array, routes
 * the entry whose id matches the main account id to the header, and binds all other entries
 * through AccessUserAdapter. Row taps open AccountDetailsActivity, and buy buttons open
 * PurchaseActivity with a purchasing_type of 1 (main), 2 (access user) or 3 (add account).
 */
package com.solnolix.osts200Access.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.FontUtil;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AccountManagementActivity extends Activity {

    public static final String TAG = "AccountManagementAc";
    /**
     * Extra keys that carry the tapped user's fields to AccountDetailsActivity.
     */
    public static final String ID = "ID";
    public static final String NAME = "NAME";
    public static final String PHONE = "PHONE";
    public static final String EMAIL = "EMAIL";
    LinearLayout pageBackground, titleBackground;
    Button btnAddAccount;

    ListView listViewSettings;
    /**
     * Access users other than the main account. It is rebuilt on each successful reply, and its
     * indexes match the list rows.
     */
    List<UserAccount> listdata;

    LinearLayout mainLayout;
    TextView mainName;
    TextView mainExpire;
    /**
     * Entry whose id matches the main account id, ignoring case. It stays null if no reply has
     * contained that id.
     */
    UserAccount mainAccount;
    GestureDetector gestureDetector;
    /**
     * Taken from the last successful reply, or -1 if that extra is absent. Only a value above zero
     * lets the add button open the add form.
     */
    int add_user_count = 0;
    /**
     * Uses the default locale, so a date prints like "5 Mar 2025". The receiver and the adapter
     * share this one formatter.
     */
    SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMM yyyy");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_management);

        Util.makeWindowAlwaysActive(getWindow());

        Log.e("PAY", "onCreate3");

        TextView t = (TextView) findViewById(R.id.textView_header_title);
        Util.setHeaderTextStyle(this, t, getResources().getString(R.string.cloud_list_account));

        Button back = (Button) findViewById(R.id.btn_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back key is ignored, so this button is the way out, and it explicitly
                // reopens CloudAccountActivity.
                finish();
                Intent i = new Intent(AccountManagementActivity.this, CloudAccountActivity.class);
                startActivity(i);
            }
        });

        Button btn_info = (Button) findViewById(R.id.btn_info);
        // INVISIBLE rather than GONE, so the button still takes up its space in the header layout.
        btn_info.setVisibility(View.INVISIBLE);

        TextView label_1 = (TextView) findViewById(R.id.main_label);
        FontUtil.setFont(this, label_1, FontUtil.FontType.REGULAR, 20);

        TextView label_2 = (TextView) findViewById(R.id.access_label);
        FontUtil.setFont(this, label_2, FontUtil.FontType.REGULAR, 20);

        // Insert main user information
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);

        mainName = (TextView) findViewById(R.id.main);
        FontUtil.setFont(this, mainName, FontUtil.FontType.REGULAR, 16);

        mainExpire = (TextView) findViewById(R.id.main_expire);
        FontUtil.setFont(this, mainExpire, FontUtil.FontType.REGULAR, 14);

        Button main_buy = (Button) findViewById(R.id.main_buy);
        FontUtil.setFont(this, main_buy, FontUtil.FontType.REGULAR, 12);
        main_buy.setOnClickListener(btnBuyMainClickListener);

        btnAddAccount = (Button) findViewById(R.id.btn_add_account);
        FontUtil.setFont(this, btnAddAccount, FontUtil.FontType.REGULAR, 16);
        btnAddAccount.setOnClickListener(btnAddAccountClickListener);
        btnAddAccount.setVisibility(View.GONE);

        pageBackground = (LinearLayout) findViewById(R.id.page_background);

        titleBackground = (LinearLayout) findViewById(R.id.title_background);

        listViewSettings = (ListView) findViewById(R.id.listView_settings);
        listViewSettings.setOnItemClickListener(listViewSettingsItemClickListener);

        // Set when returning from a purchase attempt: -1 shows "purchase failed" and -2 shows
        // "purchase cancelled". The default 0, or any other value, shows nothing.
        int wxErrorCode = getIntent().getIntExtra("wxErrorCode", 0);
        Log.e("PAY", "wxErrorCode:" + wxErrorCode);
        if (wxErrorCode == -1) {
            Util.initializeAlertLayoutForWizardSetup(this, "purchase failed").setVisibility(View.VISIBLE);
        } else if (wxErrorCode == -2) {
            Util.initializeAlertLayoutForWizardSetup(this, "purchase cancelled").setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fire-and-forget request; nothing is returned here, and the receiver handles the outcome.
     */
    private void getCloudUserAccountList() {
        AppApplication app = AppApplication.getInstance();
        Log.e(TAG, "mainAcct:" + app.getMainAccount());
        CloudUtil.getInstance(this).getAccessUsers(app.getMainAccount(), app.getMainPassword());
    }

    AdapterView.OnItemClickListener listViewSettingsItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.e(TAG, "pos : " + position);

            Intent i = new Intent(AccountManagementActivity.this, AccountDetailsActivity.class);
            // The adapter is built from listdata itself, so position indexes the same entry shown
            // in the tapped row.
            i.putExtra(ID, listdata.get(position).id);
            i.putExtra(NAME, listdata.get(position).name);
            i.putExtra(PHONE, listdata.get(position).phone);
            i.putExtra(EMAIL, listdata.get(position).email);
            startActivity(i);
        }

    };

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing statusCode reads as -1 and is reported as an invalid user.
            int result = intent.getIntExtra("statusCode", -1);
            Log.e(TAG, "onReceive - result : " + result);

            if (result == 0) {
                String users = intent.getStringExtra("users");
                add_user_count = intent.getIntExtra("add_user_count", -1);

                JsonParser parser = new JsonParser();
                // The "users" extra must hold a JSON array, because Gson's getAsJsonArray throws
                // for any other element type.
                JsonArray o = parser.parse(users).getAsJsonArray();
                Log.e(TAG, "getAccessUsers - o: " + o);

                // A fresh list on each reply, so rows are replaced rather than appended.
                listdata = new ArrayList<UserAccount>();

                if (o != null) {
                    for (int i = 0; i < o.size(); i++) {
                        JsonElement jsonElement = o.get(i);
                        // Null array entries are skipped. Every other entry needs all five keys,
                        // because JsonObject.get returns null for a missing key.
                        if (jsonElement.isJsonNull()) continue;
                        JsonObject oj = jsonElement.getAsJsonObject();

                        UserAccount a = new UserAccount();
                        a.id = oj.get("id").getAsString();
                        a.name = oj.get("name").getAsString();
                        a.phone = oj.get("phone").getAsString();
                        a.email = oj.get("email").getAsString();
                        a.remaining_subscription = oj.get("remaining_subscription").getAsLong();

                        if (a.id.equalsIgnoreCase(AppApplication.getInstance().getMainAccountId())) {
                            mainName.setText(a.name);
                            mainAccount = a;

                            // remaining_subscription is treated as milliseconds left and added to
                            // the current time. For example, 86,400,000 gives an expiry one day
                            // from now. Zero or a negative value shows the expired text.
                            if (mainAccount.remaining_subscription > 0) {
                                long expiryDate = new Date().getTime() + mainAccount.remaining_subscription;
                                Date date = new Date(expiryDate);

                                Calendar c = Calendar.getInstance();
                                c.setTime(date);
                                // Calendar.MONTH is zero-based, hence the +1. For example, 5 March
                                // 2025 yields year 2025, month 3, day 5.
                                int year = c.get(Calendar.YEAR);
                                int month = c.get(Calendar.MONTH) + 1;
                                int day = c.get(Calendar.DAY_OF_MONTH);
                                String dateStr = dateFormatter.format(date);
                                mainExpire.setText(dateStr);
                                // For Chinese, the formatter's text is replaced by a
                                // year-month-day string such as "2025年3月5日".
                                if (Locale.getDefault().getLanguage().contentEquals("zh")) {
                                    mainExpire.setText(String.valueOf(year) + "年" + String.valueOf(month) + "月" + String.valueOf(day) + "日");
                                }
                            } else {
                                mainExpire.setText(getString(R.string.cloud_subscription_expired));
                            }
                        } else {
                            // Every entry that is not the main account becomes a list row.
                            listdata.add(a);
                        }
                    }
                }

                // A new adapter is set on each reply so the ListView shows the freshly built
                // listdata.
                AccessUserAdapter adapter1 = new AccessUserAdapter(AccountManagementActivity.this, listdata);
                listViewSettings.setAdapter(adapter1);
            } else if (result == -1) {
                Log.e(TAG, "FAILED -1");
                View v = Util.initializeAlertLayoutForWizardSetup(AccountManagementActivity.this, getResources().getString(R.string.cloud_msg_invalid_user));
                v.setVisibility(View.VISIBLE);
            } else {
                Log.e(TAG, "Failed!");
                View v = Util.initializeAlertLayoutForWizardSetup(AccountManagementActivity.this, getResources().getString(R.string.network_error));
                v.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Binds UserAccount entries into row_setting_access rows and attaches the shared buy listener
     * to each row's button.
     */
    class AccessUserAdapter extends BaseAdapter {
        Activity activity;
        List<UserAccount> data;

        AccessUserAdapter(Activity activity, List<UserAccount> data)
        {
            this.activity=activity;
            this.data=data;
        }

        public int getCount() {
            return data.size();
        }

        public UserAccount getItem(int position){
            return data.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0; the click listener works from position instead.
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final UserAccount tempValues = getItem(position);

            // Recycled rows are reused, so every text and tag below is set again on each bind to
            // clear the previous user's values.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_setting_access, null);
            }

            TextView access = (TextView) convertView.findViewById(R.id.access);
            FontUtil.setFont(activity, access, FontUtil.FontType.REGULAR, 16);
            access.setText(tempValues.name);

            TextView access_expire = (TextView) convertView.findViewById(R.id.access_expire);
            FontUtil.setFont(activity, access_expire, FontUtil.FontType.REGULAR, 14);

            // Same expiry rule as the main account, but always uses dateFormatter, with no Chinese
            // format.
            if (tempValues.remaining_subscription > 0) {
                long expiryDate = new Date().getTime() + tempValues.remaining_subscription;
                Date date = new Date(expiryDate);
                String dateStr = dateFormatter.format(date);
                access_expire.setText(dateStr);
            } else {
                access_expire.setText(getString(R.string.cloud_subscription_expired));
            }

            Button access_buy = (Button) convertView.findViewById(R.id.access_buy);
            FontUtil.setFont(activity, access_buy, FontUtil.FontType.REGULAR, 12);
            // The tag lets the single shared listener know which user's button was pressed.
            access_buy.setTag(tempValues);
            access_buy.setOnClickListener(btnBuyAccessClickListener);

            return convertView;
        }
    }

    /**
     * Holds one entry of the users array; fields are filled from JSON keys of the same names.
     */
    class UserAccount {
        String email;
        String id;
        String name;
        String phone;
        long remaining_subscription;

        @Override
        public String toString() {
            return "UserAccount{" +
                    "email='" + email + '\'' +
                    ", id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", phone='" + phone + '\'' +
                    ", remaining_subscription='" + remaining_subscription + '\'' +
                    '}';
        }
    }

    View.OnClickListener btnBuyMainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(AccountManagementActivity.this, PurchaseActivity.class);
            // Type 1 buys for the main account itself.
            i.putExtra("purchasing_type", 1);
            startActivity(i);
        }
    };

    View.OnClickListener btnBuyAccessClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads back the account that getView stored in the tag.
            UserAccount userAccount = (UserAccount)v.getTag();
            Log.e("C", "name: " + userAccount.name);

            Intent i = new Intent(AccountManagementActivity.this, PurchaseActivity.class);
            i.putExtra("access_account", userAccount.id);
            i.putExtra("purchasing_type", 2);
            startActivity(i);
        }
    };

    View.OnClickListener btnAddAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A count of 0, or -1 when no reply has set it, sends the user to purchase type 3
            // instead of the add form.
            if (add_user_count > 0) {
                Intent intent = new Intent(AccountManagementActivity.this, AddAccountActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(AccountManagementActivity.this, PurchaseActivity.class);
                intent.putExtra("purchasing_type", 3);
                startActivity(intent);
            }
        }
    };

    /**
     * The back key is ignored; leaving goes through the header back button.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    private void updateTheme() {
        Util.updateThemePage(this, pageBackground);
        Util.updateThemeHeaderDetails(this, titleBackground);
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateTheme();

        // On Android 13 and later the receiver is registered as not exported, so other apps cannot
        // deliver to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, new IntentFilter("GET_ACCESS_USER_LIST"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, new IntentFilter("GET_ACCESS_USER_LIST"));
        }
        // Posted on the main thread one second after registration, so the receiver is already in
        // place when the request is made.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getCloudUserAccountList();
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with registration in onResume. Each return to this screen re-registers and
        // re-requests, which refreshes the list after the details or purchase screens.
        unregisterReceiver(broadcastReceiver);
    }
}
