package com.teldefen.basiclibrary.network_control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.teldefen.basiclibrary.network_control.check.NetworkChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The home page and the check server are local MockWebServers, reached through Java's default
 * ProxySelector and a trust store holding the home page's certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkCheckTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Counts listener calls from both the checker and the monitor.
     */
    private final AtomicInteger calls = new AtomicInteger();
    private final MockWebServer homePage = new MockWebServer();
    private final MockWebServer checkServer = new MockWebServer();
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private final Context app = BasicNetworkApplication.getAppContext();
    private ProxySelector systemProxies;

    @Before
    public void setUp() throws Exception {
        setLocalLink(false, true, "0.0.0.0");
        systemProxies = ProxySelector.getDefault();
        // The chosen server acts as an HTTP proxy, so a request for any host reaches it; this is
        // why the check server sees an absolute URL in its request line.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                MockWebServer server = "www.baidu.com".equals(uri.getHost()) ? homePage : checkServer;
                return Collections.singletonList(server.toProxyAddress());
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Each finished check bumps calls, which check and awaitCalls use to know a result is
        // ready.
        NetworkChecker.getInstance().setListener(calls::incrementAndGet);
    }

    @After
    public void tearDown() throws Exception {
        ProxySelector.setDefault(systemProxies);
        // Clears the trust-store properties that useHttpsHomePage sets.
        for (String key : new String[]{"trustStore", "trustStorePassword", "trustStoreType"}) {
            System.clearProperty("javax.net.ssl." + key);
        }
        homePage.shutdown();
        checkServer.shutdown();
    }

    @Test
    public void monitorChecksAtStartAndAfterTheLastBroadcast() throws Exception {
        // Ethernet is connected, so the monitor's check succeeds without any request.
        setLocalLink(true, false, "0.0.0.0");
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        monitor.addListener(calls::incrementAndGet);
        // At 199 ms nothing has run; one more millisecond starts the first check, so it is
        // scheduled 200 ms after the monitor is created.
        mainLooper.idleFor(Duration.ofMillis(199));
        assertEquals(0, calls.get());
        mainLooper.idleFor(Duration.ofMillis(1));
        awaitCalls(1);
        assertTrue(monitor.isNetworkConnected());

        // Both broadcast actions reset the wait: 500 ms after the first, the second restarts it,
        // and a check follows only 1000 ms after the second. The sleep and idle give any started
        // check time to report, so a count still at 1 shows none ran at 999 ms.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        mainLooper.idleFor(Duration.ofMillis(500));
        app.sendBroadcast(new Intent("android.net.ethernet.STATE_CHANGE"));
        mainLooper.idleFor(Duration.ofMillis(999));
        Thread.sleep(200);
        mainLooper.idle();
        assertEquals(1, calls.get());
        mainLooper.idleFor(Duration.ofMillis(1));
        awaitCalls(2);
        assertTrue(monitor.isNetworkConnected());
    }

    @Test
    public void localLinkDecidesWithoutARequest() throws Exception {
        setLocalLink(true, false, "0.0.0.0");
        // Ethernet alone gives connected; Wi-Fi on with a real address does too, and neither sends
        // a request.
        assertTrue(check());
        setLocalLink(false, true, "192.168.1.20");
        assertTrue(check());
        assertEquals(0, homePage.getRequestCount() + checkServer.getRequestCount());

        // Wi-Fi off, even with an address left over, is no local link.
        setLocalLink(false, false, "192.168.1.20");
        // The home page answers 404 and the check server "NO", giving false after one check-server
        // request.
        homePage.enqueue(new MockResponse().setResponseCode(404));
        checkServer.enqueue(new MockResponse().setBody("NO"));
        assertFalse(check());
        assertEquals(1, checkServer.getRequestCount());
    }

    @Test
    public void homePageWithTheStringGivesConnected() throws Exception {
        // The home page serves the page over HTTPS, and its body holds the word the check looks
        // for.
        useHttpsHomePage("<html><title>baidu</title></html>");
        assertTrue(check());
        // A matching home page settles the result without the fallback.
        assertEquals(0, checkServer.getRequestCount());
    }

    @Test
    public void checkServerDecidesWhenTheHomePageFails() throws Exception {
        useHttpsHomePage("<html>no such word</html>");
        checkServer.enqueue(new MockResponse().setBody("okay"));
        assertTrue(check());
        // The request line holds the full URL with a time query made of digits, since the request
        // is sent through the proxy.
        String line = checkServer.takeRequest().getRequestLine();
        assertTrue(line, line.matches("GET http://cdn.netcheck.example/\\?time=\\d+ HTTP/1.1"));

        // A wrong body, an empty body and a 500 status each give false; the home page fails every
        // time, so the check server decides.
        for (MockResponse answer : new MockResponse[]{new MockResponse().setBody("NOT OKAY"),
                new MockResponse().setBody(""), new MockResponse().setResponseCode(500)}) {
            homePage.enqueue(new MockResponse().setResponseCode(404));
            checkServer.enqueue(answer);
            assertFalse(check());
        }
    }

    private void useHttpsHomePage(String body) throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("www.baidu.com").build();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store to hold the certificate.
        trusted.load(null, null);
        trusted.setCertificateEntry("home", certificate.certificate());
        File file = folder.newFile("trusted.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            trusted.store(out, "secret".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        homePage.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), true);
        homePage.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        homePage.enqueue(new MockResponse().setBody(body));
    }

    /**
     * Sets the ethernet state to connected or disconnected, whether Wi-Fi is on, and the address
     * Wi-Fi reports.
     */
    private void setLocalLink(boolean ethernet, boolean wifiOn, String wifiAddress) throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET,
                ShadowNetworkInfo.newInstance(ethernet ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_ETHERNET, 0, true, ethernet ? State.CONNECTED : State.DISCONNECTED));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(wifiOn);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(wifiAddress));
        shadowOf(wifi).setConnectionInfo(info);
    }

    private boolean check() throws InterruptedException {
        // The count taken first makes the wait end on the call this check causes, not an earlier
        // one.
        int before = calls.get();
        NetworkChecker.getInstance().checkNetwork();
        awaitCalls(before + 1);
        return NetworkChecker.getInstance().connected;
    }

    private void awaitCalls(int count) throws InterruptedException {
        // Polls for up to 20 s, running main-looper work every 10 ms, and fails the test if the
        // count is never reached.
        long deadline = System.currentTimeMillis() + 20000;
        while (calls.get() < count) {
            if (System.currentTimeMillis() > deadline) {
                fail("listener not called");
            }
            mainLooper.idle();
            Thread.sleep(10);
        }
    }
}
