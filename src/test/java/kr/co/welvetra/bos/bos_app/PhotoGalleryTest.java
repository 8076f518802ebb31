/*
 * Drives the photo upload flow from end to end. The web screen asks for images with request code
 * 2, and the gallery is built from that intent and opens a multi-select image picker. The test
 * then feeds picked content URIs, each backed by a registered byte stream, and the mock server
 * answers each upload with a code. The shared fields are set by openGallery, so it must run before
 * pick or returnToPage. The second test covers a cancelled picker, an HTTP 400 and a read timeout.
 */
package kr.co.welvetra.bos.bos_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class PhotoGalleryTest extends BosTest {

    /**
     * Both URIs only act as keys for the input streams that pick registers on the gallery's
     * content resolver.
     */
    private static final Uri PHOTO1 = Uri.parse("content://media/external/images/media/1");
    private static final Uri PHOTO2 = Uri.parse("content://media/external/images/media/2");

    /**
     * Each openGallery call reassigns these four fields, so later steps always act on the most
     * recent gallery.
     */
    private activity_web screen;
    private IntentForResult upload;
    private Activity_photoGallery gallery;
    private IntentForResult picker;

    /** The web page asks for images of kind 2; the gallery opens Android's picker. */
    private void openGallery() throws Exception {
        screen = openWeb();
        js(screen, "uploadImage", 2);
        upload = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(2, upload.requestCode);
        // The gallery is built from the exact intent the screen started, so it gets the screen's
        // extras.
        gallery = Robolectric.buildActivity(Activity_photoGallery.class, upload.intent).setup().get();
        picker = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    }

    private void pick(Uri... photos) throws Exception {
        Intent picked = new Intent();
        // The clip starts from the first photo, so the loop adds items only from index 1, and an
        // empty argument list throws here.
        ClipData clip = ClipData.newRawUri("", photos[0]);
        for (int i = 0; i < photos.length; i++) {
            // Each photo's body is 'p' plus its index, so an upload can be matched to its position
            // in the pick.
            shadowOf(gallery.getContentResolver()).registerInputStream(photos[i], new ByteArrayInputStream(new byte[] {'p', (byte) i}));
            if (i > 0) clip.addItem(new ClipData.Item(photos[i]));
        }
        picked.setClipData(clip);
        shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        // The test takes the hidden dialog as the end of all uploads before it checks any
        // requests.
        waitFor(() -> !gallery.dialog.isShowing());
    }

    /** Hands the gallery's result back to the web screen, as Android does when it finishes. */
    private void returnToPage() {
        shadowOf(screen).receiveResult(upload.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
    }

    @Test
    public void pickedImagesAreUploadedAndTheirCodesReachThePage() throws Exception {
        openGallery();
        server.enqueue(new MockResponse().setBody("71"));
        // The trailing newline here is absent from the expected "71,72", so the joined result
        // holds the codes without it.
        server.enqueue(new MockResponse().setBody("72\n"));
        pick(PHOTO1, PHOTO2);

        // Requests come off the server in order, and the i-th body matches the i-th photo, so
        // uploads keep the pick order.
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            assertEquals("/app/upload/upload.aspx?userCode=1001&encCode=ENC1", request.getPath());
            assertArrayEquals(new byte[] {'p', (byte) i}, request.getBody().readByteArray());
        }
        // Each uploaded photo leaves one file under the app's BOS folder.
        assertEquals(2, new File(gallery.getFilesDir(), "BOS").listFiles().length);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals("71,72", shadowOf(gallery).getResultIntent().getStringExtra("resultCodes"));

        returnToPage();
        // The page receives the joined codes together with the request kind 2.
        assertEquals("javascript:AddImg('71,72', 2)", web(screen).getLastLoadedUrl());
    }

    @Test
    public void cancelOrFailureReturnsNoCodes() throws Exception {
        openGallery();
        // Cancelling with no data finishes the gallery at once with a cancelled result.
        shadowOf(gallery).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());

        openGallery();
        server.enqueue(new MockResponse().setResponseCode(400));
        pick(PHOTO1);
        assertTrue(lastMessage().endsWith("400 Client Error"));
        // After the error message ends in the status text, confirming the dialog finishes the
        // gallery as cancelled.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());

        returnToPage();
        // A cancelled result loads nothing into the page.
        assertEquals(null, web(screen).getLastLoadedUrl());

        openGallery();
        // NO_RESPONSE keeps the connection open without replying, so the client's read times out.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        pick(PHOTO1);
        assertTrue(lastMessage().endsWith("Read timed out"));
    }
}
