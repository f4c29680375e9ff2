/*
 * Robolectric tests of where Contents sends the app's requests, and of how SyncHelper.makeRequest,
 * DownloadFile and Vehicle1.new_tag_number behave. listen starts an HttpServer on the loopback
 * address with a system-chosen port. Its handler answers any path with a fixed status and body,
 * after storing the request's method, Content-Type and body in the shared sent array. url then
 * builds an address on that port, and since each request overwrites sent, a test reads only the
 * last request.
 */
package com.wellera.vehiclescanner.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.wellera.vehiclescanner.model.Vehicle1;
import com.wellera.vehiclescanner.resources.Contents;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/** Where the app's requests go, and how SyncHelper.makeRequest sends them and reads the answer. */
@RunWith(RobolectricTestRunner.class)
public class ContentsAndSyncHelperTest {

    /**
     * Index 0 holds the method, 1 the Content-Type header and 2 the decoded body. The handler
     * thread writes the array, and the test reads it after makeRequest returns.
     */
    private final String[] sent = new String[3];

    @Test
    public void targetAddressReplacesTheDefaultHostOfEveryServerAddress() {
        Application app = RuntimeEnvironment.getApplication();
        // Each function here pairs with the path at the same index below, so both lists must keep
        // one order.
        List<Function<Application, String>> urls = Arrays.asList(Contents::get_login_url, Contents::get_sync_data_url,
                Contents::get_sync_photo_url, Contents::get_reset_data_url, Contents::get_logout_url, Contents::get_site_path_url);
        String[] paths = {"/vehicle2/check_user.php", "/vehicle2/sync_data.php", "/vehicle2/sync_photo.php",
                "/vehicle2/reset_data.php", "/secure_mobile/logout/?User_FK=", "/secure_mobile"};

        // With no target_address stored, every address uses https and the host
        // sync.server.example. After the commit, the stored host and port take its place while the
        // scheme and path stay.
        for (int i = 0; i < paths.length; i++) assertEquals("https://sync.server.example" + paths[i], urls.get(i).apply(app));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("target_address", "10.1.2.3:8443").commit();
        for (int i = 0; i < paths.length; i++) assertEquals("https://10.1.2.3:8443" + paths[i], urls.get(i).apply(app));
    }

    @Test
    public void makeRequestPostsAUtf8FormAndJoinsTheAnswersLines() throws Exception {
        // The body holds a newline inside and one at the end. The expected answer has both
        // removed, so makeRequest joins lines with nothing between them.
        HttpServer listener = listen(200, "{\"success\":true,\n\"msg\":\"ok\"}\n");
        try {
            ContentValues values = new ContentValues();
            // These values cover a space, the form separators & and =, a comma, a slash and
            // non-ASCII letters. The space becomes +, the separators are percent-encoded so they
            // cannot split a pair, and ö and ß each become two UTF-8 bytes.
            values.put("serial", "A B");
            values.put("notes", "Seal & pin = ok, Größe 5/6");
            values.put("vehicles", "[{\"ID\":1}]");

            String answer = SyncHelper.makeRequest(url(listener), values);

            assertEquals("{\"success\":true,\"msg\":\"ok\"}", answer);
            assertEquals("POST", sent[0]);
            assertEquals("application/x-www-form-urlencoded;charset=UTF-8", sent[1]);
            // Pairs are compared as a set, so the order in which makeRequest writes them is not
            // checked.
            Set<String> pairs = new HashSet<>(Arrays.asList(sent[2].split("&")));
            assertEquals(new HashSet<>(Arrays.asList("serial=A+B", "notes=Seal+%26+pin+%3D+ok%2C+Gr%C3%B6%C3%9Fe+5%2F6",
                    "vehicles=%5B%7B%22ID%22%3A1%7D%5D")), pairs);
        } finally {
            listener.stop(0);
        }
    }

    @Test
    public void makeRequestAnswersNoInternetWhenTheServerCannotBeReachedOrFails() throws Exception {
        HttpServer failing = listen(500, "Server error: java.lang.NullPointerException");
        // The address is taken while the server runs; once it stops, nothing listens on that port,
        // which gives the unreachable case.
        String closed = url(failing);
        String failed;
        try {
            failed = SyncHelper.makeRequest(url(failing), new ContentValues());
        } finally {
            failing.stop(0);
        }
        String unreachable = SyncHelper.makeRequest(closed, new ContentValues());

        for (String answer : new String[] {failed, unreachable}) {
            JSONObject json = new JSONObject(answer);
            // getString also turns a boolean false into the text false, so the check passes
            // whether success arrives as a string or a boolean.
            assertEquals("false", json.getString("success"));
            assertEquals("No Internet", json.getString("msg"));
        }
    }

    @Test
    public void aFailedDownloadIsNotAnnouncedAsComplete() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int status : new int[] {404, 200}) {
            HttpServer listener = listen(status, "update");
            try {
                // Running the task on the calling thread finishes each download before its server
                // stops; the 404 run comes first.
                new DownloadFile(app).executeOnExecutor(Runnable::run, url(listener));
            } finally {
                listener.stop(0);
            }
        }
        // Idling the main looper delivers what the tasks posted there. Exactly one
        // download_complete broadcast is expected, from the 200 answer.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "download_complete".equals(i.getAction())).count());
    }

    @Test
    public void newTagNumbersKeepAsciiDigitsOnAnArabicDevice() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("Scanner_FK", 42).commit();
        Locale before = Locale.getDefault();
        // Locale-aware formatting can give Arabic-Indic digits for ar-EG, which the pattern would
        // reject. The last nine digits are Scanner_FK 42 padded with zeros.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            assertTrue(Vehicle1.new_tag_number(app).matches("[0-9]{10}000000042"));
        } finally {
            Locale.setDefault(before);
        }
    }

    /** A plain HTTP listener on the loopback address that keeps what each request sent. */
    private HttpServer listen(int status, String body) throws Exception {
        // Port 0 asks the system for a free port, and backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            sent[0] = ex.getRequestMethod();
            sent[1] = ex.getRequestHeaders().getFirst("Content-Type");
            // The body is read in full before answering, so sent holds it by the time the response
            // reaches the client.
            sent[2] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count, not the character count, so a body with ö or ß would
            // still match. An empty body would make it 0, which this API takes to mean chunked.
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server) {
        // Every test uses the sync_data.php path, the download test included; the handler answers
        // at any path under the root.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/vehicle2/sync_data.php";
    }
}
