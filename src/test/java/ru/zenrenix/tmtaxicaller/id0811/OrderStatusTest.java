/*
 * Robolectric tests of the order status screen, its background updates and its notifications, run
 * against the local TaxiServer that StandIn starts. Each order test signs in through StandIn,
 * posts create_order over HTTPS with the stored token, opens OrderInfoActivity with the returned
 * order_id, and then drives the order with server.moveOrder while waiting for screen text or
 * notifications. StandIn.server gives one server for the whole run, so the order tests use
 * distinct phone numbers. Two tests reach into the static maps of OrderInfoService.ServiceRunner,
 * one swapping a pending intent and the other backdating the last update time.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import apphost.AppHost;
import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class OrderStatusTest {
    @After
    public void endTheApp() {
        // Ends the app after every test so the next test launches its own; the server is not
        // stopped and keeps its orders.
        AppHost.endProcess();
    }

    /**
     * The Robolectric application, used for intents, the settings and the notification manager.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Signs in, places an order on the stand-in from this device and opens its status screen. */
    private AppHost openNewOrder(TaxiServer server, String phone, long minutesAhead) throws Exception {
        // StandIn stores the name, the phone and a token from start_auth and finish_auth before
        // launching, so create_order below can use that token.
        final AppHost host = StandIn.launchSignedIn(server, "Игорь", phone);
        // The status screen is started from the current activity at the end, so the launch must
        // first reach the map.
        host.waitFor("the map", () -> host.activity() instanceof NewOrderMapActivity);
        // source_time is local time as yyyyMMddHHmmss; minutesAhead 30 gives now plus 1 800 000
        // ms, and source_time_is_now is true only for 0. The first address is the pickup and the
        // second the destination.
        JSONObject order = new JSONObject()
                .put("source_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + minutesAhead * 60000)))
                .put("source_time_is_now", minutesAhead == 0)
                .put("addresses", new JSONArray().put(new JSONObject().put("address", "улица Арбат, 10").put("lat", 55.7515).put("lon", 37.5968))
                        .put(new JSONObject().put("address", "Казанский вокзал").put("lat", 55.7738).put("lon", 37.6568)));
        // The reply's data.order_id comes back as a string, and orderId later parses it as an int.
        JSONObject reply = HttpUtils.callPost("https://127.0.0.1:" + server.getApiPort() + "/taxi_caller_api/1.0/create_order",
                new SettingsProvider(mContext).getAuthToken(), order, "id0811");
        host.activity().startActivity(new Intent(mContext, OrderInfoActivity.class)
                .putExtra("order_id", reply.getJSONObject("data").getString("order_id")));
        // The pickup line appears only once the screen has loaded the order.
        host.waitForText("Адрес подачи: улица Арбат, 10");
        return host;
    }

    private static int orderId(AppHost host) {
        // Reads the extra of whatever activity is on top, so it is only meaningful while
        // OrderInfoActivity is shown.
        return Integer.parseInt(host.activity().getIntent().getStringExtra("order_id"));
    }

    private List<Notification> notifications() {
        // The assertions below read element 0 as the order's current notification, whose title
        // changes with the state.
        return Shadows.shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void anOrderGoesThroughEveryStateToItsBillAndRating() throws Exception {
        TaxiServer server = StandIn.server();
        AppHost host = openNewOrder(server, "+7 (926) 700-00-01", 0);
        int id = orderId(host);
        // An order for now shows the searching prompt, and its timer counts up ("Прошло"), unlike
        // the countdown of a later order.
        host.waitForText("Ищем для вас машину");
        assertTrue(host.text("waitTimer").startsWith("Прошло 00:"));
        assertTrue(notifications().isEmpty());
        // back after a while on another screen, the screen's own count goes on, the service's
        // results sent elsewhere
        host.menu("viewNews");
        host.sleep(1500);
        host.back();
        // put returns the intent the service used for this order, so the screen's own intent is
        // kept here to be restored afterwards.
        PendingIntent screen = OrderInfoService.ServiceRunner.mPendingIntents.put(String.valueOf(id),
                PendingIntent.getBroadcast(mContext, 0, new Intent("elsewhere"), PendingIntent.FLAG_IMMUTABLE));
        host.sleep(200);
        String shown = host.text("waitTimer");
        host.sleep(2500);
        // The timer still changes over 2.5 s although no service result reaches the screen, so the
        // screen ticks on its own.
        assertNotEquals(shown, host.text("waitTimer"));
        // Restores the screen's intent so that the state changes below reach it.
        OrderInfoService.ServiceRunner.mPendingIntents.put(String.valueOf(id), screen);

        server.moveOrder(id, "crew_assigned");
        JSONObject crew = server.getOrder(id).getJSONObject("crew_info");
        // The car line is "mark model, color, number".
        String car = crew.getString("car_mark") + " " + crew.getString("car_model") + ", " + crew.getString("car_color") + ", "
                + crew.getString("car_number");
        // the notification may come before the screen shows the car
        host.waitForText("carInfo: \"" + car + "\"");
        assertEquals("К вам едет машина", host.text("waitPrompt"));
        // %.5f may write a comma as the decimal sign; replacing every comma with a dot and then ".
        // " with ", " gives, for example, "55,75150, 37,59680" → "55.75150. 37.59680" → "55.75150,
        // 37.59680".
        assertTrue(host.screen().contains(String.format("mark at %.5f, %.5f", crew.getDouble("lat"), crew.getDouble("lon")).replace(',', '.').replace(". ", ", ")));
        // The reject and call buttons are expected exactly when the crew has a driver phone.
        assertEquals(!crew.getString("driver_phone").isEmpty(), host.find("rejectButton").isShown() && host.screen().contains("callButton"));
        assertEquals("К вам едет машина", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        server.moveOrder(id, "crew_at_place");
        host.waitForText("notification: Машина ожидает вас / " + car);

        server.moveOrder(id, "client_inside");
        host.waitForText("Вы в пути");
        assertFalse(host.screen().contains("rejectButton"));
        // The title is still that of crew_at_place, so client_inside posts no new notification.
        assertEquals("no notification for getting in", "Машина ожидает вас", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        server.moveOrder(id, "finished");
        host.waitForText("Поездка завершена");
        // The screen shows the bill's trip_distance rounded to whole metres, so 1234.6 would read
        // "Расстояние: 1235 м".
        long meters = Math.round(server.getOrder(id).getJSONObject("bill").getDouble("trip_distance"));
        host.waitForText("Расстояние: " + meters + " м");
        assertTrue(host.text("taxInfo").startsWith("Стоимость: "));
        assertTrue(notifications().get(0).extras.getString(Notification.EXTRA_TEXT).startsWith("Стоимость: "));
        host.click("Хорошо");
        host.waitForText("toast: Спасибо за оценку!");
        assertFalse(host.screen().contains("smilePlus"));
        // Clicking "Хорошо" sends a rating of 5, and the rating controls disappear.
        assertEquals(5, server.getOrder(id).getInt("rating"));
    }

    @Test
    public void aRejectIsConfirmedAndCancelsTheOrderOnTheServer() throws Exception {
        TaxiServer server = StandIn.server();
        AppHost host = openNewOrder(server, "+7 (926) 700-00-02", 30);
        assertEquals("Заказ принят", host.text("waitPrompt"));
        // 30 minutes ahead shows 30:00 or less by the time it is read, so both 29 and 30 are
        // accepted.
        assertTrue(host.text("waitTimer").startsWith("Осталось 29:") || host.text("waitTimer").startsWith("Осталось 30:"));
        int id = orderId(host);
        host.click("rejectButton");
        // Declining the confirmation leaves the order in state "new" on the server.
        host.click("Не отменять");
        assertEquals("new", server.getOrder(id).getString("state"));
        host.click("rejectButton");
        host.click("Отменить заказ");
        host.waitForText("toast: Заказ отменён");
        assertEquals("aborted", server.getOrder(id).getString("state"));
        // After the cancel the status screen closes.
        assertFalse(host.activity() instanceof OrderInfoActivity);
    }

    @Test
    public void anOrderAbortedByTheDispatcherIsNotified() throws Exception {
        TaxiServer server = StandIn.server();
        AppHost host = openNewOrder(server, "+7 (926) 700-00-03", 0);
        server.moveOrder(orderId(host), "aborted");
        host.waitForText("notification: Вызов такси / Заказ отменён");
        assertEquals("Заказ отменён", host.text("waitPrompt"));
    }

    @Test
    public void aNewOrderHasStartedOnceItsTimeHasCome() {
        // A fresh OrderTime is expected to count as already due, so "new" reads as "new_started";
        // a time 60 s ahead keeps "new", a time 1 s past starts it again, and other codes pass
        // through unchanged.
        OrderTime time = new OrderTime(mContext);
        OrderState state = new OrderState(mContext, time);
        state.setCode("new");
        assertEquals("new_started", state.getCode());
        time.set(new Date(System.currentTimeMillis() + 60000));
        assertEquals("new", state.getCode());
        time.set(new Date(System.currentTimeMillis() - 1000));
        assertEquals("new_started", state.getCode());
        state.setCode("crew_assigned");
        assertEquals("crew_assigned", state.getCode());
    }

    @Test
    public void aFetchedOrderIsReusedForNineSeconds() throws Exception {
        TaxiServer server = StandIn.server();
        AppHost host = openNewOrder(server, "+7 (926) 700-00-04", 0);
        int id = orderId(host);
        // The runner is built with the pending intent the screen registered for this order.
        OrderInfoService.ServiceRunner runner = new OrderInfoService.ServiceRunner(
                OrderInfoService.ServiceRunner.mPendingIntents.get(String.valueOf(id)), String.valueOf(id), mContext);
        Map<String, Date> lastUpdates = ReflectionHelpers.getStaticField(OrderInfoService.ServiceRunner.class, "mLastUpdates");
        // A last update 10 s ago is older than nine seconds, so the first load fetches.
        lastUpdates.put(String.valueOf(id), new Date(System.currentTimeMillis() - 10000));
        runner.loadOrderInfo();
        host.waitFor("the order", () -> runner.mOrder != null);
        Order fetched = runner.mOrder;
        server.moveOrder(id, "crew_assigned");

        runner.loadOrderInfo();
        host.sleep(1000);
        // A load 1 s after the fetch keeps the same object, even though the server has changed.
        assertTrue(fetched == runner.mOrder);
        // 9001 ms is just over nine seconds, so this load fetches again and sees crew_assigned.
        lastUpdates.put(String.valueOf(id), new Date(System.currentTimeMillis() - 9001));
        runner.loadOrderInfo();
        host.waitFor("the order fetched again", () -> runner.mOrder != fetched);
        assertEquals("crew_assigned", runner.mOrder.getState().getCode());
    }

    @Test
    public void aLostConnectionIsNotifiedOnceAndClearedOnReturn() throws Exception {
        TaxiServer server = StandIn.server();
        AppHost host = openNewOrder(server, "+7 (926) 700-00-05", 0);
        // Port 9 on the local host takes no connections; testInit makes ApiCaller pick up the
        // changed address.
        AppHost.setServer("127.0.0.1", 9);
        ApiCaller.testInit(new SettingsProvider(mContext));
        host.waitForText("notification: Нет связи с сервером / Проверьте подключение к интернету");
        host.sleep(12000);
        // Twelve seconds of failing requests still leave a single notification.
        assertEquals(1, notifications().size());
        AppHost.setServer("127.0.0.1", server.getApiPort());
        ApiCaller.testInit(new SettingsProvider(mContext));
        // Restoring the server's real port cancels the lost-connection notification.
        host.waitFor("the notification's cancel", () -> notifications().isEmpty());
    }

    @Test
    public void aLostSignInClosesTheScreenAndOtherErrorsOpenTheErrorScreen() throws Exception {
        TaxiServer server = StandIn.server();
        AppHost first = openNewOrder(server, "+7 (926) 700-00-06", 0);
        // An unusable token makes the status screen close itself.
        new SettingsProvider(mContext).setAuthToken("expired");
        first.waitFor("the screen to close", () -> !(first.activity() instanceof OrderInfoActivity));

        final AppHost host = StandIn.launchSignedIn(server, "Игорь", "+7 (926) 700-00-06");
        host.waitFor("the order list", () -> host.activity() instanceof ExistingOrdersActivity);
        // An order_id the server does not know leads to the error screen with the server's
        // message.
        host.activity().startActivity(new Intent(mContext, OrderInfoActivity.class).putExtra("order_id", "100000"));
        host.waitForText("Неверное значение параметра «order_id»");
        assertTrue(host.activity() instanceof ErrorActivity);
        // "Отправить" sends the error by e-mail to the office address from the settings, and the
        // error screen then closes.
        host.click("Отправить");
        Intent mail = host.externalIntents().get(host.externalIntents().size() - 1);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("office@taxi.example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Неверное значение параметра «order_id»", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertNotEquals(ErrorActivity.class, host.activity().getClass());
    }
}
