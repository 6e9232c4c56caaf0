/*
 * Receives scanner broadcasts, keeps the trimmed scanned text in textResult and then runs the
 * registered onReader callback, which reads that field. Only the "unitech.scanservice.data" action
 * is handled; any other action, such as the scanner button, is logged and ignored.
 */
package zalleria.inventariadofarmacias.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class UnitechBroadcastReceiver extends BroadcastReceiver {

    public String textResult;
    private onReader onReader = null;

    public void setOnReader(UnitechBroadcastReceiver.onReader onReader) {
        this.onReader = onReader;
    }

    public interface onReader {
        void run();
    }

    @Override
    public void onReceive(Context context, Intent data) {
        try{
        Log.d("BroadcastReceiver", "UnitechBroadcastReceiver " +  data.getAction());
        if (data.getAction().equalsIgnoreCase("unitech.scanservice.data")){
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                // A missing "text" extra throws here; the exception is printed and the callback
                // does not run.
                textResult = bundle.getString("text").trim();

                // "NR" means nothing was read
                if (textResult.equalsIgnoreCase("NR")){
                    textResult = "";
                }
                Log.d("BroadcastReceiver", "UnitechBroadcastReceiver " + textResult);
                if (onReader != null ){
                    onReader.run();
                }


            }
        }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
