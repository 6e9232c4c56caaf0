/*
 * Receives state broadcasts and copies five integer extras into public fields, using -1 for any
 * extra that is missing. For each field above zero it runs the matching registered callback.
 * Callers set callbacks through the setters and read the public fields inside them to get the
 * value. One intent can run several callbacks, always in the order socket, send, receive, update,
 * authentication error.
 */
package zalleria.inventariadofarmacias.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SincroserviceReceiver extends BroadcastReceiver {

    /**
     * Every broadcast overwrites all five fields, so a field set by an earlier intent becomes -1
     * when the next intent lacks that extra.
     */
    public int mSocketState;
    public int mSendDataState;
    public int mReceiveDataState;
    public int mUpdateReferencia;
    public int mErrorAuth;

    /**
     * Callbacks take no arguments; they are expected to read the public fields for the value.
     */
    public interface OnSocketStateChange{
        void run();
    };
    /**
     * Null means no listener, and that state change is then ignored.
     */
    private OnSocketStateChange onSocketStateChange = null;

    public void setOnSocketStateChange(OnSocketStateChange onSocketStateChange){
        this.onSocketStateChange = onSocketStateChange;
    }

    public interface OnDataSendStateChange{
        void run();
    };
    private OnDataSendStateChange onDataSendStateChange = null;

    public void setOnDataSendStateChange(OnDataSendStateChange onDataSendStateChange){
        this.onDataSendStateChange = onDataSendStateChange;
    }

    public interface OnDataReceiveStateChange{
        void run();
    };
    private OnDataReceiveStateChange onDataReceiveStateChange = null;

    public void setOnDataReceiveStateChange(OnDataReceiveStateChange onDataReceiveStateChange){
        this.onDataReceiveStateChange = onDataReceiveStateChange;
    }

    public interface OnUpdateReferenciaChange{
        void run();
    };
    private OnUpdateReferenciaChange onUpdateReferenciaChange = null;

    public void setOnUpdateReferenciaChange(OnUpdateReferenciaChange onUpdateReferenciaChange){
        this.onUpdateReferenciaChange = onUpdateReferenciaChange;
    }

    public interface OnErrorAuth{
        void run();
    };
    private OnErrorAuth onErrorAuth = null;

    public void setOnErrorAuth(OnErrorAuth onErrorAuth){
        this.onErrorAuth = onErrorAuth;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mSocketState = intent.getIntExtra("zalleria.inventariadofarmacias.SOCKET_STATUS",-1);
        mSendDataState = intent.getIntExtra("zalleria.inventariadofarmacias.SEND_DATA_STATUS",-1);
        mReceiveDataState = intent.getIntExtra("zalleria.inventariadofarmacias.RECEIVE_SOCKET_STATUS",-1);
        mUpdateReferencia = intent.getIntExtra("zalleria.inventariadofarmacias.UPDATE_REFERENCIA",-1);
        mErrorAuth = intent.getIntExtra("zalleria.inventariadofarmacias.ERROR_AUTH",-1);
        // Only values above zero run a callback, so a state of 0 is stored in the field but
        // notifies nobody.
        if (mSocketState > 0){
            if (onSocketStateChange != null){
                onSocketStateChange.run();
            }
        }
        if (mSendDataState > 0){
            if (onDataSendStateChange != null){
                onDataSendStateChange.run();
            }
        }
        if (mReceiveDataState > 0){
            if (onDataReceiveStateChange != null){
                onDataReceiveStateChange.run();
            }
        }
        if (mUpdateReferencia > 0){
            if (onUpdateReferenciaChange != null){
                onUpdateReferenciaChange.run();
            }
        }
        if (mErrorAuth > 0){
            if (onErrorAuth != null){
                onErrorAuth.run();
            }
        }
    }
}
