/*
 * Base class for the Robolectric tests. Before each test it starts a MockWebServer and points
 * GlobalClass.ServerUri at it, so every request the app makes reaches that server. answer queues a
 * status line, which is where the app reads its login result. login and openMain drive the real
 * screens to a signed-in MainActivity, and web and js reach a screen's WebView shadow and call its
 * AndroidInterface bridge. The app's worker threads are waited for by pumping Robolectric's main
 * looper.
 */
package kr.co.welvetra.bos.bos_app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The app as Android joins it, pointed at an in-process BOS server whose status line a test sets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BosTest.PostingWebView.class)
public abstract class BosTest {

    /** A successful login's status line: code/pms/encCode/hp/allowHp/bikePms. */
    static final String SUCCESS = "200 1001/A/ENC1/01012345678/01098765432, 01055556666/Y";
    /**
     * The form body MainActivity posts to the main page after SUCCESS, with version 1 as the app's
     * version code.
     */
    static final String USER_FIELDS = "userCode=1001&userPms=A&encCode=ENC1&bikeinfoPms=Y&version=1";

    MockWebServer server;
    GlobalClass gClass;

    /** Records what a page was posted, which Robolectric's WebView drops. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Both fields stay null until the screen calls postUrl.
         */
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = new String(postData);
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
        gClass = (GlobalClass) RuntimeEnvironment.getApplication();
        // This runs after GlobalClass.onCreate has read the resource value, so it replaces that
        // value.
        gClass.ServerUri = "http://" + server.getHostName() + ":" + server.getPort();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    void answer(String status) {
        // The response carries only a status line; for SUCCESS the reason phrase is
        // "1001/A/ENC1/...", which is the part the app parses.
        server.enqueue(new MockResponse().setStatus("HTTP/1.1 " + status));
    }

    /** Runs the main looper until done, while the app's worker threads finish. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The limit is 20 seconds. idle runs tasks posted to the main thread, such as
        // runOnUiThread callbacks, and the sleep gives the worker threads time to post them.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs anything that was posted in the same pass that made done true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert dialog has been shown since the last reset.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // idle runs the main-thread work that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    SharedPreferences loginInfo() {
        // The preferences file where the login screen stores auto-login data.
        return gClass.getSharedPreferences("BosLoginInfo", Context.MODE_PRIVATE);
    }

    void grantPermissions() {
        shadowOf(gClass).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    void devicePhone(String number) {
        // Sets the device number that MainActivity compares with userHp and allowHp.
        shadowOf(gClass.getSystemService(TelephonyManager.class)).setLine1Number(number);
    }

    /** Starts the login screen, types an ID and password, and taps the login button. */
    Activity_login login(String status, boolean autoLogin) throws InterruptedException {
        answer(status);
        final Activity_login activity = Robolectric.buildActivity(Activity_login.class).setup().get();
        ((EditText) activity.findViewById(R.id.userID)).setText("tester");
        ((EditText) activity.findViewById(R.id.userPwd)).setText("pw");
        // The click ticks the unchecked auto-login box.
        if (autoLogin) activity.findViewById(R.id.isAuto).performClick();
        activity.findViewById(R.id.btnLogin).performClick();
        // The login screen clears its dialog field when the request has finished.
        waitFor(() -> activity.dialog == null);
        return activity;
    }

    /** Logs in with the permissions granted and a matching phone, and starts what the login starts. */
    MainActivity openMain() throws InterruptedException {
        grantPermissions();
        // This number has to count as SUCCESS's userHp 01012345678; MainTest shows that a mismatch
        // ends in an error dialog.
        devicePhone("+82-10-1234-5678");
        // With the permissions already granted, a successful login starts MainActivity directly.
        Intent next = shadowOf(login(SUCCESS, false)).getNextStartedActivity();
        // Removes the login request, so a test's takeRequest returns only later requests.
        server.takeRequest();
        // Clears the login screen's dialogs, so checks for "no alert" see only MainActivity's.
        ShadowAlertDialog.reset();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Opens the web screen as the main page's estimate menu does. */
    activity_web openWeb() throws Exception {
        MainActivity main = openMain();
        js(main, "MainMenuClick", "estimate");
        return Robolectric.buildActivity(activity_web.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static PostingWebView web(Activity activity) {
        // The extract returns PostingWebView because @Config installs it as the WebView shadow.
        return Shadow.extract(activity.findViewById(R.id.Web));
    }

    /** Calls a method of the screen's AndroidInterface as the page's script does. */
    static Object js(Activity activity, String method, Object... args) throws Exception {
        Object bridge = web(activity).getJavascriptInterface("AndroidInterface");
        // Picks the first public method with that name that carries @JavascriptInterface, whatever
        // its parameters; setAccessible lets invoke succeed even when the bridge's class is not
        // public.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new AssertionError("no AndroidInterface." + method);
    }
}
