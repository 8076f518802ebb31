/*
 * Tests MainActivity and its AndroidInterface bridge after openMain. The cases cover startup
 * emptying the temp and web cache folders and posting the user fields, the test-mode notice, and
 * the device number check against userHp and allowHp. They also cover the log-off confirmation,
 * the mapping of each bridge call to an activity_web address and title, starting the photo upload,
 * the page helpers both screens share, the double back press, and falling back to the web store
 * address when no market app is found.
 */
package kr.co.welvetra.bos.bos_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends BosTest {

    @Test
    public void startEmptiesTheFoldersAndPostsTheMainPage() throws Exception {
        // A leftover copy in the folder where the photo upload keeps its images.
        File tempFile = new File(gClass.getFilesDir(), "BOS/old.jpg");
        tempFile.getParentFile().mkdirs();
        tempFile.createNewFile();
        File cached = new File(gClass.getCacheDir(), "web/page.html");
        cached.getParentFile().mkdirs();
        cached.createNewFile();

        MainActivity main = openMain();
        assertFalse(tempFile.exists());
        assertFalse(cached.exists());
        assertEquals(gClass.ServerUri + "/app/main/main.aspx", web(main).postedUrl);
        assertEquals(USER_FIELDS, web(main).postedData);
        // No alert appears because the device number matches and test mode is off.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Test mode is switched on only after the first start, so only the second screen, built
        // from the same intent, shows the notice.
        gClass.isTestMode = true;
        Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        assertEquals("테스트 모드에서 실행 중 입니다.", lastMessage());
    }

    @Test
    public void phoneMustMatchUserHpOrAllowHp() throws Exception {
        openMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Saved auto-login data shows whether a number check clears the preferences.
        loginInfo().edit().putString("isAutoLogin", "yes").commit();
        // Both numbers come from SUCCESS's allowHp; the one with dashes has to match as well.
        for (String allowed : new String[] {"01055556666", "010-9876-5432"}) {
            devicePhone(allowed);
            Robolectric.buildActivity(MainActivity.class).setup();
            assertNull(allowed, ShadowAlertDialog.getLatestAlertDialog());
        }
        assertEquals("yes", loginInfo().getString("isAutoLogin", ""));

        devicePhone("01000000000");
        // A number that matches neither field shows the error dialog and clears the saved login;
        // its neutral button closes the screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog closing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("인증오류", shadowOf(closing).getTitle().toString());
        assertTrue(loginInfo().getAll().isEmpty());
        press(closing, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(main.isFinishing());
    }

    @Test
    public void logOffAsksFirst() throws Exception {
        MainActivity main = openMain();
        loginInfo().edit().putString("isAutoLogin", "yes").commit();

        shadowOf(main).clickMenuItem(R.id.action_mnuLogOff);
        // The negative button leaves both the screen and the saved login alone.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        assertEquals("yes", loginInfo().getString("isAutoLogin", ""));

        shadowOf(main).clickMenuItem(R.id.action_mnuLogOff);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertTrue(loginInfo().getAll().isEmpty());
    }

    @Test
    public void menuKeysOpenTheirPages() throws Exception {
        MainActivity main = openMain();
        // Each row gives the bridge method, its argument or null when it takes none, and the
        // expected address after ServerUri.
        String[][] pages = {
                {"callParts", null, "/app/partsinfo/partsinfo.aspx"},
                {"callSign", null, "/app/sign/sign.aspx"},
                {"callSurvey", null, "/app/survey/surveyReq.aspx"},
                {"callSurveyIns", null, "/app/survey/surveyInsReq.aspx"},
                {"callEstimate", null, "/app/estimate/estimate_list.aspx"},
                {"callAccept", null, "/app/estimate_ins/accept_estimate.aspx"},
                {"MainMenuClick", "spsurvey", "/app/survey/surveyInsReq.aspx?surveytype=SPSurvey"},
                {"MainMenuClick", "assess", "/app/assessment/assessment.aspx"},
                {"MainMenuClick", "remnant", "/app/auction/Request/"},
                {"MainMenuClick", "auction", "/app/auction/tender/"},
        };
        for (String[] page : pages) {
            if (page[1] == null) js(main, page[0]);
            else js(main, page[0], page[1]);
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(activity_web.class.getName(), opened.getComponent().getClassName());
            assertEquals(gClass.ServerUri + page[2], opened.getStringExtra("myUrl"));
            assertTrue(opened.getStringExtra("myTitle").startsWith("BOS - "));
        }
        js(main, "MainMenuClick", "estimate");
        activity_web estimate = Robolectric.buildActivity(activity_web.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("BOS - 간편견적", estimate.getTitle().toString());

        // callUpload starts the photo upload for a result, so its codes can come back to the main
        // screen.
        js(main, "callUpload");
        assertEquals(Activity_photoGallery.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A key the bridge does not know shows a notice asking the user to check for an app
        // update.
        js(main, "MainMenuClick", "unknown");
        assertEquals("선택하신 메뉴에 대한 지정된 동작이 없습니다.\n앱이 최신 버전인지 확인해 주세요.", lastMessage());
    }

    /** isDataLoad, getMyAppVersionCode and MyAppUpdate, which the main and web screens both offer. */
    static void assertPageHelpers(Activity screen) throws Exception {
        // true shows a ProgressDialog, and false dismisses that same dialog.
        js(screen, "isDataLoad", true);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        js(screen, "isDataLoad", false);
        assertFalse(loading.isShowing());

        // The version code comes back as a String.
        assertEquals("1", js(screen, "getMyAppVersionCode"));

        js(screen, "MyAppUpdate");
        // The first choice is the market: address with the app's package id.
        assertEquals("market://details?id=kr.co.welvetra.bos.bos_app",
                shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void pageHelpersAndBackTwice() throws Exception {
        MainActivity main = openMain();
        assertPageHelpers(main);

        // BackPressCloseHandler's two-press rule also applies on the main screen.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertNotNull(ShadowToast.getLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void storeUpdateFallsBackToTheWebAddress() throws Exception {
        MainActivity main = openMain();
        String web = "https://play.google.com/store/apps/details?id=kr.co.welvetra.bos.bos_app";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A handler is registered only for the https address, and checkActivities makes an intent
        // with no handler throw. The market: intent therefore fails and MyAppUpdate falls back to
        // the web address.
        shadowOf(gClass.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(gClass).checkActivities(true);

        js(main, "MyAppUpdate");
        assertEquals(web, shadowOf(main).getNextStartedActivity().getDataString());
    }
}
