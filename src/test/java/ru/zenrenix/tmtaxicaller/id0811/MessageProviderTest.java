/*
 * Checks the texts MessageProvider.getErrorText returns. The first test makes real GETs through
 * ApiCaller.HttpGetApiTask to a TaxiServer and maps each reply's code to its text. The second test
 * passes codes and replies in directly, no reply included.
 */
package ru.zenrenix.tmtaxicaller.id0811;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apphost.AppHost;
import taxiserver.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class MessageProviderTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** The text MessageProvider gives for the stand-in's answer to a GET of the API. */
    private String errorText(String method, String token) throws Exception {
        // The single-slot queue carries the text from the listener to the test. poll waits up to
        // 10 seconds and returns null if nothing arrives, so a missing callback fails the
        // comparison instead of hanging.
        final BlockingQueue<String> texts = new ArrayBlockingQueue<String>(1);
        TaxiServer server = StandIn.server();
        AppHost.setServer("127.0.0.1", server.getApiPort());
        TestPreferences.checkPreferences(mContext);
        // The URL points at the same local API port that the app was just given.
        String url = "https://127.0.0.1:" + server.getApiPort() + "/taxi_caller_api/1.0/" + method;
        new ApiCaller.HttpGetApiTask(mContext, new ApiCaller.ResultListener() {
            @Override
            public void onResult(int code, JSONObject result) {
                texts.add(MessageProvider.getErrorText(mContext, code, result));
            }
        }, false, token).execute(url);
        return texts.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void theStandInsErrorsGetTheirTexts() throws Exception {
        assertEquals("Требуется авторизация", errorText("check_auth", "no-such-token"));
        assertEquals("Неверный номер телефона", errorText("start_auth?phone=123", null));
        assertEquals("Неверный код подтверждения", errorText("finish_auth?phone=%2B79990000000&code=1", null));
        // error8 and error9 name the parameter, by its title where the app has one
        assertEquals("Не указан параметр «Номер телефона»", errorText("start_auth", null));
        // A valid token for a signed-in phone means the error comes from the unknown order 999,
        // not from authorisation.
        String token = StandIn.token(StandIn.server(), "+7 (900) 555-00-11");
        assertEquals("Неверное значение параметра «order_id»", errorText("get_order_state?order_id=999", token));
    }

    @Test
    public void otherCodesAndNoReply() throws Exception {
        assertEquals("Срок действия кода истёк. Запросите новый код.", MessageProvider.getErrorText(mContext, 103, null));
        assertEquals("Ошибка сервера, код 55", MessageProvider.getErrorText(mContext, 55, new JSONObject()));
        // error9 without the parameter's name falls back to the code
        assertEquals("Ошибка сервера, код 9", MessageProvider.getErrorText(mContext, 9, new JSONObject()));
        // Code -1 with no reply gives the no-connection text.
        assertEquals("Нет связи с сервером", MessageProvider.getErrorText(mContext, -1, null));
    }
}
