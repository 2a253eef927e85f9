/*
 * Runs the whole app under Robolectric through AppHost against a TaxiServer, checking the rates,
 * office and news screens, the shared options menu, and how server options shape the order form.
 * Each test launches the app and most wait for NewOrderMapActivity. They then act through menu
 * items, clicks and typing, naming views by id or by their text, and assert on view texts, the
 * screen dump, or the intents the app sent outside itself. The @After hook ends the app process,
 * so each test begins with a new one.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import apphost.AppHost;
import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    @After
    public void endTheApp() {
        AppHost.endProcess();
    }

    private static AppHost launchToTheMap(TaxiServer server) {
        final AppHost host = StandIn.launch(server);
        // Waits, under the label "the map", until the current activity is the map screen.
        host.waitFor("the map", () -> host.activity() instanceof NewOrderMapActivity);
        return host;
    }

    private static Intent lastIntent(AppHost host) {
        List<Intent> intents = host.externalIntents();
        // The newest outside intent is the last in the list; with none sent, get throws
        // IndexOutOfBoundsException.
        return intents.get(intents.size() - 1);
    }

    @Test
    public void ratesAndOfficeInfoComeFromTheServerAndStayForTheNextStart() throws Exception {
        TaxiServer server = StandIn.server();
        AppHost host = launchToTheMap(server);
        host.menu("viewRates");
        assertTrue(host.text("ratesInfo").startsWith("Эконом: посадка 99 руб"));
        host.menu("aboutOffice");
        assertEquals("Такси «Пример»", host.text("nameText"));
        assertEquals("Круглосуточная служба такси. Подача машины от 10 минут.", host.text("descriptionText"));
        // Each contact field should send its own intent: a tel: URI for the phone, ACTION_VIEW for
        // the site, and the address as the first EXTRA_EMAIL entry for mail.
        host.click("phoneText");
        assertEquals("tel:+7 (495) 100-20-30", lastIntent(host).getData().toString());
        host.click("siteText");
        assertEquals(Intent.ACTION_VIEW, lastIntent(host).getAction());
        assertEquals("http://taxi.example.org", lastIntent(host).getData().toString());
        host.click("emailText");
        assertEquals("office@taxi.example.org", lastIntent(host).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // where no app takes them, their error texts show
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host.click("phoneText");
        host.click("siteText");
        host.click("emailText");
        String screen = host.screen();
        assertTrue(screen.contains("toast: Не найдено приложение для звонка"));
        assertTrue(screen.contains("toast: Не найден браузер, чтобы открыть http://taxi.example.org"));
        assertTrue(screen.contains("toast: Не найдено почтовое приложение"));

        // the next start, without the server
        AppHost.setServer("127.0.0.1", 9);
        // RatesInfoActivity is opened directly, without passing through the map.
        host = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), RatesInfoActivity.class));
        assertTrue(host.text("ratesInfo").startsWith("Эконом: посадка 99 руб"));
    }

    @Test
    public void officeInfoWithoutAllItsKeysIsNotShown() throws Exception {
        // The server's info here has no tariffs value, so both the office screen and the rates
        // screen are expected to stay empty.
        AppHost host = launchToTheMap(StandIn.start("taxi_info.tariffs", null));
        host.menu("aboutOffice");
        assertEquals("", host.text("nameText"));
        host.menu("viewRates");
        assertEquals("", host.text("ratesInfo"));
    }

    @Test
    public void newsAreFetchedOnlyForANewerVersion() throws Exception {
        AppHost host = launchToTheMap(StandIn.server());
        host.menu("viewNews");
        assertTrue(host.screen().contains("headerText: \"Новый тариф\" | TextView dateText: \"01.12.2026\""));

        JSONArray changed = new JSONArray().put(new JSONObject().put("id", 3).put("header", "Скидки")
                .put("body", "Скидка 10% ночью.").put("create_time", "20261215120000"));
        // The news changes but news_version does not, so the earlier list must still show.
        host = launchToTheMap(StandIn.start("news", changed));
        host.menu("viewNews");
        assertTrue("the same version is not fetched again", host.screen().contains("Новый тариф"));

        // A raised news_version makes the app fetch again; the new list replaces the old one and
        // version 3 is saved in settings.
        host = launchToTheMap(StandIn.start("news", changed, "news_version", 3));
        host.menu("viewNews");
        String screen = host.screen();
        assertTrue(screen.contains("headerText: \"Скидки\" | TextView dateText: \"15.12.2026\" | TextView bodyText: \"Скидка 10% ночью.\""));
        assertFalse(screen.contains("Новый тариф"));
        assertEquals(3, new SettingsProvider(RuntimeEnvironment.getApplication()).getNewsVersion());
    }

    @Test
    public void theCommonMenuOpensEachScreenIgnoresTheOpenOneAndUpCloses() throws Exception {
        AppHost host = StandIn.launchSignedIn(StandIn.server(), "Нина", "+7 (905) 300-00-01");
        host.waitFor("the map", () -> host.activity() instanceof NewOrderMapActivity);
        Activity map = host.activity();
        host.menu("createNewOrder");
        // Choosing the open screen's own item, createNewOrder on the map, must keep the same
        // activity.
        assertSame(map, host.activity());
        String[][] items = { { "editProfile", "EditProfileActivity" }, { "viewHistory", "HistoryActivity" },
                { "viewRates", "RatesInfoActivity" }, { "viewNews", "NewsActivity" }, { "aboutOffice", "OfficeInfoActivity" },
                { "about", "AboutActivity" } };
        // For each item, choosing it opens its screen, choosing it again keeps that same instance,
        // and up goes back to the very map instance.
        for (String[] item : items) {
            host.menu(item[0]);
            Activity screen = host.activity();
            assertEquals(item[1], screen.getClass().getSimpleName());
            host.menu(item[0]);
            assertSame(item[0], screen, host.activity());
            host.up();
            assertSame(item[0], map, host.activity());
        }
        host.menu("about");
        assertTrue(host.screen().contains("Вызов такси, версия 1.0"));
    }

    @Test
    public void theOptionsShapeTheOrderForm() throws Exception {
        // With all three options off, the form should drop apartment, stops and destination but
        // keep the entrance field.
        AppHost host = launchToTheMap(StandIn.start("options.use_destination", false, "options.use_stops", false,
                "options.use_flat", false));
        host.menu("commitNewOrder");
        // With no pickup entered, committing asks for confirmation, and Продолжить goes on to the
        // form.
        host.click("Продолжить");
        host.waitFor("the form", () -> host.activity() instanceof NewOrderInfoActivity);
        String screen = host.screen();
        assertTrue(screen.contains("Откуда"));
        assertTrue(screen.contains("entranceEdit"));
        assertFalse(screen.contains("apartmentEdit"));
        assertFalse(screen.contains("Остановки"));
        assertFalse(screen.contains("Куда"));
    }
}
