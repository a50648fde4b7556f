/*
 * Launcher activity: shows PTErrorOverlayView with "Import driver" and "Exit". Import opens the
 * document picker, copies the picked content into a file in getFilesDir() on a worker thread and
 * then restarts the app through RestartActivity; Exit finishes. The native engine that normally
 * runs behind this screen and hands it assets through setAssets is the host and is not part of
 * this project.
 */
package com.pt.port;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PTActivity extends Activity implements PTErrorOverlayView.Listener {
    private static final int REQUEST_IMPORT_DRIVER = 1;
    /** Name of the one file in getFilesDir() that an imported driver is copied to. */
    static final String DRIVER_FILE = "driver";

    private PTErrorOverlayView mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = new PTErrorOverlayView(this,
                "ERROR",
                "The graphics driver could not be loaded.",
                "Import a driver file to try again, or exit.",
                new String[]{"Import driver", "Exit"},
                this);
        setContentView(mView);
        mView.requestFocus();
    }

    @Override
    public void onButtonClicked(int idx) {
        if (idx == 0) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_IMPORT_DRIVER);
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMPORT_DRIVER) return;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            mView.setStatus("No driver selected.", true);
            return;
        }
        final Uri uri = data.getData();
        mView.setBusy("Importing driver...");
        new Thread(() -> {
            try {
                copy(uri, new File(getFilesDir(), DRIVER_FILE));
                runOnUiThread(() -> RestartActivity.restart(this));
            } catch (IOException e) {
                runOnUiThread(() -> mView.setStatus("Import failed: " + e.getMessage(), true));
            }
        }, "pt-import").start();
    }

    private void copy(Uri uri, File target) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new FileNotFoundException(uri.toString());
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        RestartActivity.resumed(this);
    }

    @Override
    protected void onDestroy() {
        mView.releaseAudio();
        super.onDestroy();
    }
}
