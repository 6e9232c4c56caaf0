/*
 * STAND-IN for the Zebra EMDK (device SDK): one built-in scanner, the default one.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BarcodeManager {

    private final ScannerInfo defaultScanner = new ScannerInfo("2D Barcode Imager", true);
    private final List<Scanner> scanners = new ArrayList<>();

    /**
     * This stub always reports one fixed imager, whereas the EMDK lists the scanners the device
     * actually has.
     */
    public List<ScannerInfo> getSupportedDevicesInfo() {
        return Collections.singletonList(defaultScanner);
    }

    public Scanner getDevice(ScannerInfo info) {
        Scanner scanner = new Scanner(info);
        scanners.add(scanner);
        return scanner;
    }

    public void release() {
        for (Scanner scanner : scanners) {
            scanner.release();
        }
        scanners.clear();
    }
}
