/*
 * Tests how the app behaves when its server can't be reached or answers oddly: a retry bar in
 * body_box, a single check-connection toast on a screen without body_box, a retry that repeats the
 * same call, the new-version message, and a reply in an unexpected form. The port is chosen once
 * and kept in a static field, so every test agrees with the address the app has already read. A
 * test starts an HttpServer on that port only when it wants answers, and stop_answering frees the
 * port after each test.
 */
package jalderex.pakino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jalderex.com.Jalderex_Lib;
import jalderex.com.Jalderex_Service_Provider_Lib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A failed connection. The app reads its server address once, so this class points it at a
 * port where nothing answers before the app first reads it; a test makes that port answer when it
 * needs to, by passing the requests on to the backend stand-in or by answering itself.
 */
public class ConnectionTest extends App_Case {
    /**
     * Zero until the first start_phone chooses a port; later tests reuse it.
     */
    private static int app_port;
    private HttpServer answering;

    @Override
    @Before
    public void start_phone() {
        if (app_port == 0) {
            // Binding to port 0 picks a free loopback port. Closing the socket at once leaves the
            // port refusing connections until answer() binds it, so every request fails to
            // connect.
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                app_port = closed.getLocalPort();
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            // Set only on the first run, before super.start_phone; later runs keep the address
            // already set.
            System.setProperty("jalderex.server.address", "http://127.0.0.1:" + app_port + "/");
        }
        // Fails if the app's address was fixed before this port was chosen, since no test here
        // could then reach the refusing port.
        assertTrue(Jalderex_Lib.Config.SERVER_ADDRESS.endsWith(":" + app_port + "/"));
        super.start_phone();
    }

    @After
    public void stop_answering() {
        // Frees the port, so the next test again starts with nothing answering; stop(0) does not
        // wait for open exchanges.
        if (answering != null) answering.stop(0);
    }

    @Test
    public void a_failed_request_shows_the_retry_bar_and_its_tap_repeats_the_request() throws IOException {
        // With nothing listening, the page's first request fails and puts up the retry bar.
        open(Activity_Page.class, "about_us");
        View bar = view(R.id.try_connect_box);
        // The bar sits inside body_box, pinned to its bottom, and the title stays hidden until
        // data arrives.
        assertSame(view(R.id.body_box), bar.getParent());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) bar.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertNotEquals(View.VISIBLE, view(R.id.tv_page_title).getVisibility());

        // From here the port answers by forwarding each request to the backend, so the retry can
        // succeed.
        answer(this::pass_to_backend);
        ((ViewGroup) bar).getChildAt(0).performClick();
        idle();
        // A successful retry removes the bar from the layout, not only from view, since the lookup
        // returns null.
        assertNull(view(R.id.try_connect_box));
        assertEquals(View.VISIBLE, view(R.id.tv_page_title).getVisibility());
        assertEquals("درباره ما", text(R.id.tv_page_title));
    }

    @Test
    public void without_a_body_box_a_failure_shows_the_check_connection_message_once() {
        open(Activity_Tutorial.class, null);
        // Counting every toast, not just the latest, checks that the message is not repeated.
        assertEquals(1, Collections.frequency(toasts(), app.getString(R.string.check_connection)));
        assertNull(view(R.id.try_connect_box));
    }

    @Test
    public void the_retry_of_a_failed_call_calls_the_same_address_again() throws IOException {
        open(Activity_Page.class, null);
        // A call made straight to /site/ on the refusing port; its failure is what puts up the
        // retry bar.
        new Jalderex_Lib.Internet.Data_Request("http://127.0.0.1:" + app_port + "/site/").request_just_call();
        idle();
        List<String> calls = new ArrayList<>();
        answer(exchange -> {
            // Records the path with the raw body, so the assertion checks both where the retry
            // went and what it sent.
            calls.add(exchange.getRequestURI().getPath() + "?" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(exchange, 200, new byte[0]);
        });
        ((ViewGroup) view(R.id.try_connect_box)).getChildAt(0).performClick();
        idle();
        // Exactly one call, with the same path and the same form of just version_code.
        assertEquals(List.of("/site/?version_code=13971125"), calls);
    }

    @Test
    public void a_new_version_reply_shows_its_message_and_not_the_page() throws IOException {
        // The port answers before the screen opens, so the page's first request already gets the
        // new-version text.
        answer(exchange -> reply(exchange, 200, "NEW VERSION REQUIRE\n".getBytes(StandardCharsets.UTF_8)));
        open(Activity_Page.class, "about_us");
        assertEquals(app.getString(R.string.new_version_require), toast());
        assertNull(view(R.id.try_connect_box));
        assertNotEquals(View.VISIBLE, view(R.id.tv_page_title).getVisibility());
    }

    @Test
    public void a_broken_reply_lets_the_splash_go_on_and_offers_no_request_form() throws IOException {
        answer(exchange -> reply(exchange, 200, "[\"x\"]".getBytes(StandardCharsets.UTF_8)));
        open(Activity_Splash.class, null);
        // Two seconds let the splash move on despite the unexpected reply; next_screen reads the
        // screen it started.
        pass(2000);
        assertEquals("Activity_Tutorial", next_screen());

        Jalderex_Service_Provider_Lib.cellphone = "9120002001";
        open(Activity_Request.class, "1");
        assertNotEquals(View.VISIBLE, view(R.id.ll_request_form).getVisibility());
        // Passing toast() as the message makes a failing assertion print what was actually shown.
        assertTrue(toast(), toast().contains("[\"x\"]"));
    }

    /** Makes the app's server address answer from now on. */
    private void answer(HttpHandler handler) throws IOException {
        // Binds the port the app uses; requests made before this fail, and later ones reach
        // handler.
        answering = HttpServer.create(new InetSocketAddress("127.0.0.1", app_port), 0);
        answering.createContext("/", handler);
        answering.start();
    }

    private void pass_to_backend(HttpExchange exchange) throws IOException {
        // The property is read on every forwarded request.
        String backend = System.getProperty("jalderex.server.address");
        // getRawPath keeps percent-escapes as received, and substring(1) drops the leading slash
        // because the address already ends in one.
        HttpURLConnection connection = (HttpURLConnection) new URL(backend + exchange.getRequestURI().getRawPath().substring(1)).openConnection();
        connection.setRequestMethod(exchange.getRequestMethod());
        // Copies the Content-Type, so the backend reads the form as the app encoded it.
        connection.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
        connection.setDoOutput(true);
        try (InputStream in = exchange.getRequestBody(); OutputStream out = connection.getOutputStream()) {
            in.transferTo(out);
        }
        try (InputStream in = connection.getInputStream()) {
            // The status and body go back as the backend gave them.
            reply(exchange, connection.getResponseCode(), in.readAllBytes());
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        // The exact length is declared; for an empty body, 0 makes HttpServer use chunked encoding
        // with no chunks, which still reads as empty.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        // Closing the exchange completes the response.
        exchange.close();
    }
}
