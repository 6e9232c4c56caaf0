/*
 * STAND-IN for the Zebra EMDK (device SDK): the result of opening the manager.
 */
package com.symbol.emdk;

public class EMDKResults {

    public enum STATUS_CODE { SUCCESS }

    public STATUS_CODE statusCode;

    public EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusString() {
        return statusCode.name();
    }
}
