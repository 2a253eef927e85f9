/*
 * Robolectric tests of signing in and of the phone field, against the shared server from StandIn.
 * The first test places an order without a token and goes through the login and code screens,
 * including an empty code, a wrong code and a resend that is throttled until the static
 * mLastSmsRequestTime of ApiWrapper is backdated. The second test edits the profile, where a new
 * phone number clears the token and signs in again. The last two tests check the input mask of
 * PhoneNumberWatcher and StringUtils.cleanPhoneNumber without the server.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import apphost.AppHost;
import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @After
    public void endTheApp() {
        AppHost.endProcess();
    }

    /**
     * Reads the same stored settings the app writes, so the tests can check the name, phone and
     * token after each step.
     */
    private final SettingsProvider mSettings = new SettingsProvider(RuntimeEnvironment.getApplication());

    @Test
    public void signingInOnTheFirstOrderSendsIt() throws Exception {
        TaxiServer server = StandIn.server();
        final AppHost host = StandIn.launch(server);
        host.waitFor("the map", () -> host.activity() instanceof NewOrderMapActivity);
        host.type("fromAddressEdit", "Ленинский 30");
        // The typed address is geocoded through the proxy that StandIn points at the server's
        // geocoder.
        host.waitForText("mark at 55.70780, 37.58530");
        host.menu("commitNewOrder");
        host.menu("commitNewOrder");

        // With no token, committing the order opens the login screen first.
        assertTrue(host.activity() instanceof LoginActivity);
        host.type("userNameEdit", "Ольга");
        host.type("phoneNumberEdit", "9161112233");
        // The mask turns the ten typed digits into the "+7 (...)" form.
        assertEquals("+7 (916) 111-22-33", host.text("phoneNumberEdit"));
        host.menu("commit");
        host.waitFor("the code screen", () -> host.activity() instanceof ConfirmAuthenticationActivity);
        // The server keeps the last code it issued for the number in + form.
        String code = server.getCode("+79161112233");

        host.menu("commit");
        // Committing an empty code only sets an error on the field.
        assertEquals("Введите код подтверждения", ((EditText) host.find("codeEdit")).getError().toString());
        // Picks a code that differs from the real one, so the server rejects it.
        host.type("codeEdit", code.equals("0000") ? "0001" : "0000");
        host.menu("commit");
        host.waitForText("toast: Неверный код подтверждения");

        host.click("Отправить код ещё раз");
        // A resend right after the first request is refused with the waiting time.
        assertTrue(host.screen().contains("toast: Код можно запросить снова через"));

        // three minutes later
        ReflectionHelpers.setStaticField(ApiWrapper.class, "mLastSmsRequestTime", new Date(System.currentTimeMillis() - 180000));
        host.click("Отправить код ещё раз");
        host.waitForText("toast: Код подтверждения отправлен вам по SMS");
        host.type("codeEdit", server.getCode("+79161112233"));
        host.menu("commit");
        host.waitFor("the order", () -> host.activity() instanceof OrderInfoActivity);

        assertEquals("Ольга", mSettings.getUserName());
        assertNotEquals("", mSettings.getAuthToken());
        String orderId = host.activity().getIntent().getStringExtra("order_id");
        // After the sign-in the pending order is sent, and the server records it under the
        // signed-in phone.
        assertEquals("+79161112233", server.getOrder(Integer.parseInt(orderId)).getString("phone"));
    }

    @Test
    public void aChangedPhoneIsConfirmedAndSignedInAgain() throws Exception {
        TaxiServer server = StandIn.server();
        final AppHost host = StandIn.launchSignedIn(server, "Пётр", "+7 (911) 222-33-44");
        host.waitFor("the map", () -> host.activity() instanceof NewOrderMapActivity);
        String token = mSettings.getAuthToken();
        host.menu("editProfile");
        assertEquals("Пётр", host.text("userNameEdit"));
        assertEquals("+7 (911) 222-33-44", host.text("phoneNumberEdit"));

        // the same number only saves
        host.type("userNameEdit", "Пётр Иванович");
        host.menu("commit");
        // Saving with an unchanged number asks nothing and keeps the token.
        assertNull(host.dialog());
        assertEquals("Пётр Иванович", mSettings.getUserName());
        assertEquals(token, mSettings.getAuthToken());

        host.type("phoneNumberEdit", "9113334455");
        host.menu("commit");
        host.click("Продолжить");
        // Confirming a new number clears the token before the code screen opens.
        assertEquals("", mSettings.getAuthToken());
        host.waitFor("the code screen", () -> host.activity() instanceof ConfirmAuthenticationActivity);
        host.type("codeEdit", server.getCode("+79113334455"));
        host.menu("commit");
        host.waitFor("the new token", () -> !mSettings.getAuthToken().isEmpty());
        assertEquals("+7 (911) 333-44-55", mSettings.getPhoneNumber());
        // After the new code the app stores the new token and number and returns to the map.
        assertTrue(host.activity() instanceof NewOrderMapActivity);
    }

    @Test
    public void thePhoneMaskTakesDigitsOnlyAndStopsAtItsEnd() {
        EditText edit = new org.holoeverywhere.widget.EditText(
                Robolectric.buildActivity(AboutActivity.class).setup().get(), null);
        PhoneNumberWatcher.setupPhoneEdit((org.holoeverywhere.widget.EditText) edit);
        // Of "9a0-01234567890" the letter and the dash are dropped, the digits 9001234567 fill the
        // mask, and 8, 9 and 0 find no place left.
        for (char c : "9a0-01234567890".toCharArray()) edit.getText().append(c);
        // a letter or a dash is dropped
        assertEquals(PhoneNumberWatcher.phoneMask.length(), edit.length());
        edit.getText().delete(edit.length() - 2, edit.length());
        // Deleting the last two characters leaves the mask's partial text "+7 (900) 123-45-".
        assertEquals("+7 (900) 123-45-", edit.getText().toString());
    }

    @Test
    public void cleanPhoneNumberKeepsDigitsAndEncodesThePlus() {
        // Spaces, brackets and dashes are dropped and the plus is URL-encoded as %2B, so the
        // number can go into a query string.
        assertEquals("%2B79001234567", StringUtils.cleanPhoneNumber("+7 (900) 123-45-67"));
        assertEquals("89001234567", StringUtils.cleanPhoneNumber("8 900 123 45 67"));
    }
}
