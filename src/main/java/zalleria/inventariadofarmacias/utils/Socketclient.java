/*
 * Keeps a Socket.IO connection to the inventory server for one division and mirrors its reference
 * data into the local content provider. After connecting, it joins the division's channel; once
 * the server confirms the join, it requests every reference changed since the stored disconnection
 * time and upserts each one as it arrives. Callers send stock updates and inventory start or pause
 * signals through the public methods. The public fields respuesta, respuestaRecibida and isOnline
 * carry request state back to them. The context must be a Sincroservice, since several handlers
 * cast it to report progress.
 */
package zalleria.inventariadofarmacias.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import zalleria.inventariadofarmacias.Application;
import zalleria.inventariadofarmacias.data.ReferenciaContract.ReferenciaEntry;
import zalleria.inventariadofarmacias.service.Sincroservice;

import org.json.JSONObject;

public class Socketclient {

    private static final String LOGTAG = "SocketClient";
    public static String BASEULR_DESARROLLO = "http://192.168.1.51:3005";
    public static String BASEULR_PRODUCTIVO = "http://203.0.113.10:3005";
    private Socket mSocket;
    private String mToken;
    private Context mContext;
    private int mDivision;
    /**
     * Last reply or error for the latest tracked request; null while a request is pending.
     */
    public JSONObject respuesta;
    /**
     * False while a tracked request waits; set true by its reply, by a disconnect, or right after
     * the emit returns in getinforeferencias.
     */
    public boolean respuestaRecibida;
    public boolean isOnline;

    /**
     * Any entorno other than Application.DESARROLLO selects the production URL.
     */
    public Socketclient(int entorno, String token, int division, Context context) throws Exception {
        mToken = token;
        mContext = context;
        mDivision = division;
        respuesta = null;
        respuestaRecibida = false;
        isOnline = false;

        String uriApiRest = "";
        if ( entorno == Application.DESARROLLO ) {
            uriApiRest = BASEULR_DESARROLLO;
        } else {
            uriApiRest = BASEULR_PRODUCTIVO;
        }

        Log.d(LOGTAG, "Conectado a " + uriApiRest);
        // Handlers are registered before connect() so that the connect event and the server's
        // first replies are not missed.
        mSocket = IO.socket(uriApiRest);
        mSocket.on(Socket.EVENT_CONNECT, conectadoEvent);
        mSocket.on(Socket.EVENT_DISCONNECT, desconectadoEvent);
        mSocket.on("conectadoalcanal", conectadoalcanalEvent);
        mSocket.on("inforeferencias", inforeferenciasEvent);
        mSocket.on("inforeferencia", inforeferenciaEvent);
        mSocket.on("referenciaactualizada", referenciaactualizadaEvent);
        Log.d(LOGTAG, "Conectar! " + uriApiRest);
        mSocket.connect();
    }

    /**
     * Runs on each connect, so a reconnection joins the division channel again.
     */
    private Emitter.Listener conectadoEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            Log.d(LOGTAG, "conectadoEvent");
            try {
                JSONObject obj = new JSONObject();
                obj.put("division_id", mDivision);
                mSocket.emit("join-channel", obj);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Server confirmation of the join: marks the client online, lets the service refresh its
     * socket status, and starts the reference download.
     */
    private Emitter.Listener conectadoalcanalEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(LOGTAG,"conectadoalcanalEvent");

            isOnline = true;
            ((Sincroservice) mContext).setInfosocket();
            getinforeferencias();
        }
    };

    /**
     * The server answers with one inforeferencia event per reference and an inforeferencias event
     * at the end. Only the latter is reflected in respuesta.
     */
    public void getinforeferencias() {

        try {
            respuestaRecibida = false;
            respuesta = null;
            Log.d(LOGTAG,"Emitir getinforeferencias");
            JSONObject obj = new JSONObject();
            obj.put("token",mToken);
            // The service holds the updated_at of the last reference received, so this asks only
            // for changes since then.
            String desconexiontime = ((Sincroservice) mContext).getDesconexiontime();

            obj.put("desconexiontime",desconexiontime);
            mSocket.emit("inforeferencias", obj);
            // Set once the emit call returns, not when the server replies.
            respuestaRecibida = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply payload is not kept: respuesta ends up as {"success": ...}. If args[0] is not a
     * JSONObject, the cast throws and respuesta becomes {"error": message} instead.
     */
    private Emitter.Listener inforeferenciasEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            try {
                JSONObject dataresponse = (JSONObject) args[0];
                respuesta = dataresponse;
                respuesta = new JSONObject();
                respuesta.put("success", "Referencias actualizadas");
            } catch(Exception e) {
                e.printStackTrace();
                try {
                    respuesta = new JSONObject();
                    respuesta.put("error", e.getMessage());
                } catch(Exception e2) {
                    e2.printStackTrace();
                }
            }
            respuestaRecibida = true;
        }
    };

    /**
     * Handles one reference per event, without touching respuesta or respuestaRecibida.
     */
    private Emitter.Listener inforeferenciaEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            try {
                JSONObject dataresponse = (JSONObject) args[0];
                if ( dataresponse.has("error") ) {
                    // Las respuestas con error se ignoran
                } else {
                    // The reference may come wrapped under "referencia" or as the top-level
                    // object.
                    if ( dataresponse.has("referencia") ) {
                        dataresponse = dataresponse.getJSONObject("referencia");
                    }

                    Log.d(LOGTAG,"inforeferenciaEvent " + dataresponse.toString());
                    // org.json's getString returns "null" for a JSON null, so those fields map to
                    // defaults. For example, stockreal null becomes 0 and caducidad null becomes
                    // "". A missing required key throws and skips the whole reference, including
                    // the timestamp and counter updates below.
                    insertReferencia(dataresponse.getInt("id"), dataresponse.getString("codigo"),dataresponse.getString("ean"),
                            dataresponse.getString("descripcion"),dataresponse.getString("laboratorio"),
                            dataresponse.getString("categoria"),
                            dataresponse.getInt("stockesperado"),
                            (dataresponse.getString("stockreal").equalsIgnoreCase("null") ? 0 : dataresponse.getInt("stockreal")),
                            dataresponse.getInt("estado"),
                            (dataresponse.getString("caducidad").equalsIgnoreCase("null") ? "" : dataresponse.getString("caducidad")),
                            (dataresponse.getString("caducidadactualizada").equalsIgnoreCase("null") ? "" : dataresponse.getString("caducidadactualizada")),
                            1);
                    ((Sincroservice) mContext).setDesconexiontime(dataresponse.getString("updated_at"));
                    ((Sincroservice) mContext).updateNumreferenciasdescargadas(1);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fire-and-forget: it does not reset respuesta, and no handler here listens for a reply.
     */
    public void pausarinventario(long tiempodedicado) {
        try {
            Log.d(LOGTAG,"Emitir pausarinventario");
            JSONObject obj = new JSONObject();
            obj.put("token",mToken);
            obj.put("division",mDivision);
            obj.put("time",tiempodedicado);
            mSocket.emit("pausarinventario", obj);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like pausarinventario, it sends no time and waits for no reply.
     */
    public void iniciarinventario() {

        try {
            Log.d(LOGTAG,"Emitir iniciarinventario");
            JSONObject obj = new JSONObject();
            obj.put("token",mToken);
            obj.put("division",mDivision);
            mSocket.emit("iniciarinventario", obj);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result arrives through referenciaactualizadaEvent, which fills respuesta and sets
     * respuestaRecibida.
     */
    public void actualizarreferencia(int id, int stock, String fechacaducidad) {

        try {
            respuestaRecibida = false;
            respuesta = null;
            Log.d(LOGTAG,"Emitir actualizarreferencia");
            JSONObject obj = new JSONObject();
            obj.put("token",mToken);
            obj.put("id",id);
            obj.put("stock",stock);
            obj.put("fechacaducidad",fechacaducidad);
            mSocket.emit("actualizarreferencia", obj);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the raw reply in respuesta, then marks the confirmed row as inventoried in SQLite.
     * respuestaRecibida is set even if the update throws.
     */
    private Emitter.Listener referenciaactualizadaEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            try {
                JSONObject dataresponse = (JSONObject) args[0];
                respuesta = dataresponse;
                Log.d(LOGTAG,"referenciaactualizadaEvent" + respuesta.toString());
                // Actualizar el estado de la referencia confirmada en sqlite: inventariada
                JSONObject confirmada = dataresponse.has("referencia") ? dataresponse.getJSONObject("referencia") : dataresponse;
                ContentValues updateValues = new ContentValues();
                updateValues.put("estado", ReferenciaEntry.ESTADO_INVENTARIADO);
                // Only estado changes. The row is addressed by its id appended to the content URI,
                // with an empty selection.
                mContext.getContentResolver().update(ContentUris.withAppendedId(ReferenciaEntry.CONTENT_URI, confirmada.getLong("id")), updateValues, "", new String[0]);

            } catch(Exception e) {
                e.printStackTrace();
            }
            respuestaRecibida = true;
        }
    };

    /**
     * Marks the client offline and closes any pending request with whatever respuesta holds, often
     * null. The service is then told to refresh its socket status.
     */
    private Emitter.Listener desconectadoEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(LOGTAG,"desconectadoEvent");
            isOnline = false;
            respuestaRecibida = true;
            ((Sincroservice) mContext).setInfosocket();
        }

    };

    /**
     * Upsert by id: a lookup on the id-specific URI decides between update and insert. A row that
     * already exists is overwritten with every field given here.
     */
    public void insertReferencia(int id, String codigo, String ean, String descripcion, String laboratorio, String categoria, int stockesperado,
                                 int stockreal, int estado, String caducidad, String caducidadmodificada, int descargada) {

        Uri queriedetailsUri = ContentUris.withAppendedId(ReferenciaEntry.CONTENT_URI, id);
        ContentResolver resolver = mContext.getContentResolver();
        String[] projection = new String[]{"_id"};
        // Only _id is projected, because just the row count is needed.
        Cursor c = resolver.query(queriedetailsUri, projection, null, null, null);
        ContentValues referencia = new ContentValues();
        referencia.put("_id", id);
        referencia.put("codigo", codigo);
        referencia.put("ean", ean);
        referencia.put("descripcion", descripcion);
        referencia.put("laboratorio", laboratorio);
        referencia.put("categoria", categoria);
        referencia.put("stockesperado", stockesperado);
        referencia.put("stockreal", stockreal);
        referencia.put("estado", estado);
        referencia.put("caducidad", caducidad);
        referencia.put("caducidadmodificada", caducidadmodificada);
        // The cursor is closed in both branches before writing, so it does not stay open during
        // the update or insert.
        if ( c.getCount() != 0 ) {
            c.close();
            // Same id-based URI as the lookup. The values include _id, which stays equal to the
            // id.
            mContext.getContentResolver().update(ContentUris.withAppendedId(ReferenciaEntry.CONTENT_URI, id), referencia, "", new String[0]);
        } else {
            c.close();
            // Inserting on the base URI with _id set keeps the server's id as the local key. A
            // null result is only logged.
            Uri newUri = mContext.getContentResolver().insert(ReferenciaEntry.CONTENT_URI, referencia);
            if ( newUri == null )
                Log.d(LOGTAG,"Error al insertar la referencia");
        }
   }
}
