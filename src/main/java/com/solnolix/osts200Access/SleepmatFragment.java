package com.solnolix.osts200Access;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Base of the main screen's tab fragments (status, connect, activity log, sleep quality, music,
 * realtime activity), which MainActivity swaps with the support FragmentManager. Each subclass
 * calls initSleepmatFragment from its onCreate and does its own header, theme and receiver setup,
 * so the base holds no state of its own.
 */
public class SleepmatFragment extends Fragment {

    public void initSleepmatFragment(Activity activity) {
    }
}
