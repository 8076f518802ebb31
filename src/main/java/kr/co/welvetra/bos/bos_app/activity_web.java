/*
 * Shows a server-hosted web screen inside a WebView and links its pages to native features through
 * a JavaScript bridge. The activity opens with a POST of the session fields, then the page drives
 * the native side: the loading dialog, back-key handling, photo picking, the image viewer, store
 * updates and file downloads. The loading dialog field prgDlg is shared by the page callbacks, the
 * bridge and the download handler. Downloads run on worker threads, and each result goes to a
 * Handler that can start one queued follow-up file before it tells the user.
 */
package kr.co.welvetra.bos.bos_app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The calling Intent must carry the extras "myTitle" and "myUrl", because onCreate reads them
 * through getExtras() without a check.
 */
public class activity_web extends AppCompatActivity {
    GlobalClass gClass;
    /**
     * This is the one loading dialog shared by every path. Null means none is showing, and each
     * path creates a dialog only when this is null, so there is never more than one.
     */
    ProgressDialog prgDlg = null;
    /**
     * This array runs in parallel with DownLoadSaveFile: index i holds the URL of a queued
     * follow-up download, and index i of the other array holds its save name. An entry of "" means
     * it has been used.
     */
    String DownLoadFileUrl[];
    String DownLoadSaveFile[];
    /**
     * The page sets this through loadingPageName to name the layer it has open, and onKeyDown uses
     * it to choose which page script the back key runs.
     */
    String ShowWebLayerName = "";

    /**
     * These values serve both as startActivityForResult request codes and as the image-type codes
     * that the page passes to uploadImage and gets back in AddImg.
     */
    private final int IMG_ACCEPT = 1;
    private final int IMG_DAMAGE = 2;
    private final int IMG_ESTIMATE = 3;

    WebView web;
    /**
     * The Handler is created while the activity is built on the main thread, so download results
     * are handled on that thread.
     */
    private final AfterDown mAfterDown = new AfterDown();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gClass = (GlobalClass) this.getApplication();
        setContentView(R.layout.activity_web);

        Intent intent = getIntent();
        String strTitle = intent.getExtras().getString("myTitle"); //값받기
        String strUrl = intent.getExtras().getString("myUrl"); //값받기

        this.setTitle(strTitle);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        web = findViewById(R.id.Web);
        // JavaScript and DOM storage are needed by the bridge and the server pages. Zoom is kept
        // by gesture, with the on-screen buttons hidden.
        WebSettings web_set = web.getSettings();
        web_set.setJavaScriptEnabled(true);
        web_set.setSupportZoom(true);
        web_set.setBuiltInZoomControls(true);
        web_set.setDisplayZoomControls(false);
        web_set.setDomStorageEnabled(true);
        // In test mode the cache is skipped, so each load fetches fresh server content.
        if (gClass.isTestMode)
            web_set.setCacheMode(WebSettings.LOAD_NO_CACHE);

        //웹 자바스크립트 인터페이스 설정
        web.addJavascriptInterface(new JavaScriptInterface(), "AndroidInterface");

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A dialog already opened by isDataLoad is reused here instead of stacking a
                // second one. This dialog can be cancelled by the user.
                if (prgDlg == null)
                    prgDlg = ProgressDialog.show(activity_web.this, "", "Loading...", true, true);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Any exception, such as prgDlg being null when no dialog was opened, is
                // swallowed. The field is cleared even if the dialog was not showing.
                try {
                    if (prgDlg.isShowing()) {
                        prgDlg.dismiss();
                    }
                    prgDlg = null;
                } catch (Exception ex) {
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Unlike the error path, the field is cleared only when the dialog was showing.
                try {
                    if (prgDlg.isShowing()) {
                        prgDlg.dismiss();
                        prgDlg = null;
                    }
                } catch (Exception ex) {
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Returning true tells the WebView that the app shows the alert itself. The dialog
                // cannot be cancelled, so confirm() is always reached and the page script does not
                // stay blocked.
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // The buttons are labelled "Yes" and "No" in Korean and map to confirm() and
                // cancel(). The page's confirm() call gets true or false from them.
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton("예",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton("아니오",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }
        });

        GotoUrl(strUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // When the page has reported an open layer, the back key runs that layer's close script
        // instead. Returning false without calling super skips the default back handling, so the
        // activity stays open. Otherwise the WebView history is used, and only at its start does
        // the activity get the key.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            if (ShowWebLayerName.equals("acceptEstimate_detail")) {
                web.loadUrl("javascript:estDetail_Close()");
                return false;
            } else if (ShowWebLayerName.equals("pdf_send")) {
                web.loadUrl("javascript:SendPdf_Hide()");
                return false;
            } else if (ShowWebLayerName.equals("estDetail_SurveyBtn")) {
                web.loadUrl("javascript:surveyTypeBtnHide()");
                return false;
            } else if (ShowWebLayerName.equals("acceptEstimate_Modify")) {
                web.loadUrl("javascript:showModifyPage('0')");
                return false;
            } else if (ShowWebLayerName.equals("acceptEstimate_dialog")) {
                web.loadUrl("javascript:HIdeDialogBox()");
                return false;
            } else if (ShowWebLayerName.equals("BackButtonEvent")) {
                web.loadUrl("javascript:BackButtonClick()");
                return false;
            } else if(web.canGoBack()){
                web.goBack();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    //인자값을 가지고 접속
    private void GotoUrl(String strUrl) {
        String postData = "userCode=" + gClass.userCode + "&userPms=" + gClass.userPms + "&encCode=" + gClass.encCode  //사용자 유니크 ID, 사용자 암호화 코드
                + "&bikeinfoPms=" + gClass.bikeinfoPms + "&version=" + Integer.toString(GlobalClass.getAppVersionCode());    //권한, 버전
        web.postUrl(strUrl, postData.getBytes());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the three image request codes are handled. For example, a damage photo pick that
        // returns OK runs AddImg('<resultCodes>', 2) on the page.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case IMG_ACCEPT:
                case IMG_DAMAGE:
                case IMG_ESTIMATE:
                    String rCode = data.getStringExtra("resultCodes");
                    web.loadUrl("javascript:AddImg('" + rCode + "', " + requestCode + ")");
                    break;
            }
        }
    }

    /**
     * Pages reach these methods through the "AndroidInterface" object. WebView calls them on a
     * background thread, which is why UI work is posted with runOnUiThread.
     */
    private class JavaScriptInterface {
        @JavascriptInterface
        public void isDataLoad(final boolean isLoading) {
            // The page calls this with true before a long script task and with false after it.
            // Unlike the page-load dialog, this one cannot be cancelled by the user, so it stays
            // until the page reports false.
            activity_web.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isLoading) {
                        if (prgDlg == null)
                            prgDlg = ProgressDialog.show(activity_web.this, "", "Loading...", true, false);
                    }
                    else {
                        if (prgDlg != null && prgDlg.isShowing()) {
                            prgDlg.dismiss();
                            prgDlg = null;
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void loadingPageName(String pageName) {
            ShowWebLayerName = pageName;
        }

        /**
         * The page gets the version as a string, so it can compare it with the server's version
         * and decide whether to call MyAppUpdate.
         */
        @JavascriptInterface
        public String getMyAppVersionCode() {
            return Integer.toString(GlobalClass.getAppVersionCode());
        }

        @JavascriptInterface
        public void MyAppUpdate() {
            // This opens the store app first. If no app handles the market scheme,
            // ActivityNotFoundException falls back to the store's web page.
            final String appPackageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }

        //서버와 통신하여 다운로드하기 호출 함수
        @JavascriptInterface
        public void fileDownload(String serverFileName, String serverRealName, String serverHost, String myFileName) {
            //Loading 창 띄우기
            activity_web.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (prgDlg == null)
                        prgDlg = ProgressDialog.show(activity_web.this, "", "Downloading...", true, false);
                }
            });

            // When a real-name file is given, it is queued as a one-slot follow-up download.
            // AfterDown starts it only after the first file succeeds.
            if (serverRealName != null && !serverRealName.equals("")) {
                DownLoadFileUrl = new String[1];
                DownLoadSaveFile = new String[1];
                DownLoadFileUrl[0] = "http://" + serverHost + serverRealName;
                // Both save names use myFileName with each server file's own extension, so when
                // the extensions match, the second file is renamed with a counter by
                // DownloadThread.
                DownLoadSaveFile[0] = myFileName + "." + GlobalClass.getExtension(serverRealName);
            }
            gClass.LogWrite("Download: ", "http://" + serverHost + serverFileName + " ===> " + myFileName + "." + gClass.getExtension(serverFileName));
            // The first file downloaded is always serverFileName. Its completion then drives the
            // queue through AfterDown.
            new DownloadThread("http://" + serverHost + serverFileName, myFileName + "." + gClass.getExtension(serverFileName)).start();
        }

        //화면 종료후 메인으로 돌아가기
        @JavascriptInterface
        public void gotoMain(String msg) {
            // A non-empty message is shown as a toast before the screen closes, and it stays
            // visible after finish().
            if(!msg.equals("")) Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            activity_web.this.finish();
        }

        //이미지 뷰어 화면으로 넘어가기
        @JavascriptInterface
        public void gotoImageViewer(String fileName) {
            Intent intent = new Intent(activity_web.this, Activity_ImageViewer.class);
            intent.putExtra("myTitle", "BOS - 이미지 보기");
            // The viewer gets its own page URL built from the server root, plus the file name to
            // show.
            intent.putExtra("myUrl", gClass.ServerUri + "/App/estimate/ImageViewer.aspx");
            intent.putExtra("myImg", fileName);
            activity_web.this.startActivity(intent);
        }

        //사진 갤러리 화면을 열고 결과를 이미지 종류 코드로 받는다.
        @JavascriptInterface
        public void uploadImage(final int nCode) {
            Intent intent = new Intent(activity_web.this, Activity_photoGallery.class);

            // Only the three known codes open the gallery. Any other code does nothing, so no
            // result comes back.
            switch (nCode){
                case IMG_ACCEPT:
                    activity_web.this.startActivityForResult(intent, IMG_ACCEPT);
                    break;
                case IMG_DAMAGE:
                    activity_web.this.startActivityForResult(intent, IMG_DAMAGE);
                    break;
                case IMG_ESTIMATE:
                    activity_web.this.startActivityForResult(intent, IMG_ESTIMATE);
                    break;
            }
        }
    }

    /**
     * This receives what == 0 after a successful download and 1 after a failure. A failure only
     * dismisses the dialog and leaves any queued entry in place.
     */
    private class AfterDown extends Handler {
        public void handleMessage(Message msg) {
            if(msg.what == 0){
                if(DownLoadFileUrl!=null){
                    String NextUrl = "";
                    String NextfName = "";
                    // The loop takes the last entry not yet used and marks every such entry as
                    // used. For example, with one queued file: the first success takes slot 0,
                    // clears it, starts its thread and returns. The second success finds only "",
                    // so the arrays are reset and the message is shown.
                    for(int i=0; i<DownLoadFileUrl.length; i++)
                    {
                        if(DownLoadFileUrl[i] != "")
                        {
                            NextUrl = DownLoadFileUrl[i];
                            NextfName = DownLoadSaveFile[i];

                            //초기화 시킨다.
                            DownLoadFileUrl[i] = "";
                            DownLoadSaveFile[i] = "";
                        }
                    }

                    //다음 다운로드 파일이 있는 경우 또 실행 시키기
                    if(NextUrl != ""){
                        gClass.LogWrite("Next Download: ", NextUrl + " ===> " + NextfName);
                        new DownloadThread(NextUrl, NextfName).start();
                        // The return keeps the dialog open while the follow-up file downloads.
                        return;
                    }else
                    {
                        DownLoadFileUrl = null;
                        DownLoadSaveFile = null;
                    }
                }

                //메시지 박스를 띄운다.
                activity_web.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The user is told to check the Downloads folder for the estimate file.
                        // This is shown only after the last file in the chain.
                        gClass.MtrMsg("Download 폴더에서 견적서를 확인하세요.", activity_web.this);
                    }
                });
            }
            else  {
            }

            // The dialog is dismissed on both success and failure. When no dialog exists, the
            // exception is ignored.
            try {
                if (prgDlg.isShowing()) {
                    prgDlg.dismiss();
                    prgDlg = null;
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Each instance saves one URL into the public Downloads folder and reports the outcome to
     * mAfterDown.
     */
    private class DownloadThread extends Thread {
        String ServerUrl;
        String fName; 		//다운받을 화일명
        GlobalClass gClass = (GlobalClass) activity_web.this.getApplication();

        DownloadThread(String strUrl, String fname) {
            ServerUrl = strUrl;
            fName = fname;
        }

        public void run(){
            try {//경로 만들기
                String SDcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                String newFile = fName;
                int nNum = 1;

                //파일명 중복시 화일명 증가시키기
                while(true){
                    File file = new File(SDcard, newFile);
                    if(!file.exists()) break;
                    newFile = gClass.getFileName(fName, false) + "(" + Integer.toString(nNum) + ")" + "." + gClass.getExtension(fName);
                    nNum++;
                }
                fName = newFile;

                //저장 경로가 다운로드 폴더 안에 있는지 확인
                File baseDir = new File(SDcard).getCanonicalFile();
                File target = new File(baseDir, fName).getCanonicalFile();
                if (!target.getPath().startsWith(baseDir.getPath() + File.separator)) {
                    throw new IOException("Invalid file name: " + fName);
                }

                URL url = new URL(ServerUrl); //url폼으로 만들어 주고

                //웹에서 파일을 받아오고 HTTP Header를 읽어옴
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // getContentLength returns -1 when the length is unknown. Any length that is not
                // positive falls back to an 8192-byte buffer.
                int len = conn.getContentLength();
                //길이를 알 수 없는 응답(-1)도 받을 수 있도록 기본 버퍼 크기 사용
                byte []tmpByte = new byte[len > 0 ? len : 8192];

                //입력 스트림을 구해옴
                InputStream is = conn.getInputStream();
                File file = new File(SDcard+"/"+fName); //저장할 파일을 만들고
                FileOutputStream fos = new FileOutputStream(file); //파일 저장 스트림을 열어줌
                gClass.LogWrite("SaveFolder: ", file.getPath() + "(" + Integer.toString(len) + "byte)");

                int read;	//길이 변수 생성
                // The loop writes each chunk as it arrives, so the buffer size affects only the
                // chunk size and not the file size. read returns -1 at the end of the stream.
                while  ((read=is.read(tmpByte))>0)  {  //read를 만들면서 읽어들일 것이 없으면 -1 리턴
                    fos.write(tmpByte,0,read);  //파일 출력 스트림으로 읽은 길이만큼 파일을 씀
                }
                is.close();  //입력 스트림 닫음
                fos.close();  //파일 출력 스트림을 닫음
                conn.disconnect(); //http서버와 접속 해제

                //모든 다운로드를 완료하면 핸들러로 넘김
                mAfterDown.sendEmptyMessage(0);
            }
            catch(MalformedURLException e) {  //url폼을 만들때 문법적으로 안맞는지 검사
                // Each failure sends code 1 so the handler dismisses the dialog without starting
                // the queue. The user then gets an error message on the UI thread.
                mAfterDown.sendEmptyMessage(1);
                gClass.LogWrite("다운로드 오류: ", e.getMessage());
                activity_web.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gClass.MtrMsg("다운로드 중 오류가 발생하여 중지되었습니다.", activity_web.this);
                    }
                });
            }
            catch(IOException e){
                // IOException covers connection and write failures as well as the rejected path
                // above.
                mAfterDown.sendEmptyMessage(1);
                gClass.LogWrite("다운로드 오류: ", e.getMessage());
                activity_web.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gClass.MtrMsg("다운로드 중 오류가 발생하여 중지되었습니다.", activity_web.this);
                    }
                });
            }
        }
    }

}
