package zalleria.inventariadofarmacias.service;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Envía los estados de Sincroservice como broadcasts locales, con la acción y la categoría que
 * MainActivity registra para SincroserviceReceiver. Cada broadcast lleva un solo extra, el que el
 * receiver lee para ese estado.
 */
public class BroadcastNotifier {

    public static final String BROADCAST_ACTION = "zalleria.inventariadofarmacias.BROADCAST";
    public static final String SOCKET_STATUS = "zalleria.inventariadofarmacias.SOCKET_STATUS";
    public static final String RECEIVE_SOCKET_STATUS = "zalleria.inventariadofarmacias.RECEIVE_SOCKET_STATUS";
    public static final String UPDATE_REFERENCIA = "zalleria.inventariadofarmacias.UPDATE_REFERENCIA";
    public static final String ERROR_AUTH = "zalleria.inventariadofarmacias.ERROR_AUTH";

    /**
     * El receiver solo actúa con valores mayores que 0 y MainActivity toma el 1 como conectado, así
     * que la desconexión (0) se envía como 2.
     */
    public static final int SOCKET_DESCONECTADO = 2;

    private final LocalBroadcastManager mBroadcaster;

    public BroadcastNotifier(Context context) {
        mBroadcaster = LocalBroadcastManager.getInstance(context);
    }

    private void enviar(String extra, int valor) {
        Intent intent = new Intent(BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra, valor);
        mBroadcaster.sendBroadcast(intent);
    }

    /**
     * 1 mientras se reciben referencias, 2 al terminar.
     */
    public void broadcastIntentReceiveinfoState(int estado) {
        enviar(RECEIVE_SOCKET_STATUS, estado);
    }

    public void broadcastUpdatereferencia(int numreferencias) {
        enviar(UPDATE_REFERENCIA, numreferencias);
    }

    /**
     * 1 conectado al canal, 0 desconectado.
     */
    public void broadcastIntentSocketState(int estado) {
        enviar(SOCKET_STATUS, estado == 1 ? 1 : SOCKET_DESCONECTADO);
    }

    public void broadcastIntentErrorAuth() {
        enviar(ERROR_AUTH, 1);
    }
}
