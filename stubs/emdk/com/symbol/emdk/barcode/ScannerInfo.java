/*
 * STAND-IN for the Zebra EMDK (device SDK): describes one scanner.
 */
package com.symbol.emdk.barcode;

public class ScannerInfo {

    private final String friendlyName;
    private final boolean defaultScanner;

    ScannerInfo(String friendlyName, boolean defaultScanner) {
        this.friendlyName = friendlyName;
        this.defaultScanner = defaultScanner;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public boolean isDefaultScanner() {
        return defaultScanner;
    }
}
