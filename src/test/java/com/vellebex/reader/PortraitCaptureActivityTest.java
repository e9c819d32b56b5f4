/*
 * Builds PortraitCaptureActivity under Robolectric and checks its window flags and scanner view.
 */
package com.vellebex.reader;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortraitCaptureActivityTest {
    @Test public void scannerOpensSecureWithItsCameraView() {
        PortraitCaptureActivity scanner = Robolectric.buildActivity(PortraitCaptureActivity.class).setup().get();
        // FLAG_SECURE must be set, which keeps the camera screen out of screenshots and the
        // recents view.
        assertNotEquals(0, scanner.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // The ZXing barcode view must be found under the library's id.
        assertTrue(scanner.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner) instanceof DecoratedBarcodeView);
    }
}
