/*
 * Application subclass that holds process-wide state: the server settings read at start and the
 * signed-in user's fields, plus helpers for logging, alert dialogs and file name parsing.
 * Activities reach the instance fields by casting getApplication(), and the static helpers need no
 * cast.
 */
package kr.co.welvetra.bos.bos_app;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class GlobalClass extends Application {

    // The running application, so the static getAppVersionCode can reach the package manager.
    private static GlobalClass instance;

    // Settings from res/values, read in onCreate.
    String ServerUri = "";
    boolean isTestMode = false;
    String LoginUri = "/app/login/login.aspx";

    // Filled by a successful login.
    String userID = "";
    String userCode = "";
    String userPms = "";
    String encCode = "";
    String userHp = "";
    String allowHp = "";
    String bikeinfoPms = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getAppVersionCode works from anywhere once the application has been
        // created.
        instance = this;
        ServerUri = getString(R.string.ServerUri);
        isTestMode = getResources().getBoolean(R.bool.isTestMode);
    }

    public void LogWrite(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void LogErrWrite(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }

    /**
     * Shows a dialog with a single confirm button at once and returns it, so callers can attach
     * listeners, as the photo upload does with its dismiss listener.
     */
    public AlertDialog MtrMsg(String msg, Context context) {
        return new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton("확인", null)
                .show();
    }

    // A whole number with an optional sign; "-1" is the server's failure code.
    public boolean isNumeric(String s) {
        // For example, "+7" and "-1" match, while "1.5" and "" do not.
        return s.matches("[-+]?\\d+");
    }

    public static int getAppVersionCode() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 if the package manager cannot find the app's own package.
            return 0;
        }
    }

    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // The last dot decides, so "a.b.jpg" gives "jpg", and a name with no dot gives "".
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    public static String getFileName(String fileName, boolean withExtension) {
        int dot = fileName.lastIndexOf('.');
        // For example, "photo.jpg" with withExtension false gives "photo"; a name with no dot
        // comes back unchanged.
        return withExtension || dot < 0 ? fileName : fileName.substring(0, dot);
    }
}
