package cn.lanrevik.lshaoapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.sun.net.httpserver.HttpsConfigurator;
import libcore.net.InetAddressUtils;
import okhttp3.internal.tls.OkHostnameVerifier;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Installs the shadow below in place of Robolectric's own for InetAddressUtils.
 */
@Config(shadows = UploadTest.NumericAddressesOnly.class)
// the test server's TLS is the JDK's, whose handshake fails beside Robolectric's Conscrypt
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UploadTest extends AppTest {
    /** Robolectric's own shadow resolves names here; a phone takes only numeric addresses as IPs. */
    @Implements(value = InetAddressUtils.class, isInAndroidSdk = false)
    public static class NumericAddressesOnly {
        @Implementation
        protected static InetAddress parseNumericAddressNoThrow(String address) throws UnknownHostException {
            // Digits and dots, or anything with a colon (an IPv6 form), are parsed. A name such as
            // localhost gives null, so it is never taken as a literal IP.
            return address.matches("[0-9.]+|.*:.*") ? InetAddress.getByName(address) : null;
        }
    }

    private static final byte[] VIDEO = "a short lesson video".getBytes();
    /**
     * Filled by the server's handler threads and read by the test thread, hence a concurrent map.
     * Keys are request paths such as /lesson1.mov.
     */
    private final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    private HttpsServer server;

    /** A small OSS server on 127.0.0.1: keeps the body of each PUT under its path. */
    private int startOssServer() throws Exception {
        File keyStore = File.createTempFile("oss", ".p12");
        // createTempFile only reserves a unique name. The empty file is removed because keytool
        // would otherwise try to load it as an existing keystore.
        keyStore.delete();
        keyStore.deleteOnExit();
        // Makes a self-signed RSA key for CN and SAN localhost, the host that hostname
        // verification checks.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "oss",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2").inheritIO().start();
        // A non-zero exit means no usable keystore, so the test stops here.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(keyStore), "secret".toCharArray());
        // SunJSSE is named explicitly so that the server's TLS comes from the JDK and not from
        // Conscrypt.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // the app's client trusts the server as a phone trusts a real one
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // OkHttp's verifier matches the certificate's SAN dns:localhost against the host name.
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // Every request, whatever its method, is stored under its path. It is answered 200
            // with an ETag and a request id, and the length -1 means no response body.
            stored.put(exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes());
            exchange.getResponseHeaders().add("ETag", "\"E1\"");
            exchange.getResponseHeaders().add("x-oss-request-id", "R1");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Returns only the port; callers build the endpoint on localhost from it.
        return server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /** A file that the user picks, holding VIDEO. */
    private Uri pickedFile(String name) throws Exception {
        // The picked file is written into the cache dir. Its suffix decides the suffix of the
        // uploaded object.
        File video = new File(activity.getCacheDir(), name);
        Files.write(video.toPath(), VIDEO);
        return Uri.fromFile(video);
    }

    /** The page asks for an upload and the user picks a file. */
    private void upload(int port, Uri picked) throws Exception {
        // The object key is lesson1 plus the picked file's suffix. The last argument is the base
        // URL that the completion call reports.
        bridge().uploadVideo("lesson1", "ak", "sk", "token", "http://localhost:" + port, "bucket", "https://videos.example/");
        idle();
        // The bridge starts a picker for a result. Answering it with RESULT_OK and the URI stands
        // for the user's pick.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        // receiveResult delivers the result to the activity, which starts the upload off the main
        // thread.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Polls until the last evaluated script is the failure alert, whose second argument ends
        // in ', 1)', or the completion call.
        waitFor(() -> String.valueOf(page().getLastEvaluatedJavascript()).contains(", 1)")
                || String.valueOf(page().getLastEvaluatedJavascript()).contains("Complete"));
    }

    @Test
    public void pickedVideoIsUploadedUnderItsOwnSuffix() throws Exception {
        start();
        upload(startOssServer(), pickedFile("clip.mov"));
        assertEquals("javascript:window.uploadScheduleVideoComplete(\"https://videos.example/lesson1.mov\")",
                page().getLastEvaluatedJavascript());
        assertArrayEquals(VIDEO, stored.get("/lesson1.mov"));
    }

    @Test
    public void uploadWithNoServerOrNoFileTellsThePageItFailed() throws Exception {
        start();
        // Nothing listens on port 1, so the PUT fails and the page gets the failure alert.
        upload(1, pickedFile("clip.mov"));
        assertEquals("javascript:window.alertMessage(\"上传失败！\", 1)", page().getLastEvaluatedJavascript());
        // Replaces the last evaluated script with an empty one. Otherwise the next wait would end
        // at once on the first failure.
        webView().evaluateJavascript("", null);
        // a provider that names no file for the pick
        upload(1, Uri.parse("content://cloud/video/7"));
        assertEquals("javascript:window.alertMessage(\"上传失败！\", 1)", page().getLastEvaluatedJavascript());
    }

    @Test
    public void pickedFileWithNoSuffixKeepsThePagesName() throws Exception {
        start();
        upload(startOssServer(), pickedFile("clip"));
        // clip has no dot, so the key falls back to the .mp4 suffix: /lesson1.mp4.
        assertArrayEquals(VIDEO, stored.get("/lesson1.mp4"));
    }

    /** A gallery's provider: each row names its file in _data. */
    public static class GalleryProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The row holds one value, so the query must ask for exactly one column. MatrixCursor
            // rejects a row of any other width.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/storage/emulated/0/Movies/" + uri.getLastPathSegment() + ".mp4"});
            return cursor;
        }
        public String getType(Uri uri) { return "video/mp4"; }
        /**
         * Read-only: inserts, deletes and updates change nothing.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void contentUriGivesTheFileInItsDataColumn() {
        // Registers the provider under the authority gallery. start() isn't needed, since only
        // FileUtils.getPath is called.
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery");
        assertEquals("/storage/emulated/0/Movies/lesson2.mp4",
                FileUtils.getPath(RuntimeEnvironment.getApplication(), Uri.parse("content://gallery/video/lesson2")));
    }
}
