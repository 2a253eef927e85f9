/*
 * Part of the host glue (see AppHost): starts the app from its launcher activity in Robolectric
 * and hands the console to AppHost. Run by stubs/host/start-app.sh.
 */
package apphost;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHostConsole {
    @Test
    public void run() throws Exception {
        AppHost.launch().console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }
}
