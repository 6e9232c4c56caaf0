/*
 * STAND-IN for the Zebra EMDK (device SDK): a scanner that takes one queued read at a time.
 * simularLectura plays the part of the hardware trigger: it hands the code to the data listeners
 * when the scanner is enabled and a read is pending.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public class Scanner {

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public enum TriggerType { HARD }

    public TriggerType triggerType = TriggerType.HARD;

    private final ScannerInfo info;
    private final List<DataListener> dataListeners = new ArrayList<>();
    private ScannerConfig config = new ScannerConfig();
    private boolean enabled;
    private boolean readPending;
    private boolean released;

    Scanner(ScannerInfo info) {
        this.info = info;
    }

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enable() throws ScannerException {
        comprobar();
        enabled = true;
    }

    public ScannerConfig getConfig() throws ScannerException {
        comprobar();
        return config.copia();
    }

    public void setConfig(ScannerConfig config) throws ScannerException {
        comprobar();
        this.config = config.copia();
    }

    public boolean isReadPending() {
        return readPending;
    }

    public void cancelRead() throws ScannerException {
        comprobar();
        readPending = false;
    }

    public void read() throws ScannerException {
        comprobar();
        if (!enabled) throw new ScannerException("Scanner not enabled: " + info.getFriendlyName());
        if (readPending) throw new ScannerException("A read is already pending");
        readPending = true;
    }

    /**
     * The trigger is pressed over a code. Returns false when no read was waiting for it.
     */
    public boolean simularLectura(String datos) {
        if (released || !enabled || !readPending) return false;
        readPending = false;
        ScanDataCollection coleccion = new ScanDataCollection(ScannerResults.SUCCESS, datos);
        for (DataListener listener : new ArrayList<>(dataListeners)) {
            listener.onData(coleccion);
        }
        return true;
    }

    void release() {
        released = true;
        enabled = false;
        readPending = false;
        dataListeners.clear();
    }

    private void comprobar() throws ScannerException {
        if (released) throw new ScannerException("Scanner released: " + info.getFriendlyName());
    }
}
