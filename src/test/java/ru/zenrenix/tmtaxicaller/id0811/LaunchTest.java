/*
 * Opens every activity declared in the app's package under Robolectric, giving each one the same
 * set of extras its callers pass. It checks that each activity comes up and that dumping its
 * screen throws nothing. The server address is set first, so screens that load data on start can
 * reach the TaxiServer.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apphost.AppHost;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @After
    public void endTheApp() {
        AppHost.endProcess();
    }

    @Test
    public void everyActivityOpensWithTheExtrasItsCallersGive() throws Exception {
        AppHost.setServer("127.0.0.1", StandIn.server().getApiPort());
        for (ActivityInfo activity : RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(AppHost.PACKAGE, PackageManager.GET_ACTIVITIES).activities) {
            Intent intent = new Intent().setClassName(AppHost.PACKAGE, activity.name)
                    .putExtra("order_id", "1").putExtra("ErrorMessage", "?")
                    .putExtra("address", "улица Арбат, 10").putExtra("latitude", 55.75).putExtra("longitude", 37.6);
            AppHost host = AppHost.launch(intent);
            assertNotNull(activity.name, host.activity());
            host.screen();
        }
    }
}
