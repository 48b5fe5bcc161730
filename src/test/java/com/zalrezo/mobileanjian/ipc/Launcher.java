package com.zalrezo.mobileanjian.ipc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the process under Robolectric: mvn test -Dtest=Launcher -Dapp.port=PORT [-Dapp.host=HOST]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        // host defaults to localhost. Without -Dapp.port, parseInt gets null and throws
        // NumberFormatException. The test lasts as long as the connection.
        ClientService.main(new String[]{System.getProperty("app.host", "localhost"), System.getProperty("app.port")});
    }
}
