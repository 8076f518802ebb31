/*
 * Makes the back button close the given Activity only on a second press within 2 seconds; the
 * Activity forwards its own onBackPressed here.
 */
package kr.co.welvetra.bos.bos_app;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

public class BackPressCloseHandler {

    private long backKeyPressedTime = 0;
    private final Activity activity;

    public BackPressCloseHandler(Activity context) {
        this.activity = context;
    }

    // The first press only warns; a second press within 2 seconds closes the screen.
    public void onBackPressed() {
        // elapsedRealtime does not change when the wall clock is set. For example, presses at 5000
        // ms and then 6500 ms close the screen, while a second press at 7500 ms only restarts the
        // window.
        long now = SystemClock.elapsedRealtime();
        if (backKeyPressedTime > 0 && now <= backKeyPressedTime + 2000) {
            activity.finish();
            return;
        }
        backKeyPressedTime = now;
        Toast.makeText(activity, "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
    }
}
