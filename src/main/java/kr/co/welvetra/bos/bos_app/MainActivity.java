/*
 * Hosts a WebView that loads the server's main page, reached with a POST of the user fields kept
 * in the application object, and gives the page a JavaScript bridge for opening the other screens.
 * onCreate empties a private temp folder, sets up the WebView and its dialogs, and loads the page.
 * It then compares the device's phone number with the registered number and an allow list; on a
 * mismatch it clears the stored login info and shows a dialog that closes the activity. A progress
 * dialog follows page loads, and the logoff menu clears the same login info before finishing.
 */
package kr.co.welvetra.bos.bos_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

public class MainActivity extends AppCompatActivity
{
    WebView web;
    /**
     * Shared by the WebViewClient callbacks: null means no page-load dialog is held, so
     * onPageStarted may create one and the finish/error callbacks reset it.
     */
    ProgressDialog prgDlg = null;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    /**
     * Request code passed with the photo gallery launch; onActivityResult only forwards to super,
     * so nothing here reads the result.
     */
    final int PICK_IMAGE_MULTIPLE = 1;
    final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 103; // 권한체크용 상수값
    private PermissionSuport permission;
    GlobalClass gClass;
    /**
     * Absolute path of the temp folder once it exists or is created; it stays the empty string set
     * in the constructor when creation fails, and the upload menu checks for that.
     */
    String cloudPath;

    private BackPressCloseHandler backPressCloseHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The application object supplies the server address, user fields, allow list and test
        // flag used throughout this activity.
        gClass = (GlobalClass) getApplication();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  //화면 세로방향 고정.

        //임시 저장공간 확보 후 남아있는 파일 삭제
        File tempDir = new File(getFilesDir(), "BOS");
        if (!tempDir.exists())
        {
            // If mkdirs fails, a message is shown and cloudPath stays empty, but onCreate carries
            // on and still loads the page.
            if (tempDir.mkdirs())
            {
                cloudPath = tempDir.getAbsolutePath();
            }
            else
            {
                gClass.MtrMsg("임시 저장공간을 확보하지 못했습니다.\n앱을 다시 실행해 주세요.", this);
                gClass.LogWrite("Create Folder Error", "Create Folder Error");
            }
        }
        else
        {
            cloudPath = tempDir.getAbsolutePath();
        }
        // listFiles returns null when the folder is missing or cannot be read, which the null
        // check covers. Only top-level entries are deleted, and File.delete fails quietly on a
        // non-empty subfolder.
        File[] tempFiles = tempDir.listFiles();
        if (tempFiles != null && tempFiles.length > 0)
        {
            for (int i = 0; i < tempFiles.length; i++)
            {
                tempFiles[i].delete();
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        backPressCloseHandler = new BackPressCloseHandler(this);

        web = findViewById(R.id.Web);
        WebSettings websetting =  web.getSettings();             //WebView 다양한 환경설정
        websetting.setJavaScriptEnabled(true);                   //자바스크립트 사용하기 설정
        websetting.setSupportZoom(true);                         //화면 확대,축소 사용
        websetting.setBuiltInZoomControls(true);                 //화면 확대,축소 제스쳐 기능 설정
        websetting.setDisplayZoomControls(false);                //최신 안드로이드에서 WebView에 확대, 축소 기능이 추가되고 있습니다. + 마크와 -마크를 안보이게 합니다.
        websetting.setDomStorageEnabled(true);
        if (gClass.isTestMode)
        {
            gClass.MtrMsg("테스트 모드에서 실행 중 입니다.", this);
        }
        // Together with clearAppCache, no-cache mode means pages are fetched from the server
        // rather than served from stored copies.
        websetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        clearAppCache(this, null);
        // Page scripts reach the bridge through the global name AndroidInterface, for example
        // AndroidInterface.MainMenuClick('parts').
        web.addJavascriptInterface(new JavaScriptInterface(), "AndroidInterface");    //자바스크립트 인터페이스 연결
        web.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                // Creates a dialog only when none is held, so redirects that fire onPageStarted
                // more than once do not stack dialogs. The final false makes it non-cancelable by
                // the user.
                if (prgDlg == null)
                {
                    prgDlg = ProgressDialog.show(MainActivity.this, "", "Loading...", true, false);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                try {
                    // prgDlg can already be null here if the error comes after onPageFinished; the
                    // catch absorbs the resulting exception, and the field ends up null either
                    // way.
                    if (prgDlg.isShowing())
                    {
                        prgDlg.dismiss();
                    }
                    prgDlg = null;
                } catch (Exception e) {

                }
            }

            public void onPageFinished(WebView view, String url)
            {
                try {
                    // prgDlg is reset to null only inside the isShowing branch, so a held dialog
                    // that is no longer showing keeps onPageStarted from creating a new one.
                    if (prgDlg.isShowing()) {
                        prgDlg.dismiss();
                        prgDlg = null;
                    }
                } catch (Exception e) {

                }
            }
        });

        //다이얼로그 적용
        web.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,new AlertDialog.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            result.confirm();
                        } })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            };

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
            {
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton("예",new AlertDialog.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("아니오", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            };
        });
        // GotoUrl sends the user fields as a POST body rather than in the query string.
        GotoUrl(gClass.ServerUri + "/app/main/main.aspx");        //postData로 데이터 전달

        //핸드폰 번호 및 등록된 전화번호의 유효성을 검증하여 일치하지 않을 경우 APP 종료
        String userPhoneNumber = getUserPhoneNumber();
        // An allowHp such as "111, 222" splits into "111" and " 222", and trim makes the second
        // match a device number of "222". An empty allowHp skips the loop, so only the registered
        // number is accepted.
        if (!gClass.userHp.equals(userPhoneNumber))
        {
            boolean isAllow = false;
            if (!gClass.allowHp.equals(""))
            {
                String[] temp = gClass.allowHp.split(",");
                for (int i=0; i < temp.length; i++)
                {
                    if (userPhoneNumber.equals(temp[i].trim()))
                    {
                        isAllow = true;
                        break;
                    }
                }
            }
            if (!isAllow)
            {
                // Removes every entry in BosLoginInfo. commit writes synchronously, so the stored
                // login is gone before the closing dialog appears.
                pref = getSharedPreferences("BosLoginInfo", Activity.MODE_PRIVATE);
                editor = pref.edit();
                editor.clear();
                editor.commit();

                AppCloseMsg("인증오류", "등록된 핸드폰번호와 기기의 번호가 일치하지 않습니다.\n사용자를 추가하려는 경우 BOS관리자에게 문의 바랍니다.");
            }
        }


    }

    /**
     * The dialog cannot be dismissed with back or an outside tap, so its one button, which
     * finishes the activity, is the only exit. The WebView keeps loading behind it.
     */
    private void AppCloseMsg(String title, String msg)
    {
        new android.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false) //뒤로가기 버튼 비활성화
                .setNeutralButton("확인", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish(); //app종료
                    }
                })
                .show();
    }

    private void GotoUrl(String url)
    {
        // Produces a form body such as userCode=A&userPms=B&encCode=C&bikeinfoPms=D&version=12,
        // concatenated without URL-encoding. getBytes uses the platform default charset.
        String postData = "userCode=" + gClass.userCode + "&userPms=" + gClass.userPms + "&encCode=" + gClass.encCode;
        postData += "&bikeinfoPms=" + gClass.bikeinfoPms;
        postData += "&version=" + Integer.toString(gClass.getAppVersionCode());

        web.postUrl(url, postData.getBytes());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mnu_logoff, menu);
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Back presses go to the handler created in onCreate instead of closing the activity
        // directly.
        backPressCloseHandler.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.action_mnuLogOff:
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                    dlg.setMessage("로그아웃시 앱이 종료 됩니다.\n앱을 종료 하시겠습니까?")
                            .setCancelable(false)
                            .setPositiveButton("확인", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                                //저장된 로그인 정보 지우기.
                                pref = getSharedPreferences("BosLoginInfo", Activity.MODE_PRIVATE);
                                editor = pref.edit();
                                editor.clear();
                                editor.commit();
                                finish(); //app종료
                            }
                        }).setNegativeButton("취소", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Returning only closes the dialog, because AlertDialog dismisses
                                // itself after any button click.
                                return;
                            }
                        });
                AlertDialog alertDlg = dlg.create();
                alertDlg.show();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class JavaScriptInterface
    {
        /**
         * Hides the activity's prgDlg, so loading dialogs driven by the page are tracked apart
         * from page-load dialogs. These can be cancelled by the user (last argument true).
         */
        ProgressDialog prgDlg = null;

        @JavascriptInterface
        public void isDataLoad(final boolean isLoad)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // true shows a dialog once, even if called repeatedly. false dismisses it and
                    // clears the reference, but only if it is still showing.
                    if (isLoad)
                    {
                        if (prgDlg == null)
                        {
                            prgDlg = ProgressDialog.show(MainActivity.this, "", "Loading...", true, true);
                        }
                    }
                    else {
                        if (prgDlg != null)
                        {
                            if (prgDlg.isShowing())
                            {
                                prgDlg.dismiss();
                                prgDlg = null;
                            }
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public String getMyAppVersionCode()
        {
            // Returned as a string so the page can compare it with the latest version it knows.
            return Integer.toString(gClass.getAppVersionCode());
        }

        @JavascriptInterface
        public void MyAppUpdate()
        {
            // First tries the Play Store app through the market: scheme. If no activity handles
            // that intent, it opens the store's web page in a browser.
            final String appPackageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }

        /**
         * Maps a menu key from the page to a screen. upload opens the photo gallery for a result,
         * most other keys open activity_web with a title and URL as extras, and an unknown key
         * shows a message suggesting an app update. Matching is case-sensitive.
         */
        @JavascriptInterface
        public void MainMenuClick(String menuString)
        {
            if (menuString.equals("upload"))
            {
                // An empty cloudPath means the temp folder could not be created in onCreate, so
                // the gallery is not opened.
                if (cloudPath.equals(""))
                {
                    gClass.MtrMsg("임시 저장공간을 확보하지 못했습니다.\n앱을 다시 실행해 주세요.", MainActivity.this);
                }
                else
                {
                    Intent intent = new Intent(MainActivity.this, Activity_photoGallery.class);
                    startActivityForResult(intent, PICK_IMAGE_MULTIPLE);
                }
            }
            else if (menuString.equals("parts"))
            {
                Intent intent = new Intent(MainActivity.this, activity_web.class);
                intent.putExtra("myTitle", "BOS - 부품정보 조회");
                intent.putExtra("myUrl", gClass.ServerUri + "/app/partsinfo/partsinfo.aspx");
                MainActivity.this.startActivity(intent);
            }
            else if (menuString.equals("sign"))
            {
                Intent intent = new Intent(MainActivity.this, activity_web.class);
                intent.putExtra("myTitle", "BOS - 개인정보 동의서");
                intent.putExtra("myUrl", gClass.ServerUri + "/app/sign/sign.aspx");
                MainActivity.this.startActivity(intent);
            }
            else if (menuString.equals("survey"))
            {
                Intent intent = new Intent(MainActivity.this, activity_web.class);
                intent.putExtra("myTitle", "BOS - 손해사정 신청");
                intent.putExtra("myUrl", gClass.ServerUri + "/app/survey/surveyReq.aspx");
                MainActivity.this.startActivity(intent);
            }
            else if (menuString.equals("surveyIns"))
            {
                Intent intent = new Intent(MainActivity.this, activity_web.class);
                intent.putExtra("myTitle", "BOS - 손해사정 신청");
                intent.putExtra("myUrl", gClass.ServerUri + "/app/survey/surveyInsReq.aspx");
                MainActivity.this.startActivity(intent);
            }
            else if (menuString.equals("spsurvey"))
            {
                Intent intent = new Intent(MainActivity.this, activity_web.class);
                intent.putExtra("myTitle", "BOS - Speed Survey");
                // Reuses the surveyInsReq page, with surveytype=SPSurvey selecting its mode.
                intent.putExtra("myUrl", gClass.ServerUri + "/app/survey/surveyInsReq.aspx?surveytype=SPSurvey");
                MainActivity.this.startActivity(intent);
            }
            else if (menuString.equals("estimate"))
            {
                Intent intent = new Intent(MainActivity.this, activity_web.class);
                intent.putExtra("myTitle", "BOS - 간편견적");
                intent.putExtra("myUrl", gClass.ServerUri + "/app/estimate/estimate_list.aspx");
                MainActivity.this.startActivity(intent);
            }
            else if (menuString.equals("accept"))
            {
                Intent intent = new Intent(MainActivity.this, activity_web.class);
                intent.putExtra("myTitle", "BOS - 2보조회");
                intent.putExtra("myUrl", gClass.ServerUri + "/app/estimate_ins/accept_estimate.aspx");
                MainActivity.this.startActivity(intent);
            }
            else if (menuString.equals("assess"))
            {
                Intent intent = new Intent(MainActivity.this, activity_web.class);
                intent.putExtra("myTitle", "BOS - 시세/가치평가");
                intent.putExtra("myUrl", gClass.ServerUri + "/app/assessment/assessment.aspx");
                MainActivity.this.startActivity(intent);
            }
            else if (menuString.equals("remnant"))
            {
                Intent intent = new Intent(MainActivity.this, activity_web.class);
                intent.putExtra("myTitle", "BOS - 잔존물 등록/관리");
                intent.putExtra("myUrl", gClass.ServerUri + "/app/auction/Request/");
                MainActivity.this.startActivity(intent);
            }
            else if (menuString.equals("auction"))
            {
                Intent intent = new Intent(MainActivity.this, activity_web.class);
                intent.putExtra("myTitle", "BOS - 경매/입찰");
                intent.putExtra("myUrl", gClass.ServerUri + "/app/auction/tender/");
                MainActivity.this.startActivity(intent);
            }
            else {
                gClass.MtrMsg("선택하신 메뉴에 대한 지정된 동작이 없습니다.\n앱이 최신 버전인지 확인해 주세요.", MainActivity.this);
            }
        }

        /**
         * These no-argument wrappers cover seven keys. spsurvey, assess, remnant and auction can
         * be reached only through MainMenuClick.
         */
        @JavascriptInterface
        public void callUpload()
        {
            MainMenuClick("upload");
        }
        @JavascriptInterface
        public void callParts()
        {
            MainMenuClick("parts");
        }
        @JavascriptInterface
        public void callSign()
        {
            MainMenuClick("sign");
        }
        @JavascriptInterface
        public void callSurvey()
        {
            MainMenuClick("survey");
        }
        @JavascriptInterface
        public void callSurveyIns()
        {
            MainMenuClick("surveyIns");
        }
        @JavascriptInterface
        public void callEstimate()
        {
            MainMenuClick("estimate");
        }
        @JavascriptInterface
        public void callAccept()
        {
            MainMenuClick("accept");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only forwards to super, so the result from the photo gallery is not read here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public MainActivity()
    {
        // Sets cloudPath to empty before onCreate runs, so the upload check sees "" rather than
        // null when folder creation fails.
        cloudPath = "";
    }

    private String getUserPhoneNumber()
    {
        String myNumber = "";
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // A permission request is made only when both READ_PHONE_NUMBERS and READ_PHONE_STATE
            // are denied. The request is asynchronous, so getLine1Number runs straight away and
            // can throw; the catch turns that into the return value.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permission = new PermissionSuport(this, this);
                if (!permission.checkPermission())
                {
                    permission.requestPermission();
                }
            }
            myNumber = telManager.getLine1Number();
            // Turns the country prefix into a leading zero and strips dashes, so "+82-2-555"
            // becomes "02555". replace changes every occurrence, not just the first.
            myNumber = myNumber.replace("+82", "0");
            myNumber = myNumber.replace("-", "");
        } catch (Exception e) {
            myNumber = e.getMessage();
        }
        return myNumber;
    }

    /**
     * Recurses into subfolders and deletes only files, so the folder tree itself remains. A null
     * listing or any exception ends the pass quietly, leaving the remaining files in place.
     */
    public void clearAppCache(Context context, File cacheDir)
    {
        if (cacheDir == null)
            cacheDir = context.getCacheDir();
        if(cacheDir==null) return;
        File[] files = cacheDir.listFiles();
        try
        {
            for (int i=0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    clearAppCache(context, files[i]);
                } else
                    files[i].delete();
            }
        } catch (Exception e) {

        }
    }
}
