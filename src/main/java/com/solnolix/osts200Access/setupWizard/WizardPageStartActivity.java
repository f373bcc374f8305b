/*
 * Controls app launch. It asks for the location and storage permissions, checks the app version
 * against a server value and then routes to the wizard, cloud login, main screen or upgrade page.
 * onResume registers the GET_VERSION receiver and either calls getVersion or requests permissions.
 * A denial shows an alert whose dismissal asks again, so the flow goes on only once all
 * permissions are granted. getVersion skips the server check once AppApplication.initialized is
 * set, and startApp picks the next activity from the package name, wizard state and login state.
 */
package com.solnolix.osts200Access.setupWizard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.solnolix.osts200Access.AppApplication;
import com.solnolix.osts200Access.MainActivity;
import com.solnolix.osts200Access.R;
import com.solnolix.osts200Access.SharedPrefUtils;
import com.solnolix.osts200Access.Util;
import com.solnolix.osts200Access.cloud.CloudLoginActivity;
import com.solnolix.osts200Access.cloud.CloudUtil;

import java.util.ArrayList;
import java.util.List;

public class WizardPageStartActivity extends Activity {

    public static final String TAG = "WizardPageStartActivity";
    /**
     * Built once in onCreate and reused for every permission request, including each repeat after
     * a denial.
     */
    private String[] permissionList;

    AppApplication app;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_activity);

        app = AppApplication.getInstance();

        List<String> listPermissionsNeeded = new ArrayList<>();

        listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // Write storage is requested only below Android 10; from Android 10 on,
        // isGrantedPermission reports it as granted, so the four-way check can still pass.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        permissionList = new String[listPermissionsNeeded.size()];
        permissionList = listPermissionsNeeded.toArray(permissionList);
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Initialization is marked done for every status code, so a later getVersion goes
            // straight to startApp without asking the server again.
            AppApplication.initialized = true;
            int code = intent.getIntExtra("statusCode", -1);
            // Status 0 compares the server version with the app's; -9 starts the app without
            // comparing; any other code does nothing further.
            if (code == 0) {
                String s = intent.getStringExtra("version");
                Log.e("VERSION", "s : " + s);
                PackageInfo packageInfo;
                try {
                    packageInfo = getApplicationContext().getPackageManager()
                            .getPackageInfo(getApplicationContext().getPackageName(), 0);
                    String appVersionName = packageInfo.versionName;
                    Log.e("VERSION", "a : " + appVersionName.substring(0, appVersionName.lastIndexOf('.')));

                    // The version name is compared with its last dot segment removed, segment by
                    // segment as numbers. For example, "2.3.7" becomes 2.3; a server value of "2.4"
                    // then shows the upgrade prompt.
                    if (compareVersion(appVersionName.substring(0, appVersionName.lastIndexOf('.')), s) < 0) {
                        // alert dialog for version upgrade
                        Util.showAlertMessage(WizardPageStartActivity.this, getResources().getString(R.string.new_version_available))
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The prompt's button closes this page instead of starting
                                        // the app.
                                        finish();
                                    }
                                });
                    } else {
                        startApp();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package lookup fails, neither the prompt nor startApp runs.
                    e.printStackTrace();
                }
            } else if (code == -9) {
                startApp();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, new IntentFilter(
                    "GET_VERSION"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, new IntentFilter(
                    "GET_VERSION"));
        }
        Log.e("PM", String.valueOf(Build.VERSION.SDK_INT) + ", " + String.valueOf(Build.VERSION_CODES.M));
        // Below Android 6 permissions are granted at install time, so the version check starts at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionLocation = isGrantedPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            int permissionLocation2 = isGrantedPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionStorage = isGrantedPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionStorage2 = isGrantedPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            Log.e("PM", permissionLocation + " " + permissionStorage + " " + permissionStorage2);
            // All four must be granted; if any one is missing, the whole list is requested again
            // under request code 1.
            if (permissionLocation == PackageManager.PERMISSION_GRANTED && permissionLocation2 == PackageManager.PERMISSION_GRANTED && permissionStorage == PackageManager.PERMISSION_GRANTED && permissionStorage2 == PackageManager.PERMISSION_GRANTED) {
                getVersion();
            } else {
                requestPermissions(permissionList, 1);
            }
        } else {
            getVersion();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so version replies reach the page only while
        // it is in front.
        this.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled; the grant results passed in are ignored and each
        // permission is checked again.
        switch (requestCode) {
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionLocation = isGrantedPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
                    int permissionLocation2 = isGrantedPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
                    int permissionStorage = isGrantedPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    int permissionStorage2 = isGrantedPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                    Log.e("PM", permissionLocation + " " + permissionStorage + " " + permissionStorage2);
                    if (permissionLocation == PackageManager.PERMISSION_GRANTED && permissionLocation2 == PackageManager.PERMISSION_GRANTED && permissionStorage == PackageManager.PERMISSION_GRANTED && permissionStorage2 == PackageManager.PERMISSION_GRANTED) {
                        getVersion();
                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(this);
                        alert.setTitle("Error");
                        alert.setMessage("The app requires the permission to run");
                        alert.setPositiveButton(android.R.string.ok, null);
                        // Dismissing the alert, by OK or otherwise, requests the permissions
                        // again, so the flow waits here until all are granted.
                        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(permissionList, 1);
                                }
                            }
                        });
                        alert.show();
                    }
                } else {
                    getVersion();
                }
                break;
            default:
                break;
        }
    }

    private void getVersion() {
        // Once initialized, the server is not asked again. Otherwise CloudUtil fetches the
        // version, and a reply arriving as a GET_VERSION broadcast is handled by
        // broadcastReceiver.
        if (AppApplication.initialized) {
            startApp();
        } else {
            CloudUtil.getInstance(this).getVersion();
        }
    }

    private void startApp() {
        // Package "com.solnolix.osts200" uses the wizard or cloud login flow. Any other package
        // checks for an update first.
        if (getPackageName().equalsIgnoreCase("com.solnolix.osts200")) {
            Log.e(TAG, "package sts200");
            // Wizard finished: cloud login opens when there is no main account and login is not
            // skipped, and the main screen opens otherwise. An unfinished wizard starts at page 1
            // with fromWizard set.
            if (app.getWizardComplete() == 1) {
                if (AppApplication.getInstance().getMainAccountId().length() == 0 && !MainActivity.skipLogin) {
                    Log.e(TAG, "package sts200 CloudLoginActivity");
                    MainActivity.fromWizard = false;
                    Intent activity = new Intent(this, CloudLoginActivity.class);
                    startActivity(activity);
                } else {
                    Log.e(TAG, "package sts200 MainActivity");
                    MainActivity.fromWizard = false;
                    Intent activity = new Intent(this, MainActivity.class);
                    startActivity(activity);
                }
            } else {
                MainActivity.fromWizard = true;
                Intent nextActivity = new Intent(this, WizardPage1Activity.class);
                startActivity(nextActivity);
            }
        } else {
            Log.d(TAG, "package access");
            // An updated install goes to UpgradedActivity without saving the version name;
            // saveVersionName runs only on the other path, before routing.
            if (isAppUpdated()) {
                Intent intent = new Intent(this, UpgradedActivity.class);
                startActivity(intent);
            } else {
                Util.saveVersionName(this);
                if (app.getWizardComplete() == 1) {
                    MainActivity.fromWizard = false;
                    Intent activity = new Intent(this, MainActivity.class);
                    startActivity(activity);
                } else {
                    Log.d(TAG, "onCreate - to login activity");

                    Intent activity = new Intent(this, CloudLoginActivity.class);
                    startActivity(activity);
                }
            }
        }
    }

    /**
     * Reports an update in two ways. When a previous version is stored, any difference from
     * versionName counts, so stored 1.2.0 against current 1.3.0 returns true, while an empty
     * stored value returns false. When none is stored, it returns true if firstInstallTime and
     * lastUpdateTime differ. Any exception returns false.
     */
    public boolean isAppUpdated() {
        boolean isUpdated = false;
        try {
            PackageInfo packageInfo = getApplicationContext().getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0);
            String currentVersion = packageInfo.versionName;
            String previousVersion = SharedPrefUtils.getStringData(this, "STS_SHARED_PREFERENCES_PREVIOUS_VERSION");
            PackageInfo tempPackageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            if (previousVersion != null) {
                if (!previousVersion.equals("")) {
                    if (!previousVersion.equals(currentVersion)) {
                        isUpdated = true;
                    }
                }
            } else if (tempPackageInfo.firstInstallTime != tempPackageInfo.lastUpdateTime) {
                isUpdated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isUpdated;
    }

    /**
     * Below Android 6, and for write storage from Android 10 on, the permission counts as granted
     * without asking the system; otherwise checkSelfPermission decides.
     */
    private int isGrantedPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                return PackageManager.PERMISSION_GRANTED;
            }
            return checkSelfPermission(permission);
        }
        return PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Compares dot-separated numeric segments from left to right, treating a missing segment as 0.
     * So "2" against "2.0" returns 0, and "2.10" against "2.9" returns 1 because 10 > 9. A
     * non-numeric segment makes Integer.parseInt throw NumberFormatException, which is not caught
     * here.
     */
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this page
    }

}
