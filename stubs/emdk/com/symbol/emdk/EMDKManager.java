/*
 * STAND-IN for the Zebra EMDK (a device SDK that no registry serves): only the members that
 * ZebraBarcodeListener calls. It opens at once and offers one default scanner, whose scans are
 * handed in with Scanner.simularLectura, as a trigger press would on the device.
 */
package com.symbol.emdk;

import android.content.Context;

import com.symbol.emdk.barcode.BarcodeManager;

public class EMDKManager {

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    public enum FEATURE_TYPE { BARCODE }

    private BarcodeManager barcodeManager = new BarcodeManager();

    public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
        listener.onOpened(new EMDKManager());
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
    }

    public Object getInstance(FEATURE_TYPE featureType) {
        return featureType == FEATURE_TYPE.BARCODE ? barcodeManager : null;
    }

    /** Frees the scanners: they stop taking reads. */
    public void release() {
        if (barcodeManager != null) {
            barcodeManager.release();
            barcodeManager = null;
        }
    }
}
