package ru.zenrenix.tmtaxicaller.id0811;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apphost.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartAsksForTheServerThenLoadsFromIt() throws Exception {
        int port = StandIn.server().getApiPort();
        AppHost host = AppHost.launch();
        System.out.println(host.screen());
        assertTrue(host.activity() instanceof TestPreferences);
        host.click("Адрес сервера");
        System.out.println(host.screen());
        host.type("edit", "127.0.0.1");
        host.click("OK");
        host.click("Порт сервера");
        host.type("edit", String.valueOf(port));
        host.click("OK");
        System.out.println(host.screen());
        host.back();
        System.out.println(host.screen());
        host.sleep(3000);
        System.out.println(host.screen());
    }
}
