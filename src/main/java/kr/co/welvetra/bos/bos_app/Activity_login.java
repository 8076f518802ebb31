/*
 * Runs the app's login screen: it posts either the typed ID and password, or a saved ID and code,
 * as a form to the server address held by GlobalClass, and reads the result from the HTTP status
 * message. onCreate starts a background login from the "BosLoginInfo" preferences when auto-login
 * was saved, and btnOnClick starts one from the typed fields. On success Login fills GlobalClass's
 * user fields and may save the returned code, then checkPermission must pass before MainActivity
 * opens. On failure LastErrMsg is shown on the UI thread. Worker threads write both the dialog
 * field and LastErrMsg.
 */
package kr.co.welvetra.bos.bos_app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Activity_login extends AppCompatActivity {

    GlobalClass gClass;
    ProgressDialog dialog = null;
    private BackPressCloseHandler backPressCloseHandler;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    private PermissionSuport permission;

    /**
     * Login sets this on every failure path before posting a runnable that reads it on the UI
     * thread, so the message shown is the one from that attempt.
     */
    static String LastErrMsg = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        gClass = (GlobalClass)getApplication();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        backPressCloseHandler = new BackPressCloseHandler(this);

        // Login writes the keys isAutoLogin, userID and encCode only after a successful login with
        // the box checked; chkBoxClick clears them.
        pref = getSharedPreferences("BosLoginInfo", Context.MODE_PRIVATE);
        editor = pref.edit();
        // Called on every start, but the shortcut broadcast goes out only while the "pref" file
        // has no "check" value.
        createDesktopIcon();

        String isAutoLogin = pref.getString("isAutoLogin", "");
        gClass.LogWrite("SharedPreferences", "isAutoLogin: " + isAutoLogin);

        if (isAutoLogin.equals("yes"))
        {
            CheckBox autoLogin = findViewById(R.id.isAuto);
            autoLogin.setChecked(true);

            EditText ID = findViewById(R.id.userID);
            EditText PWD = findViewById(R.id.userPwd);
            ID.setText(pref.getString("userID", ""));
            // The asterisks only fill the field, as no password is stored; Login sends the saved
            // encCode with an empty pwd instead.
            PWD.setText("********");

            // Cancelable (fourth argument true), so the user can dismiss it and start a manual
            // login while this thread still runs.
            final ProgressDialog autoDialog = dialog = ProgressDialog.show(Activity_login.this, "", "자동 로그인...", true, true);

            new Thread(new Runnable() {
                public void run() {
                    String userID = pref.getString("userID", "");
                    String encCode = pref.getString("encCode", "");

                    // Non-empty arguments select Login's auto-login branch, so the typed ID and
                    // password are ignored.
                    Login(userID, encCode);

                    // Dismissed once Login returns, whether the login succeeded or failed. Each
                    // thread dismisses its own dialog, as a login tapped after cancelling this one
                    // shows another.
                    autoDialog.dismiss();
                    dialog = null;
                }
            }).start();
        }
    }

    @Override
    public void onBackPressed() {
        backPressCloseHandler.onBackPressed();
    }

    /**
     * Blank or whitespace-only input shows a message and returns before any thread or network call
     * starts.
     */
    public void btnOnClick(View v) {

        EditText ID = findViewById(R.id.userID);

        if (ID.getText().toString().trim().equals("")) {
            gClass.MtrMsg("사용자 ID를 입력해 주세요.", Activity_login.this);
            return;
        }

        if (((EditText) findViewById(R.id.userPwd)).getText().toString().trim().equals("")) {
            gClass.MtrMsg("사용자 비밀번호 입력해 주세요.", Activity_login.this);
            return;
        }

        // Unlike the auto-login dialog, this one cannot be cancelled, which blocks a second tap
        // until Login returns.
        final ProgressDialog loginDialog = dialog = ProgressDialog.show(Activity_login.this, "", "로그인...", true, false);

        new Thread(new Runnable() {
            public void run() {
                // Empty arguments make Login take the ID and password from the fields and send an
                // empty pwdenc.
                Login("", "");

                loginDialog.dismiss();
                dialog = null;
            }
        }).start();
    }

    public void chkBoxClick(View v) {
        CheckBox autoLogin = findViewById(R.id.isAuto);
        // Unchecking clears both fields and every key in BosLoginInfo, so the next start skips
        // auto-login. Checking saves nothing here; the saving happens on the next successful
        // login.
        if (autoLogin.isChecked() == false) {
            EditText ID = findViewById(R.id.userID);
            EditText PWD = findViewById(R.id.userPwd);
            ID.setText("");
            PWD.setText("");

            editor.clear();
            editor.commit();
        }
    }

    /**
     * Runs on a worker thread and blocks on the network for up to about 20 seconds with both
     * timeouts.
     */
    private void Login(String userID, String encCode) {

        EditText ID = findViewById(R.id.userID);
        EditText PWD = findViewById(R.id.userPwd);
        CheckBox autoLogin = findViewById(R.id.isAuto);
        String postData;
        String isAutoLogin = "";
        String userPwd = PWD.getText().toString().trim();
        Boolean bLogin = false;

        String APP_VER = Integer.toString(GlobalClass.getAppVersionCode());

        // In auto-login the password is blanked and isAutoLogin is "yes". Otherwise the ID comes
        // from the field and encCode stays as passed.
        if ((userID != "") && (encCode != ""))
        {
            userPwd = "";
            isAutoLogin = "yes";
        }
        else {
            userID = ID.getText().toString().trim();
        }

        try
        {
            // Only the user values are URL-encoded; isAutoLogin is "yes" or empty and APP_VER is
            // digits. For example, ID "kim" and password "a b" give "uid=kim&pwd=a+b".
            postData = "isApp=yes&uid=" + URLEncoder.encode(userID, "utf-8") + "&pwd=" + URLEncoder.encode(userPwd, "utf-8") + "&isAutoLogin=" + isAutoLogin + "&vername=" + APP_VER + "&pwdenc=" + URLEncoder.encode(encCode, "utf-8");

            URL url = new URL(gClass.ServerUri + gClass.LoginUri);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");

            conn.setDoInput(true);
            conn.setDoOutput(true);
            // 10000 ms is a 10 second limit on connecting, and another on waiting for the reply.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStream os = conn.getOutputStream();
            os.write(postData.getBytes("utf-8"));
            os.flush();
            os.close();

            // getResponseMessage/getResponseCode send the request written above and wait for the
            // reply.
            gClass.LogWrite("Login Result", "Login Result: " + conn.getResponseMessage() + "(" + conn.getResponseCode() + ")");

            // Any status above 200 shows the server's status message. A status below 200 matches
            // neither branch, so bLogin stays false and LastErrMsg is left unchanged.
            if (conn.getResponseCode() > 200) {
                LastErrMsg = conn.getResponseMessage();
            }
            else if (conn.getResponseCode() == 200) {
                // The server returns the login result in the status message, separated by '/'
                String [] result = conn.getResponseMessage().split("/");

                // A negative first field means the server refused the login, with its reason in
                // the second field. A positive one means success. Zero falls to the final else.
                // For example, "12/A/xyz/p/1/Y" gives userCode "12", encCode "xyz" and bikeinfoPms
                // "Y".
                if (gClass.isNumeric(result[0]) == false)
                    LastErrMsg = "로그인 결과를 인식하지 못했습니다.";
                else if (Integer.parseInt(result[0]) < 0)
                    LastErrMsg = "로그인 실패" + "\n" + result[1];
                else if (Integer.parseInt(result[0]) > 0) {
                    // Checked before indexing result[5], so a short positive reply is reported
                    // instead of throwing out of bounds.
                    if (result.length < 6)
                        LastErrMsg = "로그인 결과를 인식하지 못했습니다." + "\n" + conn.getResponseMessage();
                    else {
                        gClass.userID = userID;
                        gClass.userCode = result[0].trim();
                        gClass.userPms = result[1].trim();
                        gClass.encCode = result[2].trim();
                        gClass.userHp = result[3].trim();
                        gClass.allowHp = result[4].trim();
                        gClass.bikeinfoPms = result[5].trim();

                        if (autoLogin.isChecked()) {
                            editor.putString("isAutoLogin","yes");
                            editor.putString("userID",userID);
                            // The code saved is the same value a later auto-login sends back as
                            // pwdenc.
                            editor.putString("encCode", result[2].trim());

                            editor.commit();

                            gClass.LogWrite("Auto Login", "Auto Login: " + userID);
                        }

                        bLogin = true;
                    }
                }
                else {
                    LastErrMsg = "로그인 결과를 인식하지 못했습니다." + "\n" + conn.getResponseMessage();
                }
            }

            // Reached only when no exception was thrown above.
            conn.disconnect();

        } catch (MalformedURLException e) {
            // Each catch sets LastErrMsg to the exception type and message and leaves bLogin
            // false, so the failure branch below shows it.
            gClass.LogErrWrite("MalformedURLException", "error: " + e.getMessage(), e);
            LastErrMsg = "MalformedURLException" + "\n\n" + e.getMessage();
        } catch (IOException e) {
            gClass.LogErrWrite("IOException", "IOException : " + e.getMessage(), e);
            LastErrMsg = "IOException" + "\n\n" + e.getMessage();
        } catch (Exception e) {
            gClass.LogErrWrite("server Exception", "Exception : " + e.getMessage(), e);
            LastErrMsg = "Exception" + "\n\n" + e.getMessage();
        }

        if (bLogin) {
            checkPermission();
        }
        else {
            // Posted to the UI thread because Login runs on a worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    gClass.MtrMsg(LastErrMsg, Activity_login.this);
                }
            });
        }
    }

    private void gotoMain() {
        Intent intent = new Intent(Activity_login.this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the login screen from the back stack.
        finish();
    }

    private void checkPermission() {
        // If permissions are already granted it goes straight to MainActivity. Otherwise the
        // outcome arrives in onRequestPermissionsResult, which reuses this instance.
        permission = new PermissionSuport(this, this);
        if (permission.checkPermission() == false) {
            permission.requestPermission();
        }
        else {
            gotoMain();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A refusal closes the login screen rather than asking again.
        if (permission.permissionResult(requestCode, permissions, grantResults) == false) {
            Toast.makeText(getBaseContext(), "사용 권한에 동의해 주셔야 이용이 가능 합니다.", Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            gotoMain();
        }
    }

    public void createDesktopIcon(){
        SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);

        // An empty "check" means no shortcut was requested yet. The broadcast targets this
        // activity as a launcher entry and asks for no duplicate.
        if(pref.getString("check","").isEmpty()){
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcutIntent.setClassName(this,this.getClass().getName());
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this,R.mipmap.ic_bos));
            intent.putExtra("duplicate",false);
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            sendBroadcast(intent);
        }
        // Written on every call, so after the first run the check above always skips the
        // broadcast.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("check","exist");
        editor.commit();
    }

}
