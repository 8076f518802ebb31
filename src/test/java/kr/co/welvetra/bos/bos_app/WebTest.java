/*
 * Checks the web screen's start request, its back-key handling, its file downloads, its image
 * viewer launch and its close-with-message call. Each test opens a fresh screen through the shared
 * helpers and triggers page calls with js. It reads the outcome from the web view, the started
 * intents, the mock server and the shown messages. Downloads go to the public Downloads folder,
 * and a download counts as finished once the screen's progress dialog field is cleared.
 */
package kr.co.welvetra.bos.bos_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WebTest extends BosTest {

    /**
     * Both the down and the up event are sent, so a handler reacting to either one sees a complete
     * press.
     */
    private static void back(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startPostsTheUserFieldsUnderTheTitle() throws Exception {
        activity_web screen = openWeb();
        assertEquals("BOS - 간편견적", screen.getTitle().toString());
        // The start page is posted, not fetched, with the user fields as the request body.
        assertEquals(gClass.ServerUri + "/app/estimate/estimate_list.aspx", web(screen).postedUrl);
        assertEquals(USER_FIELDS, web(screen).postedData);
    }

    @Test
    public void backClosesTheOpenLayerThenGoesBackThenCloses() throws Exception {
        activity_web screen = openWeb();
        // Each pair holds a loadingPageName value and the script URL that back must load while
        // that layer is open.
        String[][] layers = {
                {"acceptEstimate_detail", "javascript:estDetail_Close()"},
                {"pdf_send", "javascript:SendPdf_Hide()"},
                {"estDetail_SurveyBtn", "javascript:surveyTypeBtnHide()"},
                {"acceptEstimate_Modify", "javascript:showModifyPage('0')"},
                {"acceptEstimate_dialog", "javascript:HIdeDialogBox()"},
                {"BackButtonEvent", "javascript:BackButtonClick()"},
        };
        for (String[] layer : layers) {
            js(screen, "loadingPageName", layer[0]);
            back(screen);
            assertEquals(layer[1], web(screen).getLastLoadedUrl());
        }
        // An empty name means no layer is open, so back falls through to web history: it goes back
        // once while the view can go back, and otherwise the screen finishes.
        js(screen, "loadingPageName", "");
        web(screen).setCanGoBack(true);
        back(screen);
        assertEquals(1, web(screen).getGoBackInvocations());
        assertFalse(screen.isFinishing());

        web(screen).setCanGoBack(false);
        back(screen);
        assertTrue(screen.isFinishing());
    }

    private File downloads() {
        // The folder is created up front so a test can pre-seed a file in it before any download
        // runs.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return dir;
    }

    private void download(final activity_web screen, String file, String realFile, String myName) throws Exception {
        // The mock server's host:port is passed as the server argument, so both file paths are
        // requested from it.
        js(screen, "fileDownload", file, realFile, server.getHostName() + ":" + server.getPort(), myName);
        // A null prgDlg marks the end of the download, whether it succeeded or failed.
        waitFor(() -> screen.prgDlg == null);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(downloads(), name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadSavesBothFilesIntoDownloads() throws Exception {
        activity_web screen = openWeb();
        // The pre-existing 견적서.pdf forces a numbered name: the new PDF becomes 견적서(1).pdf while
        // the old file stays untouched, and the xlsx keeps its plain name because nothing clashes.
        Files.write(new File(downloads(), "견적서.pdf").toPath(), "taken".getBytes());
        server.enqueue(new MockResponse().setBody("pdf"));
        server.enqueue(new MockResponse().setBody("xlsx"));

        download(screen, "/files/e1.pdf", "/files/e1.xlsx", "견적서");
        assertEquals("/files/e1.pdf", server.takeRequest().getPath());
        assertEquals("/files/e1.xlsx", server.takeRequest().getPath());
        assertEquals("taken", read("견적서.pdf"));
        assertEquals("pdf", read("견적서(1).pdf"));
        assertEquals("xlsx", read("견적서.xlsx"));
        assertEquals("Download 폴더에서 견적서를 확인하세요.", lastMessage());

        server.enqueue(new MockResponse().setBody("pdf2"));
        // With a null second file, only the PDF is requested and saved.
        download(screen, "/files/e2.pdf", null, "견적서2");
        assertEquals("/files/e2.pdf", server.takeRequest().getPath());
        assertEquals("pdf2", read("견적서2.pdf"));
    }

    @Test
    public void downloadFailuresShowTheirMessage() throws Exception {
        activity_web screen = openWeb();
        // A name that climbs out of Downloads is rejected before any request is made, and nothing
        // is written to the parent folder.
        download(screen, "/files/e1.pdf", "", "../outside");
        assertEquals(1, server.getRequestCount()); // the login alone
        assertFalse(new File(downloads().getParentFile(), "outside.pdf").exists());
        assertEquals("다운로드 중 오류가 발생하여 중지되었습니다.", lastMessage());

        // On a 404 the request is still made, but no file is left behind and the error message is
        // shown.
        server.enqueue(new MockResponse().setResponseCode(404));
        download(screen, "/files/gone.pdf", "", "gone");
        assertEquals("/files/gone.pdf", server.takeRequest().getPath());
        assertFalse(new File(downloads(), "gone.pdf").exists());
        assertEquals("다운로드 중 오류가 발생하여 중지되었습니다.", lastMessage());
    }

    @Test
    public void imageViewerShowsTheImageFromTheServer() throws Exception {
        activity_web screen = openWeb();
        js(screen, "gotoImageViewer", "car 1.jpg");
        Intent opened = shadowOf(screen).getNextStartedActivity();
        Activity viewer = Robolectric.buildActivity(Activity_ImageViewer.class, opened).setup().get();
        assertEquals("BOS - 이미지 보기", viewer.getTitle().toString());
        // The space in the file name reaches the viewer URL encoded as %20.
        assertEquals(gClass.ServerUri + "/App/estimate/ImageViewer.aspx?fileName=car%201.jpg", web(viewer).getLastLoadedUrl());
    }

    @Test
    public void gotoMainClosesWithItsMessage() throws Exception {
        activity_web screen = openWeb();
        MainTest.assertPageHelpers(screen);

        // An empty message finishes the screen without a toast, while a non-empty one is shown as
        // a toast before finishing.
        js(screen, "gotoMain", "");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        screen = openWeb();
        js(screen, "gotoMain", "저장되었습니다.");
        assertEquals("저장되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
