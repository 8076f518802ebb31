/*
 * Opens a WebView screen that shows one server image with pinch zoom; the caller passes the title
 * in the "myTitle" extra, the page address in "myUrl" and the image name in "myImg", and the image
 * name is added to the address as a query parameter.
 */
package kr.co.welvetra.bos.bos_app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class Activity_ImageViewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("myTitle"));

        WebView web = findViewById(R.id.Web);
        WebSettings web_set = web.getSettings();
        // Built-in pinch zoom stays on while the on-screen zoom buttons are hidden.
        web_set.setSupportZoom(true);
        web_set.setBuiltInZoomControls(true);
        web_set.setDisplayZoomControls(false);

        // The server's ImageViewer page shows the image named by its fileName field.
        web.loadUrl(Uri.parse(intent.getStringExtra("myUrl")).buildUpon()
                .appendQueryParameter("fileName", intent.getStringExtra("myImg")).build().toString());
    }
}
