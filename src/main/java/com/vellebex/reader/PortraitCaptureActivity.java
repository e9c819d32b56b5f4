package com.vellebex.reader;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Barcode capture screen that also marks its window as secure.
 */
public final class PortraitCaptureActivity extends CaptureActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keep the camera view out of screenshots and the recent-apps preview.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }
}
