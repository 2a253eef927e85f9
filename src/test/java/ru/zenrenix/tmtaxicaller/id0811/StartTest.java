/*
 * Robolectric tests of app start. A first launch without server settings opens TestPreferences,
 * where the address and port of the shared server are typed in, and leaving it loads the office
 * info, news, crew groups, services and options into the settings. Leaving the splash screen early
 * must open no other screen.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apphost.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void endTheApp() {
        AppHost.endProcess();
    }

    @Test
    public void firstStartAsksForTheServerThenLoadsEverythingFromIt() throws Exception {
        int port = StandIn.server().getApiPort();
        final AppHost host = AppHost.launch();
        // With no server saved, the launch opens the server settings.
        assertTrue(host.activity() instanceof TestPreferences);
        host.click("Адрес сервера");
        host.type("edit", "127.0.0.1");
        host.click("OK");
        host.click("Порт сервера");
        host.type("edit", String.valueOf(port));
        host.click("OK");
        host.back();

        // no orders without a sign-in: the order list goes on to a new order
        host.waitFor("the new order", () -> host.activity() instanceof NewOrderMapActivity);
        SettingsProvider settings = new SettingsProvider(RuntimeEnvironment.getApplication());
        // These values come from the shipped server data.
        assertEquals("office@taxi.example.org", settings.getOfficeInfo().getString("email"));
        assertEquals(2, settings.getNewsVersion());
        assertEquals(2, settings.getNews().length());
        assertEquals("Минивэн", settings.getCrewGroups().getJSONObject(2).getString("name"));
        assertEquals("Багаж", settings.getCrewServices().getJSONObject(2).getString("name"));
        assertTrue(settings.getOptions().getBoolean("use_stops"));
        // CrewCache holds the same three crew groups as the settings.
        assertEquals(3, CrewCache.instance(host.activity()).getCrewGroups().size());
    }

    @Test
    public void theSplashLeftEarlyOpensNothing() throws Exception {
        AppHost host = StandIn.launch(StandIn.server());
        assertTrue(host.activity() instanceof SplashActivity);
        host.back();
        // Two seconds after back on the splash, no activity has been opened.
        host.sleep(2000);
        assertNull(host.activity());
    }
}
