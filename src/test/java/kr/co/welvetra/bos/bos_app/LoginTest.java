/*
 * Tests Activity_login against the mock server. The cases cover the form and the one-time shortcut
 * broadcast, the exact POST body, how SUCCESS's slash-separated fields land in GlobalClass, the
 * message for each kind of failure, and saving and reusing auto-login. They also cover keeping
 * separate progress dialogs when an auto-login overlaps a manual one, the permission answer that
 * decides between MainActivity and closing, and the double back press.
 */
package kr.co.welvetra.bos.bos_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends BosTest {

    /**
     * Counts the launcher-shortcut broadcasts sent through the application, which the shadow keeps
     * across screens.
     */
    private int shortcuts() {
        int n = 0;
        for (Intent i : shadowOf(gClass).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) n++;
        }
        return n;
    }

    @Test
    public void startShowsTheFormAndBroadcastsTheShortcutOnce() {
        Activity_login activity = Robolectric.buildActivity(Activity_login.class).setup().get();
        assertNotNull(activity.findViewById(R.id.userID));
        assertNotNull(activity.findViewById(R.id.userPwd));
        assertFalse(((CheckBox) activity.findViewById(R.id.isAuto)).isChecked());
        assertNotNull(activity.findViewById(R.id.btnLogin));
        assertEquals(1, shortcuts());

        Robolectric.buildActivity(Activity_login.class).setup();
        // A second start of the login screen sends no new shortcut broadcast.
        assertEquals(1, shortcuts());
    }

    @Test
    public void manualLoginFillsGlobalClassAndAsksForPermissions() throws Exception {
        Activity_login activity = login(SUCCESS, false);

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals(gClass.LoginUri, request.getPath());
        // A manual login sends empty isAutoLogin and pwdenc, and vername is the version code 1.
        assertEquals("isApp=yes&uid=tester&pwd=pw&isAutoLogin=&vername=1&pwdenc=", request.getBody().readUtf8());
        assertEquals("tester", gClass.userID);
        assertEquals("1001", gClass.userCode);
        assertEquals("A", gClass.userPms);
        assertEquals("ENC1", gClass.encCode);
        assertEquals("01012345678", gClass.userHp);
        // allowHp keeps the ", " separator exactly as the server sent it.
        assertEquals("01098765432, 01055556666", gClass.allowHp);
        assertEquals("Y", gClass.bikeinfoPms);
        // encCode is saved only when auto-login is ticked.
        assertEquals("", loginInfo().getString("encCode", ""));

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Robolectric grants neither permission by default, so both are asked for, and
        // MainActivity is not started yet.
        assertEquals(2, asked.requestedPermissions.length);
        // The permission request is recorded as a started activity with
        // ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loginFailuresShowTheirMessage() throws Exception {
        // The cases are "-1" followed by the server's reason, a non-numeric code, only three of
        // the six fields, a code of 0, and a non-200 status whose reason phrase is shown.
        String[][] cases = {
                {"200 -1/Wrong password", "로그인 실패\nWrong password"},
                {"200 abc/A/E/H/A/Y", "로그인 결과를 인식하지 못했습니다."},
                {"200 1001/A/E", "로그인 결과를 인식하지 못했습니다.\n1001/A/E"},
                {"200 0/A/E/H/A/Y", "로그인 결과를 인식하지 못했습니다.\n0/A/E/H/A/Y"},
                {"500 Server Error", "Server Error"},
        };
        for (String[] c : cases) {
            Activity_login activity = login(c[0], false);
            assertEquals(c[0], c[1], lastMessage());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // None of the failures filled GlobalClass.
        assertEquals("", gClass.userCode);

        // NO_RESPONSE holds the connection open until the app's read timeout fires; the SUCCESS
        // that login queues behind it is never read.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        login(SUCCESS, false);
        assertEquals("IOException\n\nRead timed out", lastMessage());

        // With the server stopped, the connection is refused, and the message begins with the
        // exception name.
        server.shutdown();
        login(SUCCESS, false);
        assertTrue(lastMessage().startsWith("IOException"));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() {
        Activity_login activity = Robolectric.buildActivity(Activity_login.class).setup().get();
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals("사용자 ID를 입력해 주세요.", lastMessage());

        ((EditText) activity.findViewById(R.id.userID)).setText("tester");
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals("사용자 비밀번호 입력해 주세요.", lastMessage());
        // Both empty-field checks stop before any request is sent.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void autoLoginSavesTheCodeAndLogsInAtTheNextStart() throws Exception {
        grantPermissions();
        // true ticks auto-login, so the ID and encCode are saved.
        login(SUCCESS, true);
        server.takeRequest();
        assertEquals("yes", loginInfo().getString("isAutoLogin", ""));
        assertEquals("tester", loginInfo().getString("userID", ""));
        assertEquals("ENC1", loginInfo().getString("encCode", ""));

        // Queued for the automatic login that the next screen starts on its own.
        answer(SUCCESS);
        final Activity_login next = Robolectric.buildActivity(Activity_login.class).setup().get();
        assertTrue(((CheckBox) next.findViewById(R.id.isAuto)).isChecked());
        waitFor(() -> next.dialog == null);
        // The automatic login sends no password, but the saved encCode as pwdenc.
        assertEquals("isApp=yes&uid=tester&pwd=&isAutoLogin=yes&vername=1&pwdenc=ENC1", server.takeRequest().getBody().readUtf8());
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());

        Activity_login third = Robolectric.buildActivity(Activity_login.class).setup().get();
        // Unticking auto-login clears both fields and every saved preference.
        third.findViewById(R.id.isAuto).performClick();
        assertEquals("", ((EditText) third.findViewById(R.id.userID)).getText().toString());
        assertEquals("", ((EditText) third.findViewById(R.id.userPwd)).getText().toString());
        assertTrue(loginInfo().getAll().isEmpty());
    }

    @Test
    public void loginTappedAfterCancellingAutoLoginKeepsItsOwnDialog() throws Exception {
        // Each latch holds one request's response until the test releases it, so the test decides
        // which login finishes first.
        final CountDownLatch auto = new CountDownLatch(1), manual = new CountDownLatch(1);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                (request.getBody().readUtf8().contains("isAutoLogin=yes") ? auto : manual).await();
                return new MockResponse().setStatus("HTTP/1.1 200 -1/Expired");
            }
        });
        // Saved auto-login data makes the screen's start send an automatic login.
        loginInfo().edit().putString("isAutoLogin", "yes").putString("userID", "tester").putString("encCode", "ENC1").commit();
        final Activity_login activity = Robolectric.buildActivity(Activity_login.class).setup().get();
        // Cancelling the automatic login's dialog, then tapping login, gives the manual request
        // its own dialog.
        activity.dialog.cancel();
        activity.findViewById(R.id.btnLogin).performClick();
        final ProgressDialog manualDialog = activity.dialog;

        auto.countDown();
        waitFor(() -> activity.dialog == null);
        // The automatic login finishing must not close the dialog that belongs to the manual
        // request.
        assertTrue(manualDialog.isShowing());
        manual.countDown();
        waitFor(() -> !manualDialog.isShowing());
        assertEquals("로그인 실패\nExpired", lastMessage());
    }

    @Test
    public void permissionAnswerDecidesBetweenMainAndClosing() throws Exception {
        Activity_login refused = login(SUCCESS, false);
        ShadowActivity.PermissionsRequest asked = shadowOf(refused).getLastRequestedPermission();
        // Discards the permission-request intent, so the next check sees only what the result
        // handler starts.
        shadowOf(refused).getNextStartedActivity();
        refused.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("사용 권한에 동의해 주셔야 이용이 가능 합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivity());

        Activity_login granted = login(SUCCESS, false);
        asked = shadowOf(granted).getLastRequestedPermission();
        shadowOf(granted).getNextStartedActivity();
        granted.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivity.class.getName(), shadowOf(granted).getNextStartedActivity().getComponent().getClassName());
        assertTrue(granted.isFinishing());
    }

    @Test
    public void backTwiceClosesTheScreen() {
        Activity_login activity = Robolectric.buildActivity(Activity_login.class).setup().get();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertNotNull(ShadowToast.getLatestToast());

        // Three seconds is past the 2-second window, so the next press only warns again; the press
        // right after it closes the screen.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
