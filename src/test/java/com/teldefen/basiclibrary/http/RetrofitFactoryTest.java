/*
 * Tests that RetrofitFactory builds Retrofit clients whose string bodies reach callers from a
 * local MockWebServer, whose traffic is logged under the given tag while the factory's
 * loggingEnabled flag is set, and whose timeout argument bounds a stalled request. Each test
 * builds its client through api, which points the base URL at the server.
 */
package com.teldefen.basiclibrary.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teldefen.basiclibrary.network_control.check.api.NetworkApi;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RetrofitFactoryTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        // The factory is a shared singleton, so the flag is set back here; a test that clears it
        // would otherwise silence logging in later tests.
        RetrofitFactory.getInstance().loggingEnabled = true;
        server.shutdown();
    }

    private NetworkApi api(int timeOut) {
        return RetrofitFactory.getInstance().createRetrofit(server.url("/").toString(), timeOut, "FactoryTest")
                .create(NetworkApi.class);
    }

    @Test
    public void givesTheBodyAsStringAndLogsItUnderTheTag() {
        server.enqueue(new MockResponse().setBody("page body"));
        server.enqueue(new MockResponse().setBody("quiet body"));
        assertEquals("page body", api(5).getHomePage().blockingFirst());
        String logs = ShadowLog.getLogsForTag("FactoryTest").toString();
        assertTrue(logs, logs.contains("retrofitBack = --> GET " + server.url("/")));
        assertTrue(logs, logs.contains("retrofitBack = page body"));

        // The entry count is taken before logging is turned off, so the unchanged count after the
        // second request shows it added no entries.
        int before = ShadowLog.getLogsForTag("FactoryTest").size();
        RetrofitFactory.getInstance().loggingEnabled = false;
        assertEquals("quiet body", api(5).getHomePage().blockingFirst());
        assertEquals(before, ShadowLog.getLogsForTag("FactoryTest").size());
    }

    @Test
    public void timesOutAfterTimeOutSeconds() {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        long start = System.nanoTime();
        // The server never answers, so with a timeout of 1 the call must fail with
        // SocketTimeoutException; awaitDone allows 10 s, but the next line requires the failure
        // within 5 s.
        api(1).getHomePage().test().awaitDone(10, TimeUnit.SECONDS).assertError(SocketTimeoutException.class);
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
    }
}
