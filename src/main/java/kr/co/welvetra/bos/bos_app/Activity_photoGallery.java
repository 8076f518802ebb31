/*
 * Lets the user pick one or more images with the system content picker, uploads each to the server
 * and returns the codes the server gives back. onCreate starts the picker and onActivityResult
 * collects the picked Uris, shows a progress dialog and starts a worker thread. The worker calls
 * keep and then upload for each image in turn and hands the outcome to the UI thread. The UI
 * thread then finishes with RESULT_OK and a comma-joined "resultCodes" extra, or shows the error
 * and finishes with RESULT_CANCELED. Backing out of the picker finishes with RESULT_CANCELED at
 * once.
 */
package kr.co.welvetra.bos.bos_app;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Activity_photoGallery extends AppCompatActivity {

    /**
     * Request code for the picker; it is the only result this screen asks for.
     */
    private static final int PICK_IMAGES = 1;

    GlobalClass gClass;
    /**
     * Created once the picker returns, and dismissed on the UI thread after the worker is done.
     */
    ProgressDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gClass = (GlobalClass) getApplication();

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // With multiple selection allowed, the picker returns several items as ClipData rather
        // than as one data Uri.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, PICK_IMAGES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Covers a cancelled picker and a result with no data, so the screen never stays open
        // without an upload to run.
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Several images come as ClipData, a single one as the intent's data.
        final List<Uri> images = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                images.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            images.add(data.getData());
        }

        // The final false makes the dialog non-cancelable, so it stays up until the worker's
        // callback dismisses it.
        dialog = ProgressDialog.show(this, "", "Uploading...", true, false);

        // The network and file work run off the main thread, because Android throws
        // NetworkOnMainThreadException for network calls made there.
        new Thread(new Runnable() {
            public void run() {
                String codes = "";
                String error = null;
                try {
                    for (Uri image : images) {
                        // The uploads run one after another, and a comma goes in only once codes
                        // is non-empty; for example, answers "12" then "34" give "12,34". If
                        // nothing was picked, codes stays "" and RESULT_OK goes back with an empty
                        // string.
                        codes += (codes.equals("") ? "" : ",") + upload(keep(image));
                    }
                } catch (IOException e) {
                    // The first IOException ends the loop, so the later images are not uploaded.
                    gClass.LogErrWrite("Upload Error", "Upload Error: " + e.getMessage(), e);
                    error = e.getMessage();
                }
                // The anonymous Runnable can only capture effectively final locals, so the results
                // are copied into final variables.
                final String resultCodes = codes;
                final String failure = error;
                // The dialog and the finish calls have to run on the main thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        if (failure == null) {
                            setResult(RESULT_OK, new Intent().putExtra("resultCodes", resultCodes));
                            finish();
                            return;
                        }
                        // No codes go back; the screen closes once the reason is read.
                        gClass.MtrMsg("사진 업로드에 실패했습니다.\n" + failure, Activity_photoGallery.this)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface d) {
                                        setResult(RESULT_CANCELED);
                                        finish();
                                    }
                                });
                    }
                });
            }
        }).start();
    }

    // Copies the picked image into the BOS temporary folder, which MainActivity empties at start.
    private File keep(Uri image) throws IOException {
        // mkdirs returns false when the folder already exists, which is why its result is not
        // checked.
        File tempDir = new File(getFilesDir(), "BOS");
        tempDir.mkdirs();
        // createTempFile gives every copy a unique name, so picking several images, or picking
        // again, never overwrites an earlier copy.
        File file = File.createTempFile("img", ".jpg", tempDir);
        // copy closes both the picker's stream and the file stream.
        copy(getContentResolver().openInputStream(image), new FileOutputStream(file));
        return file;
    }

    // Posts the file's bytes; the server answers the stored image's code as the body.
    private String upload(File file) throws IOException {
        // userCode and encCode come from the login, and they are URL-encoded so that characters
        // such as & or spaces cannot break the query string.
        URL url = new URL(gClass.ServerUri + "/app/upload/upload.aspx?userCode=" + URLEncoder.encode(gClass.userCode, "utf-8")
                + "&encCode=" + URLEncoder.encode(gClass.encCode, "utf-8"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Each limit is 10 seconds; a timeout comes up as an IOException and ends in the failure
        // dialog.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // The body is the raw file bytes, with no multipart wrapping.
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        // The request body has to be written and its stream closed before getResponseCode sends
        // the request and reads the answer.
        copy(new FileInputStream(file), conn.getOutputStream());

        // Any status other than 200 becomes an IOException whose message is, for example, "500
        // Internal Server Error", and the user sees that message.
        if (conn.getResponseCode() != 200) {
            throw new IOException(conn.getResponseCode() + " " + conn.getResponseMessage());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(conn.getInputStream(), body);
        conn.disconnect();
        // trim removes any whitespace or line break around the code in the body.
        return body.toString("utf-8").trim();
    }

    /**
     * Copies all bytes from is to os in 8 KB chunks and then closes both streams, so callers hand
     * over ownership of the streams they pass in.
     */
    private static void copy(InputStream is, OutputStream os) throws IOException {
        try {
            byte[] buf = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, and the > 0 test also stops on that.
            while ((read = is.read(buf)) > 0) {
                os.write(buf, 0, read);
            }
        } finally {
            // The streams are closed even when a read or write throws, and the exception still
            // reaches the caller.
            is.close();
            os.close();
        }
    }
}
