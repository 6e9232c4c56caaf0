/*
 * STAND-IN for the Zebra EMDK (device SDK): what one read delivers.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;

public class ScanDataCollection {

    private final ScannerResults result;
    private final ArrayList<ScanData> scanData = new ArrayList<>();

    ScanDataCollection(ScannerResults result, String datos) {
        this.result = result;
        scanData.add(new ScanData(datos));
    }

    public ScannerResults getResult() {
        return result;
    }

    public ArrayList<ScanData> getScanData() {
        return scanData;
    }

    public static class ScanData {
        private final String data;

        ScanData(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }

        /** The stand-in does not tell symbologies apart. */
        public String getLabelType() {
            return "UNDEFINED";
        }
    }
}
