/*
 * Activity that collects barcodes from whichever scanner the device has and hands each one to a
 * callback set with setOnReader, which reads the result from barcodeText. onCreate picks the path
 * from Build.MANUFACTURER. TYPE_UNITECH configures the scan service by broadcasts and listens
 * through UnitechBroadcastReceiver. TYPE_ZEBRA_TC25 needs initScan before startScan or scanRead.
 * Any other device relies on an external keystroke scanner, whose keys dispatchKeyEvent gathers
 * until ENTER, only while enableScanner is true. A background task checks that a paired Bluetooth
 * scanner is present and connected, and notificar gives a vibration and a beep.
 */
package zalleria.inventariadofarmacias.barcode;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.Set;

import zalleria.inventariadofarmacias.utils.AppPreferences;

public class BarcodeActivity extends AppCompatActivity {
    private static final String LOGTAG = "BarcodeActivity";

    /**
     * True from the first character of a keystroke barcode until its ENTER. The first character
     * after an ENTER clears barcodeText before it is appended.
     */
    private boolean recibiendoBarcode = false;
    /**
     * Latest barcode from any path, filled keystroke by keystroke or copied from the receiver's
     * textResult. It is not cleared after the callback, so the callback reads it before the next
     * scan starts.
     */
    public String barcodeText = "";
    /**
     * Action names of the broadcasts sent to the scan service in initUnitechBroadcastReceiver.
     */
    public static final String SETTING = "unitech.scanservice.setting";
    public static final String DISABLE_ALL = "unitech.scanservice.disable_all";
    public static final String SET_KEEPSCANTIMEOUT = "unitech.scanservice.keepscan";
    public static final String SET_SOUND = "unitech.scanservice.sound";
    public static final String SET_VIBRATION = "unitech.scanservice.vibration";
    public static final String INIT_SCAN2KEY = "unitech.scanservice.scan2key_setting";
    public static final String INIT_INTENT = "unitech.scanservice.init";
    /**
     * Sent as "INDEX" in every SETTING broadcast.
     */
    public static final int INDEX = 1;
    /**
     * Gates only dispatchKeyEvent, which swallows keystrokes from external devices while this is
     * false. The broadcast and TYPE_ZEBRA_TC25 paths do not check it.
     */
    boolean enableScanner = false;
    /**
     * Created lazily by notificar and released 200 ms after each beep.
     */
    ToneGenerator toneGenerator = null;

    /**
     * Request code for the system "enable Bluetooth" dialog, matched in onActivityResult.
     */
    public static int REQUEST_ENABLE_BT = 99;

    public static int TYPE_UNITECH = 1;
    public static int TYPE_SMARTPHONE = 2;
    public static int TYPE_ZEBRA_TC25 = 3;


    /**
     * Set once in onCreate from the manufacturer string and tested by startScan, stopScan and
     * initScan.
     */
    public int typeofdevice;





    /**
     * Set only by initScan; startScan and scanRead reach its scanner field.
     */
    ZebraBarcodeListener zebraBarcodeListener;

    /**
     * Device and external flag of the most recent key event.
     */
    private Boolean isExternal;
    private InputDevice device;
    private onReader onReader = null;
    /**
     * Checked in dispatchKeyEvent: while this dialog is showing, ENTER does not fire the callback.
     * The dialogs built in onPostExecute use local builders and do not set this field.
     */
    public AlertDialog mAlertDialog;
    UnitechBroadcastReceiver unitechBroadcastReceiver;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(LOGTAG, "BarcodeActivity Build.MANUFACTURER "+ Build.MANUFACTURER );

        // "Unitech" is tested before "Zebra"; any other manufacturer is treated as a plain
        // smartphone.
        if (Build.MANUFACTURER.contains("Unitech")) {
            typeofdevice = TYPE_UNITECH;
            // Only the TYPE_UNITECH path starts listening here; TYPE_ZEBRA_TC25 waits for
            // initScan.
            initUnitechBroadcastReceiver();
        }else{
            if(Build.MANUFACTURER.contains("Zebra")){
                typeofdevice = TYPE_ZEBRA_TC25;
            }else{
                typeofdevice = TYPE_SMARTPHONE;
            }
        }
    }

    private boolean checkIfBluetoothIsEnabled() {

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter and a switched-off adapter both give false, which the task reports as
        // code "1".
        if (bluetoothAdapter == null) {
            return false;
        } else if (!bluetoothAdapter.isEnabled()) {
            return false;
        }else{
            return true;
        }
    }

    private void checkBluetooth() {
        // Each permission is requested only when it is missing and no rationale is due. The
        // request is asynchronous, so the task below starts without waiting for the answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
                !=
                PackageManager.PERMISSION_GRANTED
                &&
                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH}, 1);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN)
                !=
                PackageManager.PERMISSION_GRANTED
                &&
                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.BLUETOOTH_ADMIN)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 1);
        }
        Toast.makeText(BarcodeActivity.this, "Comprobando conexión con el lector...", Toast.LENGTH_SHORT).show();
        new CheckBluetoothAsyncTask().execute((Void) null);
    }

    /**
     * Checks the scanner off the main thread and reports back through response: "1" means
     * Bluetooth is off or absent, "2" means no usable scanner was found or a permission is
     * missing, and "3" means the scanner was found but is not connected.
     */
    private class CheckBluetoothAsyncTask extends AsyncTask<Void, Void, Boolean> {

        int shortAnimTime = 0;
        View mFormView = null;
        View mProgressView = null;
        public boolean success;
        public boolean errorTimeout;
        /**
         * Outcome code read by onPostExecute; its value decides which message is shown.
         */
        public String response;
        public String coderesponse;
        Handler mHandler = new Handler();

        private int timeout = 10;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            success = false;

            if (checkIfBluetoothIsEnabled()) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // "2" is the default once Bluetooth is on. An empty pairing list, no matching
                // device or a missing BLUETOOTH_CONNECT permission all end as "no scanner found".
                response = "2";
                // BLUETOOTH_CONNECT only exists from Android 12 on
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(BarcodeActivity.this, Manifest.permission.BLUETOOTH_CONNECT)
                        !=
                        PackageManager.PERMISSION_GRANTED){
                    return false;
                }
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                AppPreferences prefs = new AppPreferences();
                String macdevice = prefs.get(BarcodeActivity.this, "macdevice");

                // When a MAC is stored, only that address matches, whatever the device's name.
                // With none stored, the first paired device whose name contains "Barcode" is taken
                // and its MAC saved, so later checks stick to it even if another such device is
                // paired.
                if (pairedDevices.size() > 0) {
                    // Stored MAC if there is one, otherwise the first device named "Barcode"
                    BluetoothDevice device = null;
                    for (BluetoothDevice candidate : pairedDevices){
                        if (macdevice != null){
                            if (candidate.getAddress().equalsIgnoreCase(macdevice)){
                                device = candidate;
                                break;
                            }
                        }
                        else{
                            if (candidate.getName() != null && candidate.getName().contains("Barcode")) {
                                prefs.set(BarcodeActivity.this, "macdevice", candidate.getAddress());
                                device = candidate;
                                break;
                            }
                        }

                    }
                    if (device != null) {
                        // From here, a false result means the scanner was found but is not
                        // connected.
                        response = "3";
                        success = checkIfIsConnected(device);
                    }
                }

            } else {
                success = false;
                response = "1";
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Example: Bluetooth is on and the scanner is paired but switched off, so response is
            // "3", success is false and the "not connected" dialog appears.
            if (!success) {
                if (response.equalsIgnoreCase("1")) {
                    // Asks the system to switch Bluetooth on; on RESULT_OK, onActivityResult runs
                    // the whole check again.
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(BarcodeActivity.this, Manifest.permission.BLUETOOTH_CONNECT) !=
                            PackageManager.PERMISSION_GRANTED) {
                        // Without BLUETOOTH_CONNECT on Android 12 and later, nothing is shown.
                        return;
                    }
                    BarcodeActivity.this.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    if (response.equalsIgnoreCase("2")) {
                        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(BarcodeActivity.this);
                        mAlertDialog.setMessage("No se ha encontrado un escaner, por favor, conctacta con nosotros. " +
                                "Sin escaner, no se puede utilizar la aplicación correctamente")
                                .setTitle("Error conexión escaner")
                                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        mAlertDialog.create().show();

                    } else {
                        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(BarcodeActivity.this);
                        mAlertDialog.setMessage
                                ("El dispositivo no está conectado. Por favor encienda el escaner y espere a que la segunda letra se ponga azul y la tercera verde.")
                                .setTitle("Error conexión escaner")
                                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                        mAlertDialog.create().show();
                    }

                }
            } else {
                Toast.makeText(BarcodeActivity.this, "Escaner conectado correctamente", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            Log.d("CustomAsyncTask", "onCancelled");
            showProgress(false);
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
            Log.d("CustomAsyncTask", "onCancelled");
            showProgress(false);
        }


        /**
         * Shows the progress UI and hides the form.
         */
        public void showProgress(final boolean show) {

            // Each view is touched only when it is set. Visibility is applied at once and again
            // when the fade ends, so the final state holds even if the animation is cut short.
            if (mFormView != null) {
                mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                mFormView.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
            }

            if (mProgressView != null) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                mProgressView.animate().setDuration(shortAnimTime).alpha(
                        show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }
    }

    private boolean checkIfIsConnected(BluetoothDevice device) {
        // Whether the scanner itself has a live link, asked the same way as isExternal below
        try {
            // Any reflection failure returns false, which the task reports as code "3".
            Method method = BluetoothDevice.class.getMethod("isConnected");
            return (boolean) method.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void setOnReader(onReader onReader) {
        this.onReader = onReader;
    }

    /**
     * Runs once per completed barcode on every path. It takes no arguments and reads barcodeText.
     */
    public interface onReader {
        void run();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The external flag is looked up for every key event. If the lookup fails, the event
        // counts as internal and goes to normal dispatch.
        device = event.getDevice();
        isExternal = isExternal(device);

        // Key events from external devices never reach normal dispatch: they are dropped while the
        // scanner is disabled, and key-up events are consumed without effect.
        if (isExternal) {
            if(!enableScanner){
                return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Scanner keystrokes are collected until ENTER, which ends the barcode

                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Clearing the flag makes the next character start a new barcode, while
                    // barcodeText keeps its value for the callback. Example: the keys '8', '4',
                    // '1' and ENTER give barcodeText "841" and one onReader run.
                    recibiendoBarcode = false;
                    if (onReader != null && barcodeText.length() > 0)
                    {

                        // si hay un dialog encima, salimos sin llamar al onReader
                        if (mAlertDialog != null && mAlertDialog.isShowing()){
                            // Returning false leaves ENTER unconsumed and the barcode unreported.
                            return false;
                        }
                        onReader.run();
                    }

                } else {
                    if (!recibiendoBarcode) {
                        barcodeText = "";
                        recibiendoBarcode = true;
                    }
                    // Modifier keys such as shift carry no character
                    if (event.getUnicodeChar() != 0) barcodeText = barcodeText + ((char) event.getUnicodeChar());
                    Log.d(LOGTAG, event.getDevice().getName() + " " + event.getAction() + " " + ((char) event.getUnicodeChar()));
                }
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }




    /**
     * Looks up InputDevice.isExternal by reflection. Any failure, including a null device, yields
     * false.
     */
    private boolean isExternal(InputDevice device) {
        try {
            Method method = InputDevice.class.getMethod("isExternal");
            return (boolean)method.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }



    /**
     * Vibrates for 150 ms and plays a 100 ms tone at maximum volume on the alarm stream. The
     * generator is released 200 ms later on the main thread, so the tone has finished. A call made
     * before that release reuses the existing generator.
     */
    public void notificar() {
        try {
            // Vibrate and beep
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(150);
            if (toneGenerator == null)
                toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 100);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (toneGenerator!= null) {
                        toneGenerator.release();
                        toneGenerator = null;

                    }

                }
            }, 200);

        } catch (Exception e) {
            Log.d("PETA", "PETA");
            e.printStackTrace();
        }
    }

     /**
      * Acts only on TYPE_ZEBRA_TC25 and relies on initScan having set zebraBarcodeListener. A
      * pending read is cancelled first so that read() starts a new one; failures are only printed.
      */
     public void startScan(){
        if (typeofdevice == TYPE_ZEBRA_TC25){
            try {
                if (zebraBarcodeListener.scanner.isReadPending()) zebraBarcodeListener.scanner.cancelRead();
                zebraBarcodeListener.scanner.read();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

     }

    /**
     * Releases the listener but does not clear the field.
     */
    public void stopScan(){
        if (typeofdevice == TYPE_ZEBRA_TC25 && zebraBarcodeListener != null){
            Log.d("stopScanZebra", "stopScanZebra");
            zebraBarcodeListener.release();
        }

    }

    /**
     * Blocks the calling thread for 100 ms, then re-arms the reader as startScan does. Unlike
     * startScan, it checks for a null listener and does not check the device type.
     */
    public void scanRead(){
        try{
            Thread.sleep(100);
            if (zebraBarcodeListener != null){
                //VOLVERLO A LEER
                if (zebraBarcodeListener.scanner.isReadPending()) zebraBarcodeListener.scanner.cancelRead();
                zebraBarcodeListener.scanner.read();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Any earlier receiver is removed first, so this method leaves at most one registered. The new
     * receiver's callback copies textResult into barcodeText before running onReader, so both
     * paths deliver through the same field.
     */
    private void startScanUnitech() {
        stopScanUnitech();

        unitechBroadcastReceiver = new UnitechBroadcastReceiver();
        unitechBroadcastReceiver.setOnReader(new UnitechBroadcastReceiver.onReader() {
            @Override
            public void run() {
                barcodeText = unitechBroadcastReceiver.textResult;
                if (onReader != null ){
                    onReader.run();
                }
            }
        });


        //Register the broadcast receiver to receive the scanned data!!!

        //SCAN TRIGGER
        IntentFilter intentFilter = new IntentFilter();
        // Both actions are registered, but the receiver acts only on the data action.
        intentFilter.addAction("android.intent.action.SCANNER_BUTTON");

        //SCAN DATA
        intentFilter.addAction("unitech.scanservice.data");

        registerReceiver(unitechBroadcastReceiver, intentFilter);
    }

    private void stopScanUnitech() {
        // The try is needed because unregistering a receiver that is not registered throws
        // IllegalArgumentException. The field is cleared only after a successful unregister.
        try{
            if (unitechBroadcastReceiver != null){
                unregisterReceiver(unitechBroadcastReceiver);
                unitechBroadcastReceiver =null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Configures the scan service with broadcasts in a fixed order and registers the receiver only
     * at the end, so all settings are sent before scans are listened for. DISABLE_ALL is sent
     * before the per-parameter SETTING broadcasts, so those follow it.
     */
    public void initUnitechBroadcastReceiver() {

        stopScanUnitech();

        //initialize the scan service
        Bundle initbBundle = new Bundle();
        initbBundle.putBoolean("enable", true);
        sendBroadcast(new Intent().setAction(INIT_INTENT).putExtras(initbBundle));

        //set scan2key
        Bundle setBundle = new Bundle();
        setBundle.putBoolean("enable", true);
        sendBroadcast(new Intent().setAction(INIT_SCAN2KEY).putExtras(setBundle));

        //disable vibration
        Bundle vibration = new Bundle();
        vibration.putBoolean("enable", false);
        sendBroadcast(new Intent().setAction(SET_VIBRATION).putExtras(vibration));

        //disable sound
        Bundle volume = new Bundle();
        volume.putBoolean("enable", false);
        sendBroadcast(new Intent().setAction(SET_SOUND).putExtras(volume));

        //disable all code type
        sendBroadcast(new Intent().setAction(DISABLE_ALL));

        //Keep Scan Timout
        Bundle scan = new Bundle();
        // "keepscan" is sent as the int 2.
        scan.putInt("keepscan", 2);
        sendBroadcast(new Intent().setAction(SET_KEEPSCANTIMEOUT).putExtras(scan));

        // scanner settings: NUM selects the parameter, VALUE sets it
        Bundle code39 = new Bundle();
        code39.putInt("INDEX", INDEX);
        code39.putBoolean("EXTEND", false);
        code39.putByte("NUM", (byte) 0x01);
        code39.putByte("VALUE", (byte) 0x01);
        sendBroadcast(new Intent().setAction(SETTING).putExtras(code39));

        Bundle b2 = new Bundle();
        b2.putInt("INDEX", INDEX);
        b2.putBoolean("EXTEND", false);
        b2.putByte("NUM", (byte) 0x01);
        b2.putByte("VALUE", (byte) 0x01);
        sendBroadcast(new Intent().setAction(SETTING).putExtras(b2));

        Bundle b3 = new Bundle();
        b3.putInt("INDEX", INDEX);
        b3.putBoolean("EXTEND", false);
        b3.putByte("NUM", (byte) 0x00);
        b3.putByte("VALUE", (byte) 0x01);
        sendBroadcast(new Intent().setAction(SETTING).putExtras(b3));

        Bundle b4 = new Bundle();
        b4.putInt("INDEX", INDEX);
        b4.putBoolean("EXTEND", false);
        b4.putByte("NUM", (byte) 0x08);
        b4.putByte("VALUE", (byte) 0x01);
        sendBroadcast(new Intent().setAction(SETTING).putExtras(b4));

        Bundle b5 = new Bundle();
        b5.putInt("INDEX", INDEX);
        b5.putBoolean("EXTEND", false);
        b5.putByte("NUM", (byte) 0x04);
        b5.putByte("VALUE", (byte) 0x01);
        sendBroadcast(new Intent().setAction(SETTING).putExtras(b5));

        Bundle b6 = new Bundle();
        b6.putInt("INDEX", INDEX);
        b6.putBoolean("EXTEND", false);
        b6.putByte("NUM", (byte) 0x03);
        b6.putByte("VALUE", (byte) 0x01);
        sendBroadcast(new Intent().setAction(SETTING).putExtras(b6));

        Bundle b7 = new Bundle();
        b7.putInt("INDEX", INDEX);
        b7.putBoolean("EXTEND", false);
        b7.putByte("NUM", (byte) 0x06);
        b7.putByte("VALUE", (byte) 0x01);
        sendBroadcast(new Intent().setAction(SETTING).putExtras(b7));


        Bundle b20 = new Bundle();
        b20.putInt("INDEX", INDEX);
        b20.putBoolean("EXTEND", false);
        b20.putByte("NUM", (byte) 0x16);
        b20.putInt("VALUE", 0x06);
        sendBroadcast(new Intent().setAction(SETTING).putExtras(b20));

        Bundle b21 = new Bundle();
        b21.putInt("INDEX", INDEX);
        b21.putBoolean("EXTEND", false);
        b21.putByte("NUM", (byte) 0x17);
        b21.putInt("VALUE", 0x0a);
        sendBroadcast(new Intent().setAction(SETTING).putExtras(b21));


        Bundle b22 = new Bundle();
        b22.putInt("INDEX", INDEX);
        b22.putBoolean("EXTEND", false);
        b22.putByte("NUM", (byte) 0x5e);
        b22.putByte("VALUE", (byte) 0x01);
        sendBroadcast(new Intent().setAction(SETTING).putExtras(b22));


        // Registration comes last, after every setting has been broadcast.
        startScanUnitech();
    }

    /**
     * Acts only on TYPE_ZEBRA_TC25. Any earlier listener is released before the new one is stored
     * and given this activity through getEMDKManager. Other device types ignore the call, so their
     * field stays null.
     */
    public void initScan(ZebraBarcodeListener barcodeListener){
         if (typeofdevice == TYPE_ZEBRA_TC25 ){
            Log.d(LOGTAG, "BarcodeActivity initZebraBarcodeListener ");
            if (zebraBarcodeListener != null){
                zebraBarcodeListener.release();
            }
            zebraBarcodeListener = barcodeListener;
            barcodeListener.getEMDKManager(this);

        }

    }

    @Override
    protected void onDestroy() {
        // Only the broadcast receiver is unregistered here; zebraBarcodeListener is released only
        // through stopScan or initScan.
        super.onDestroy();

        if (unitechBroadcastReceiver !=null){
            stopScanUnitech();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so it never reaches the default handling that finishes the activity.
        // Keys from external devices never arrive here, because dispatchKeyEvent returns before
        // super for them.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            return true;

        } else {
            return super.onKeyDown(keyCode, event);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Once the user has switched Bluetooth on, the scanner is checked again
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            checkBluetooth();
        }
    }


    /**
     * Read by dispatchKeyEvent only.
     */
    public boolean isEnableScanner() {
        return enableScanner;
    }

    public void setEnableScanner(boolean enableScanner) {
        this.enableScanner = enableScanner;
    }
}
