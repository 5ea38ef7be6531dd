/*
 * Builds the usual barcode capture view, then reads the stored settings and switches the torch on
 * when the flash is set to stay on, before the view goes back to the capture flow.
 */
package de.ixralio.lead.activity;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import de.ixralio.lead.util.Settings;

/**
 * The scanner used when the flash option is on: it turns the torch on at once when the flash is
 * set to be always on.
 */
public class CustomScannerActivity extends CaptureActivity {

    @Override
    protected DecoratedBarcodeView initializeContent() {
        DecoratedBarcodeView barcodeView = super.initializeContent();
        if (new Settings(getApplicationContext()).getScanviewFlashAlwaysOn())
            barcodeView.setTorchOn();
        return barcodeView;
    }
}
