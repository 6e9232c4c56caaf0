/*
 * STAND-IN for the Zebra EMDK (device SDK).
 */
package com.symbol.emdk.barcode;

public class ScannerException extends Exception {

    public ScannerException(String message) {
        super(message);
    }
}
