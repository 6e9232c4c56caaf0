/*
 * Connects the app to an EMDK barcode scanner and hands each decoded code to a callback.
 * getEMDKManager asks EMDK for a manager asynchronously. When onOpened arrives, it picks the
 * default scanner, registers this object as data listener, enables the scanner with the hardware
 * trigger, adjusts its configuration and queues a read. Each result comes back through onData,
 * which stores the text in textResult, runs the onReader callback and queues the next read, so
 * reading continues in a loop. release and onClosed both free the manager and clear the field.
 */
package zalleria.inventariadofarmacias.barcode;

import android.content.Context;
import android.util.Log;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerInfo;
import com.symbol.emdk.barcode.ScannerResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ZebraBarcodeListener implements EMDKManager.EMDKListener, Scanner.DataListener {

    /*  Interfaces  */
    public interface onReader{
        /**
         * Callback with no arguments, run after each scan; by then textResult already holds the
         * decoded text, so implementations read the value from that field.
         */
        public void run();
    }

    /*  Variables globales  */
    public String textResult;
    /**
     * Set in onOpened and cleared by release or onClosed; barcodeManager and scanner are only
     * filled once onOpened has run.
     */
    EMDKManager emdkManager = null;
    BarcodeManager barcodeManager = null;
    Scanner scanner = null;
    Context mContext;

    /*  Listeners   */
    private ZebraBarcodeListener.onReader onReader = null;
    public void setOnReader(ZebraBarcodeListener.onReader onReader){
        this.onReader = onReader;
    }

    
    /**
     * Starts the asynchronous EMDK connection; the manager is delivered later through onOpened, so
     * scanner is still null when this returns. A non-success status is only logged.
     */
    void getEMDKManager(Context context){

        mContext = context;

        EMDKResults results = EMDKManager.getEMDKManager(mContext, this);
        if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
            Log.d("ZebraListener", "Zebralistener " + results.getStatusString());
        }
    }

    /**
     * Frees the EMDK manager if one is held; the null check and reset make a repeated call, or a
     * call after onClosed, do nothing.
     */
    void release(){

        Log.d("release", "release");

        if(emdkManager != null) {
            emdkManager.release();
            emdkManager = null;
        }
    }

    /**
     * Needs onOpened to have run and found a default device first, because it uses the scanner
     * stored there; scanner errors are printed, not rethrown.
     */
    public void startScan(){
        Log.d("ZebraListener", "Zebralistener startScan");
        try {
            scanner.enable();
        } catch (ScannerException e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onOpened(EMDKManager emdkManager) {

        Log.d("onOpened", "onOpened");

        this.emdkManager = emdkManager;

        //Get the feature object such as BarcodeManager object for accessing the feature.
        barcodeManager = (BarcodeManager) emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);

        //Enumerate scanner devices
        initScannerDevices();

        //Add data listener
        if (scanner != null) {
            try {

                // Add data listener
                scanner.addDataListener(this);
                scanner.triggerType = Scanner.TriggerType.HARD;
                // enable the scanner
                if(!scanner.isEnabled()){
                    scanner.enable();
                }
                Log.d("scanner enabled", "scanner enabled:" + scanner.isEnabled());

                // Quitar beep
                ScannerConfig config = scanner.getConfig();
                config.scanParams.decodeAudioFeedbackUri = "";
                config.decoderParams.i2of5.enabled = true; // Habilitando ITF
                // Applies the edited settings to the scanner.
                scanner.setConfig(config);


                scanner.triggerType = Scanner.TriggerType.HARD;
                // Any read still pending is cancelled before read() so that only one read is
                // queued; its result arrives through onData.
                if (scanner.isReadPending()) {
                    scanner.cancelRead();
                }
                scanner.read();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Walks the supported devices, logging each friendly name, and keeps the one marked as
     * default. If several report default, the last one wins; if none does, scanner stays null and
     * onOpened skips the whole setup.
     */
    private void initScannerDevices() {
        if (barcodeManager != null) {
            List<String> friendlyNameList = new ArrayList<String>();
            // Get the supported scanner devices
            List<ScannerInfo> deviceList = barcodeManager.getSupportedDevicesInfo();
            // Add friendly name of each scanner device to the list
            if (deviceList.size() != 0) {
                Iterator<ScannerInfo> iterator = deviceList.iterator();
                while (iterator.hasNext()) {
                    ScannerInfo scnInfo = iterator.next();
                    friendlyNameList.add(scnInfo.getFriendlyName());
                    Log.d("ZebraListener", "ZebraListener " + scnInfo.getFriendlyName());
                    if(scnInfo.isDefaultScanner())
                    {
                        Log.d("ZebraListener", "ZebraListener asociado"+ scnInfo.getFriendlyName());
                        scanner = barcodeManager.getDevice(scnInfo);
                    }
                }
            }

        } else {
            Log.d("ZebraListener", "ZebraListener barcodeManager NULL");
        }

    }




    @Override
    public void onClosed() {
        Log.d("onClosed", "onClosed");

        if (emdkManager != null) {

            // Release all the resources
            emdkManager.release();
            emdkManager = null;
        }
    }

    @Override
    public void onData(ScanDataCollection scanDataCollection) {

        /*  Obtenemos el resultado de la lectura; si contiene datos lo almacenamos en textResult.
         */
        textResult = "";

        // Only a non-null collection with SUCCESS is read; with several entries each one
        // overwrites textResult, so the last one is kept.
        if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) {
            ArrayList<ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();

            // Iterate through scanned data and prepare the result
            for (ScanDataCollection.ScanData data : scanData) {
                textResult =  data.getData();
                data.getLabelType();
            }
        }
        Log.d("ZebraListener", "Zebralistener textResult ready!");

        // The callback runs for failed reads too, and then textResult is empty.
        if(onReader!=null){
            Log.d("ZebraListener", "Zebra Listener onReader run!!");
            onReader.run();
        }

        // Se deja en cola la lectura del siguiente código
        try {
            // Re-arms the scanner for the next code; cancelling any pending read first keeps a
            // single read queued.
            if (scanner.isReadPending()) scanner.cancelRead();
            scanner.read();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
