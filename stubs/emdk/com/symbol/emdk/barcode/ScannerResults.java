/*
 * STAND-IN for the Zebra EMDK (device SDK): the outcome of a read.
 */
package com.symbol.emdk.barcode;

public enum ScannerResults { SUCCESS }
