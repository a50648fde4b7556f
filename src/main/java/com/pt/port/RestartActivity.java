/*
 * Restarts the app by starting RestartActivity with the caller's pid; RestartActivity kills that
 * pid from its own process and then reopens PTActivity. After launching it, restart() polls the
 * running-process list for up to 3 s for another process whose name ends in ":restart". If none
 * appears, it shows a toast, finishes the task's activities and kills its own process. The static
 * flags sDue and sTrying tie restart() to resumed(), which retries the restart on a later resume.
 */
package com.pt.port;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public final class RestartActivity extends Activity {
    /**
     * Extra key carrying the requesting process's pid; onCreate reads it with -1 as the default.
     */
    private static final String EXTRA_PID = "com.pt.port.restart.pid";
    /** Guards a single in-flight restart attempt. */
    private static volatile boolean sTrying;
    /**
     * Every restart() call sets this and the shown code never clears it, so each resumed() call
     * after the first request tries again.
     */
    private static volatile boolean sDue;

    public static void restart(Activity activity) {
        sDue = true;
        // A repeat call while an attempt is in flight only marks sDue; resumed() is what resets
        // sTrying.
        if (sTrying) {
            return;
        }
        sTrying = true;

        Intent intent = new Intent(activity, RestartActivity.class);
        // onCreate runs in a different process, so it needs this pid to know which process to
        // kill.
        intent.putExtra(EXTRA_PID, android.os.Process.myPid());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            Log.w("PT", "restart: failed to start RestartActivity: " + e);
        }

        final Context context = activity.getApplicationContext();
        new Thread(() -> {
            // Checks run every 100 ms, so the loop makes about 30 checks before it gives up.
            long deadline = SystemClock.uptimeMillis() + 3000;
            boolean running = false;
            while (!running && SystemClock.uptimeMillis() < deadline) {
                running = isRestartRunning(context);
                if (!running) {
                    SystemClock.sleep(100);
                }
            }
            if (running) {
                // RestartActivity is alive: it will kill this process and re-open the
                // app. Do nothing here — finishing/killing would cancel that flow.
                return;
            }
            // No :restart process appeared in time, so ask the user to reopen the app.
            activity.runOnUiThread(() -> {
                Toast.makeText(context, "Driver imported. Please reopen P.T.", Toast.LENGTH_LONG).show();
                activity.finishAffinity();
            });
            // Brief pause so the toast and finishAffinity posted to the UI thread can run before
            // this process dies.
            SystemClock.sleep(300);
            android.os.Process.killProcess(android.os.Process.myPid());
        }, "pt-restart-ack").start();
    }

    private static boolean isRestartRunning(Context context) {
        android.app.ActivityManager am = (android.app.ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        java.util.List<android.app.ActivityManager.RunningAppProcessInfo> procs =
                am == null ? null : am.getRunningAppProcesses();
        if (procs == null) {
            return false;
        }
        for (android.app.ActivityManager.RunningAppProcessInfo p : procs) {
            // Skipping the current pid stops a caller whose own name ends in ":restart" from
            // counting itself.
            if (p.processName != null && p.processName.endsWith(":restart")
                    && p.pid != android.os.Process.myPid()) {
                return true;
            }
        }
        return false;
    }

    public static void resumed(Activity activity) {
        if (!sDue) return;
        sTrying = false;
        restart(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives -1, which the check below treats as nothing to kill.
        final int parentPid = getIntent().getIntExtra(EXTRA_PID, -1);
        new Thread(() -> {
            // Kill the old process, escalating to SIGKILL if it does not exit in time.
            if (parentPid > 0 && parentPid != android.os.Process.myPid()) {
                android.os.Process.killProcess(parentPid);
                // The old process counts as exited once its /proc entry is gone; this is checked
                // every 50 ms for up to 8 s.
                long deadline = SystemClock.uptimeMillis() + 8000;
                while (new File("/proc/" + parentPid).exists()
                        && SystemClock.uptimeMillis() < deadline) {
                    SystemClock.sleep(50);
                }
                if (new File("/proc/" + parentPid).exists()) {
                    // PTActivity is launched after the extra 4 s wait whether or not the old
                    // process has exited.
                    android.os.Process.sendSignal(parentPid, android.os.Process.SIGNAL_KILL);
                    long forceDeadline = SystemClock.uptimeMillis() + 4000;
                    while (new File("/proc/" + parentPid).exists()
                            && SystemClock.uptimeMillis() < forceDeadline) {
                        SystemClock.sleep(50);
                    }
                }
            }

            runOnUiThread(() -> {
                Intent main = new Intent(this, PTActivity.class);
                main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(main);
                finish();
                // Then end this process so it can never linger as an orphan.
                android.os.Process.killProcess(android.os.Process.myPid());
            });
        }, "pt-restart").start();
    }
}
