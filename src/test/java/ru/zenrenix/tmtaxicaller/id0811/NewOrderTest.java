/*
 * Runs the new-order flow end to end under Robolectric against a TaxiServer. It covers the
 * existing-orders list at start, finding the pickup on the map by long press, device location or
 * typed address, the order form and what it sends, the address history, and the Russian plural
 * helper. Tests drive the app through AppHost, and some also check the order as the server stored
 * it through server.getOrder. placeOrder creates orders directly with HttpUtils and the app's
 * saved token. The @After hook ends the app process between tests.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apphost.AppHost;
import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class NewOrderTest {
    @After
    public void endTheApp() {
        AppHost.endProcess();
    }

    /** An order placed on the stand-in for the signed-in user, as another device of theirs would. */
    private static void placeOrder(TaxiServer server, String address) throws Exception {
        // source_time is the current local time in yyyyMMddHHmmss form, and the order has a single
        // pickup address.
        JSONObject order = new JSONObject().put("source_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
                .put("addresses", new JSONArray().put(new JSONObject().put("address", address)));
        // The app's saved auth token makes the order belong to the user signed in on the app;
        // "id0811" goes as the program key.
        HttpUtils.callPost("https://127.0.0.1:" + server.getApiPort() + "/taxi_caller_api/1.0/create_order",
                new SettingsProvider(RuntimeEnvironment.getApplication()).getAuthToken(), order, "id0811");
    }

    private static void waitForScreen(final AppHost host, final Class<?> screen) {
        // Waits, labelled with the class's simple name, until the current activity is an instance
        // of that class.
        host.waitFor(screen.getSimpleName(), () -> screen.isInstance(host.activity()));
    }

    @Test
    public void theOrderListAsksAboutOneOrderAndListsSeveral() throws Exception {
        TaxiServer server = StandIn.server();
        AppHost host = StandIn.launchSignedIn(server, "Вера", "+7 (903) 100-00-01");
        waitForScreen(host, NewOrderMapActivity.class);

        // With one order open on the server, the next start must land on ExistingOrdersActivity
        // and ask whether to open it.
        placeOrder(server, "улица Арбат, 10");
        host = StandIn.launch(server);
        waitForScreen(host, ExistingOrdersActivity.class);
        assertEquals("У вас есть текущий заказ. Открыть его?", host.text("existingOrdersInfo"));
        // Нет goes to a new order on the map; back returns to the question, and Да opens the
        // existing order.
        host.click("Нет");
        assertTrue(host.activity() instanceof NewOrderMapActivity);
        host.back();
        host.waitForText("Да");
        host.click("Да");
        host.waitForText("Адрес подачи: улица Арбат, 10");

        placeOrder(server, "Казанский вокзал");
        host = StandIn.launch(server);
        waitForScreen(host, ExistingOrdersActivity.class);
        // With two orders the screen lists them instead of asking, and the count takes the plural
        // form for 2.
        assertEquals("У вас 2 текущих заказа", host.text("existingOrdersInfo"));
        host.click("Казанский вокзал");
        host.waitForText("Адрес подачи: Казанский вокзал");
        host.back();
        host.waitForText("Новый заказ");
        host.click("createNewOrderButton");
        assertTrue(host.activity() instanceof NewOrderMapActivity);
    }

    @Test
    public void cancellingTheWaitForOrdersStartsANewOrder() {
        // opened before any load was started, the list waits for the orders
        AppHost host = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ExistingOrdersActivity.class));
        assertTrue(host.screen().contains("Подождите, идёт загрузка"));
        host.back();
        assertTrue(host.activity() instanceof NewOrderMapActivity);
    }

    @Test
    public void thePickupIsFoundByALongPressOrByItsAddress() throws Exception {
        final AppHost host = StandIn.launch(StandIn.server());
        waitForScreen(host, NewOrderMapActivity.class);
        // a long press in the middle of the map, at its starting centre 55.75, 37.62
        host.longPress("map", host.find("map").getWidth() / 2f, host.find("map").getHeight() / 2f);
        // Reverse geocoding of the pressed point must fill the pickup field with the address the
        // server returns.
        host.waitFor("the reverse geocoding", () -> host.text("fromAddressEdit").equals("улица Тверская, 7"));
        // The mark's coordinates are printed to five decimals in the screen dump.
        assertTrue(host.screen().contains("mark at 55.75000, 37.62000"));

        // Typing an address geocodes it forward and the mark moves to the result.
        host.type("fromAddressEdit", "Ленинградский 37");
        host.waitForText("mark at 55.78970, 37.53130");
        host.menu("commitNewOrder");
        waitForScreen(host, NewOrderInfoActivity.class);
        assertEquals("Ленинградский 37", host.text("sourceEdit"));
        // The fragment's order is read directly to check that the pickup's coordinates, not just
        // its text, came through to the form within 1e-6.
        Address from = ((NewOrderFragment) ((NewOrderInfoActivity) host.activity()).getSupportFragmentManager()
                .findFragmentById(R.id.newOrderFragment)).getOrder().getFrom();
        assertEquals(55.7897, from.getLatitude(), 1e-6);
        assertEquals(37.5313, from.getLongitude(), 1e-6);
    }

    @Test
    public void theDevicesPositionFillsAnEmptyPickupButNotATypedOne() throws Exception {
        final AppHost host = StandIn.launch(StandIn.server());
        waitForScreen(host, NewOrderMapActivity.class);
        assertEquals("", host.text("fromAddressEdit"));
        // A location fix while the pickup is empty fills it and places the mark at the fix.
        host.location(55.7515, 37.5968);
        host.waitFor("the reverse geocoding", () -> host.text("fromAddressEdit").equals("улица Арбат, 10"));
        assertTrue(host.screen().contains("mark at 55.75150, 37.59680"));

        host.type("fromAddressEdit", "Казанский вокзал");
        // This fix arrives after the user has typed, so neither the field nor the mark may change;
        // the one-second sleep gives any late update time to show.
        host.location(55.7078, 37.5853);
        host.sleep(1000);
        assertEquals("Казанский вокзал", host.text("fromAddressEdit"));
        assertFalse(host.screen().contains("mark at 55.70780"));

        // a closed map takes no more fixes
        host.back();
        // Nothing is asserted: the test passes if delivering a fix after the map has closed raises
        // no error.
        host.location(55.7515, 37.5968);
    }

    @Test
    public void anAddressNotOnTheMapIsConfirmed() throws Exception {
        final AppHost host = StandIn.launch(StandIn.server());
        waitForScreen(host, NewOrderMapActivity.class);
        host.type("fromAddressEdit", "Нет такой улицы, 1");
        // The wait gives the lookup of the typed address time to finish with no match before
        // committing.
        host.sleep(3500);
        host.menu("commitNewOrder");
        // The confirmation for an address that is not on the map must appear; Отмена stays on the
        // map and Продолжить goes on with the text as typed.
        host.find("Адрес не найден на карте. Заказать машину на этот адрес?");
        host.click("Отмена");
        assertTrue(host.activity() instanceof NewOrderMapActivity);
        host.menu("commitNewOrder");
        host.click("Продолжить");
        waitForScreen(host, NewOrderInfoActivity.class);
        assertEquals("Нет такой улицы, 1", host.text("sourceEdit"));
    }

    @Test
    public void theMapKeepsItsZoom() throws Exception {
        AppHost host = StandIn.launch(StandIn.server());
        waitForScreen(host, NewOrderMapActivity.class);
        host.click("+");
        // One press of + is expected to show zoom 15, and the next launch restores both the centre
        // and that zoom.
        assertTrue(host.screen().contains("zoom 15"));
        host = StandIn.launch(StandIn.server());
        waitForScreen(host, NewOrderMapActivity.class);
        assertTrue(host.screen().contains("centre 55.75000, 37.62000, zoom 15"));
    }

    @Test
    public void theFormSendsTheOrderAsEnteredAndKeepsItsAddresses() throws Exception {
        TaxiServer server = StandIn.server();
        final AppHost host = StandIn.launchSignedIn(server, "Вера", "+7 (903) 100-00-02");
        waitForScreen(host, NewOrderMapActivity.class);
        host.type("fromAddressEdit", "Казанский вокзал");
        // Waiting for the mark makes sure the geocoded coordinates are in place before commit,
        // since the server is later expected to get lat 55.7738.
        host.waitForText("mark at 55.77380, 37.65680");
        host.menu("commitNewOrder");
        waitForScreen(host, NewOrderInfoActivity.class);

        host.type("entranceEdit", "3");
        host.type("apartmentEdit", "12");
        host.type("orderCommentEdit", "с багажом");
        host.click("Остановки");
        host.click("Добавить остановку");
        host.click("Добавить остановку");
        // sourceEdit#2 is the second field with that id, the first stop; adding another stop while
        // it is empty puts this error on it.
        assertEquals("Сначала укажите адрес предыдущей остановки", ((EditText) host.find("sourceEdit#2")).getError().toString());
        host.type("sourceEdit#2", "улица Арбат, 10");
        // Куда adds the destination as the third sourceEdit field.
        host.click("Куда");
        host.type("sourceEdit#3", "аэропорт Шереметьево");
        host.click("Подать сейчас");
        host.pick("dateSpecifiedPicker", "2030-05-17");
        host.pick("timeSpecifiedPicker", "06:45");
        host.click("OK");
        // After a date and time are picked, the button's text changes to the chosen moment, and
        // the test finds the view by that text.
        assertEquals("Подать 17.05.2030 в 06:45", host.text("Подать 17.05.2030 в 06:45"));
        host.click("Машина и услуги");
        // The choices made here are expected to reach the server as crew_group 3 and requirements
        // [1,3].
        host.click("Минивэн");
        host.click("Детское кресло");
        host.click("Багаж");
        host.menu("commitNewOrder");
        waitForScreen(host, OrderInfoActivity.class);

        // The order screen receives the order id as a string extra.
        JSONObject order = server.getOrder(Integer.parseInt(host.activity().getIntent().getStringExtra("order_id")));
        JSONArray addresses = order.getJSONArray("addresses");
        assertEquals(3, addresses.length());
        // The entrance and apartment are appended to the pickup text rather than sent as separate
        // fields.
        assertEquals("Казанский вокзал, подъезд 3, кв. 12", addresses.getJSONObject(0).getString("address"));
        assertEquals(55.7738, addresses.getJSONObject(0).getDouble("lat"), 1e-6);
        assertEquals("улица Арбат, 10", addresses.getJSONObject(1).getString("address"));
        assertEquals("аэропорт Шереметьево", addresses.getJSONObject(2).getString("address"));
        assertFalse(order.getBoolean("source_time_is_now"));
        // source_time is compared in milliseconds with a 2000 ms tolerance, because the server's
        // form carries seconds while the picked time does not.
        assertEquals(new SimpleDateFormat("yyyyMMddHHmm").parse("203005170645").getTime(),
                new SimpleDateFormat("yyyyMMddHHmmss").parse(order.getString("source_time")).getTime(), 2000);
        assertEquals(3, order.getInt("crew_group"));
        assertEquals("[1,3]", order.getJSONArray("requirements").toString());
        assertEquals("с багажом", order.getString("comment"));

        // the addresses are offered in the address fields and listed in the history
        host.menu("createNewOrder");
        AutoCompleteTextView field = (AutoCompleteTextView) host.find("fromAddressEdit");
        // All three addresses of the sent order are now offered by the pickup field's
        // autocomplete.
        assertEquals(3, field.getAdapter().getCount());
        host.menu("viewHistory");
        assertTrue(host.screen().contains("аэропорт Шереметьево"));
    }

    @Test
    public void aPastTimeIsRefused() throws Exception {
        // The form is opened directly, with no pickup chosen on the map.
        AppHost host = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), NewOrderInfoActivity.class));
        host.click("Подать сейчас");
        // The first of January 2020 is already past, so OK should bring up the refusal, and Отмена
        // should bring the form back to Подать сейчас.
        host.pick("dateSpecifiedPicker", "2020-01-01");
        host.click("OK");
        host.find("Это время уже прошло. Выберите время в будущем.");
        host.click("OK");
        host.click("Отмена");
        assertNotNull(host.find("Подать сейчас"));

        // turned while shown, the message stays; the new form's time picker closes
        host.click("Подать сейчас");
        host.pick("dateSpecifiedPicker", "2020-01-01");
        host.click("OK");
        // Turning the device recreates the screen while the refusal is shown; the message must
        // survive, and the time picker must not come back.
        host.rotate();
        host.find("Это время уже прошло. Выберите время в будущем.");
        host.click("OK");
        assertFalse(host.screen().contains("dateSpecifiedPicker"));
        assertNotNull(host.find("Подать сейчас"));
    }

    @Test
    public void theHistoryPutsTheMostUsedRecentAddressesFirstKeepsTenAndDeletes() throws Exception {
        HistoryProvider history = new HistoryProvider(RuntimeEnvironment.getApplication());
        // Address i is added i times, so the ten kept are addresses 12 down to 3. The extra "АДРЕС
        // 1" adds at most one use to the lowest count, which still stays out.
        for (int i = 1; i <= 12; i++)
            for (int count = 0; count < i; count++) history.add("адрес " + i);
        history.add("АДРЕС 1");
        history.applyUpdates();
        // A new provider reads back what applyUpdates saved, showing that the order and the limit
        // of ten persist.
        history = new HistoryProvider(RuntimeEnvironment.getApplication());
        assertEquals(10, history.getItems().size());
        assertEquals("адрес 12", history.getItems().get(0).getValue());
        assertEquals("адрес 3", history.getItems().get(9).getValue());

        // an old trip rates lower: 12 trips 3 days ago give 12 / 4 = 3 a day
        history.getItems().get(0).setLastTripDate(new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
        history.applyUpdates();
        // Address 4, used 4 times recently, still beats address 12's 3 a day, so address 12 falls
        // to index 8 behind addresses 11 down to 4.
        assertEquals("адрес 11", history.getItems().get(0).getValue());
        assertEquals("адрес 12", history.getItems().get(8).getValue());

        AppHost host = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class));
        // imageView1 is the first item's delete control, so address 11, now first, is removed, and
        // nine items remain saved.
        host.click("imageView1");
        assertFalse(host.screen().contains("адрес 11"));
        assertEquals(9, new HistoryProvider(RuntimeEnvironment.getApplication()).getItems().size());
    }

    @Test
    public void theCountTakesItsRussianPluralForm() {
        String[] words = { "заказ", "заказа", "заказов" };
        // A count ending in 1, other than 11, takes the first form; endings 2 to 4, other than 12
        // to 14, take the second; all others take the third. So 112 takes the third form and 122
        // the second.
        assertEquals("заказ", StringUtils.getWordByCount(1, words));
        assertEquals("заказ", StringUtils.getWordByCount(21, words));
        assertEquals("заказа", StringUtils.getWordByCount(3, words));
        assertEquals("заказов", StringUtils.getWordByCount(5, words));
        assertEquals("заказов", StringUtils.getWordByCount(11, words));
        assertEquals("заказов", StringUtils.getWordByCount(112, words));
        assertEquals("заказа", StringUtils.getWordByCount(122, words));
    }
}
