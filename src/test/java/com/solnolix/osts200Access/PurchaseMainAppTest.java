package com.solnolix.osts200Access;

import static com.solnolix.osts200Access.CloudFixture.MAIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.solnolix.osts200Access.settings.AccountManagementActivity;
import com.solnolix.osts200Access.settings.PurchaseActivity;

import org.junit.Test;

/** Job: buy a subscription for the main account; the billing stand-in answers that Play billing is unavailable. */
public class PurchaseMainAppTest extends AccountJobsBase {

    @Test
    public void unpaidPurchaseBuysNothingAndSaysSo() throws Exception {
        loggedIn();
        long before = accessUsers(MAIN, "secret").get(0).getAsJsonObject().get("remaining_subscription").getAsLong();
        Activity list = start(AccountManagementActivity.class);
        click(list, R.id.main_buy);
        Activity purchase = open(PurchaseActivity.class);
        TestHost.run(500);                                      // Play's service is bound
        click(purchase, R.id.google);
        shows(purchase, "Purchase Error. Please sign in google account in Android Settings");
        assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
        long after = accessUsers(MAIN, "secret").get(0).getAsJsonObject().get("remaining_subscription").getAsLong();
        assertTrue(before - after < 60_000);                    // the same end date, a few moments nearer
        assertEquals(1, accessUsers(MAIN, "secret").size());
    }
}
