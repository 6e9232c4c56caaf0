/*
 * Runs as a foreground service that uploads pending local stock records and then downloads changed
 * references into the local reference table through the content resolver. It first runs at once
 * and then again 10 seconds after each run ends. onStartCommand takes the environment, division
 * and token from the intent, replaces any earlier timer and creates the socket client. Each run of
 * sincronizarBBDD calls enviarInfopendiente, then the paged download, passing every received
 * reference through updateReferencia into insertReferencia. Any 401 or 403 reply leads to
 * renewSession, which logs in again with the stored credentials and replaces mToken. The stored
 * disconnection time carries the download position between runs, and progress goes out as
 * broadcasts.
 */
package zalleria.inventariadofarmacias.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import zalleria.inventariadofarmacias.Application;
import zalleria.inventariadofarmacias.data.ReferenciaContract;
import zalleria.inventariadofarmacias.data.ReferenciaStockContract;
import zalleria.inventariadofarmacias.utils.AppPreferences;
import zalleria.inventariadofarmacias.utils.RestClient;
import zalleria.inventariadofarmacias.utils.Socketclient;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sincroservice extends Service {

    final static String LOGTAG = "Sincroservice";

    private static final String NOTIFICATION_CHANNEL_ID = "zalleria.inventariadofarmacias.service";
    private static final String NOTIFICATION_CHANNEL_NAME = "Servicio de actualización";
    private static final int NOTIFICATION_ID = 2;

    BroadcastNotifier mBroadcaster;
    Socketclient mSocketclient;
    AppPreferences appPreferences;
    Timer mTimer;
    String mToken;
    int mEntorno;
    int mDivision;

    /**
     * isOnline is written only by setInfosocket; isExecuting is true while sincronizarBBDD runs,
     * so a tick that arrives during a run returns at once instead of overlapping it.
     */
    boolean isOnline;
    boolean isExecuting;

    @Override
    public void onCreate(){
        super.onCreate();

        // Below API 26 the channel id stays empty, because notification channels exist only from
        // Android O.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String notificationChannelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannelId = createNotificationChannel(notificationManager);
        }
        Notification notification = new NotificationCompat.Builder(this)
                .setOngoing(true)
                .setContentText(NOTIFICATION_CHANNEL_NAME)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setChannelId(notificationChannelId)
                .build();
        // Keeps the service in the foreground with an ongoing notification that only shows the
        // channel name as its text.
        startForeground(NOTIFICATION_ID, notification);

        mBroadcaster = new BroadcastNotifier(getApplicationContext());
        appPreferences = new AppPreferences();
        isOnline = false;
        isExecuting = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The whole start sequence shares one try block, so a null intent makes this line
            // throw, the exception is only printed, and no timer or socket client is created for
            // that start.
            mEntorno = intent.getIntExtra("mEntorno", Application.PRODUCTIVO);
            mDivision = intent.getIntExtra("mDivision", 0);
            mToken = intent.getStringExtra("mToken");
            // Un nuevo arranque sustituye al temporizador anterior
            if (mTimer != null) mTimer.cancel();
            mTimer = new Timer();
            // The task catches every exception itself, because an exception escaping a TimerTask
            // ends the Timer thread and would stop all later runs.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        sincronizarBBDD();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 10000);
            mSocketclient = new Socketclient(mEntorno, mToken, mDivision, this);
        } catch (Exception e){
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Walks every pending stock row and posts stock, row id and expiry date to
     * referencia/{codigo}. On 200 the local row is deleted and the reference returned by the
     * server is written back. On 401 or 403 the session is renewed and the row is kept for the
     * next run. Other codes also keep the row. An exception on one row is printed and the loop
     * goes on to the next.
     */
    private void enviarInfopendiente(){
        String[] projection =  {
                "_id",
                "stock",
                "codigo",
                "fecha"};
        Cursor referencia = getContentResolver().query(ReferenciaStockContract.ReferenciaStockEntry.CONTENT_URI, projection,"",null,null);
        Log.d(LOGTAG,"Enviar "+referencia.getCount()+" referencias");
        if (referencia.moveToFirst()) {
            do {
                try {
                    JSONObject parent_data = new JSONObject();
                    parent_data.put("stock",referencia.getInt(referencia.getColumnIndex("stock")));
                    parent_data.put("idrefstock",referencia.getInt(referencia.getColumnIndex("_id")));
                    parent_data.put("fechacaducidad",referencia.getString(referencia.getColumnIndex("fecha")));
                    int codigo = referencia.getInt(referencia.getColumnIndex("codigo"));
                    Log.d(LOGTAG, "Enviar stock " + referencia.getInt(referencia.getColumnIndex("_id")) + " " + codigo + " " + referencia.getInt(referencia.getColumnIndex("stock")) + " " + referencia.getString(referencia.getColumnIndex("fecha")));
                    HashMap<String, String> insert = RestClient.post("referencia/" + codigo, parent_data.toString(), mToken, mEntorno);
                    if (insert.get("code").equalsIgnoreCase("200")) {
                        //eliminamos el registro pendiente
                        getContentResolver().delete(ContentUris.withAppendedId(ReferenciaStockContract.ReferenciaStockEntry.CONTENT_URI, referencia.getInt(referencia.getColumnIndex("_id"))), "", null);
                        JSONObject jsonObject = new JSONObject(insert.get("response"));
                        // The row is already deleted at this point, and the break also leaves
                        // every later pending row unsent until the next run.
                        if (jsonObject.has("error")){
                            break;
                        }
                        // The reply may hold the reference itself or wrap it under "referencia";
                        // both shapes are reduced to the bare object.
                        if (jsonObject.has("referencia")){
                            jsonObject = jsonObject.getJSONObject("referencia");
                        }
                        Log.d(LOGTAG, "Enviar stock, stockreal recibido "+jsonObject.getString("stockreal"));
                        // Passing false keeps an upload from moving the stored disconnection time,
                        // which only downloads advance.
                        updateReferencia(jsonObject,false);
                    } else if (insert.get("code").equalsIgnoreCase("401") || insert.get("code").equalsIgnoreCase("403")) {
                        // mToken is replaced inside renewSession, so the rows that follow in this
                        // loop are posted with the new token.
                        renewSession();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (referencia.moveToNext());
        }
        referencia.close();
    }

    /**
     * Clears the stored token before logging in, so a failed login leaves it empty; the paging
     * loop in sincronizarBBDD checks for that to stop. The login uses the Application's
     * environment, not mEntorno. On success the new token is saved and copied into mToken. An
     * unparsable reply, or one without a token, broadcasts an authentication error instead.
     */
    private void renewSession(){
        appPreferences.set(this, "token", "");
        String username = appPreferences.get(this, "username");
        String password = appPreferences.get(this, "password");
        String numserie = Build.SERIAL;
        String jsonStr = RestClient.get("login?username="+Uri.encode(username)+"&password="+Uri.encode(password)+"&version="+Application.getAppVersionname(this)+"&numserie="+numserie, null, ((Application) getApplication()).getEntorno()).get("response");
        try{
            JSONObject json = new JSONObject(jsonStr);

            Log.d(LOGTAG, "Token renovado");

            appPreferences.set(this, "token", json.getString("token"));
            mToken = appPreferences.get(this, "token");
        } catch (Exception e){
            e.printStackTrace();
            mBroadcaster.broadcastIntentErrorAuth();
        }
    }

    /**
     * Turns a server reference into insertReferencia arguments and throws on any missing key,
     * which ends the caller's current loop. JSON null comes back from getString as the text
     * "null", so {"stockreal": null} is stored as 0 and a null caducidad or caducidadactualizada
     * as "".
     */
    private void updateReferencia(JSONObject referencia, Boolean actualizarDesconexion) throws Exception{
        insertReferencia(
                referencia.getInt("id")
                , referencia.getString("codigo")
                , referencia.getString("ean")
                , referencia.getString("descripcion")
                , referencia.getString("categoria")
                , referencia.getString("laboratorio")
                , referencia.getInt("stockesperado")
                , referencia.getString("stockreal").equalsIgnoreCase("null")? 0:referencia.getInt("stockreal")
                , referencia.getInt("estado")
                , (referencia.getString("caducidad").equalsIgnoreCase("null")? "":referencia.getString("caducidad"))
                , (!referencia.getString("caducidadactualizada").equalsIgnoreCase("null")? referencia.getString("caducidadactualizada"):"")
                , 1);
        // Each downloaded reference overwrites the stored time with its updated_at, so after a
        // page the stored value belongs to the last reference processed.
        if (actualizarDesconexion) {
            setDesconexiontime(referencia.getString("updated_at"));
        }
    }

    private void sincronizarBBDD(){
        if (isExecuting) return;
        isExecuting = true;
        Log.d(LOGTAG,"Sincronizar BBDD");
        try{
            enviarInfopendiente();

            String desconexiontime = getDesconexiontime();

            mBroadcaster.broadcastIntentReceiveinfoState(1);
            // desconexiontime was read once before this request, so every page of this run uses
            // the same cut-off even though updateReferencia keeps changing the stored value.
            HashMap<String, String> list = RestClient.get("referencias/"+mDivision+"?desconexiontime="+desconexiontime, mToken, mEntorno);

            if (list.get("code").equalsIgnoreCase("200")) {
                JSONObject json = new JSONObject(list.get("response"));
                JSONArray jsonarray = json.getJSONArray("referencias");
                // The page count is taken only from the first reply, and later pages are requested
                // by number from 2 up to that count.
                int totalpages = json.getInt("totalpages");
                Log.d(LOGTAG,"Totalpages "+totalpages);
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject referencia = jsonarray.getJSONObject(i);
                    updateReferencia(referencia,true);
                }
                updateNumreferenciasdescargadas(jsonarray.length());
                // With totalpages 3, pages 2 and 3 are fetched and the broadcast count grows by
                // each page's length. If page 2 answers 401, the session is renewed and page 2 is
                // asked for again with the new mToken.
                if (totalpages > 1){
                    int refdescargadas = jsonarray.length();
                    // la pagina solo avanza cuando se ha descargado correctamente; ante otro error,
                    // o si no se renueva la sesión, se deja para la siguiente sincronización
                    for (int page = 2; page <= totalpages; ){
                        Log.d(LOGTAG, "Descargando pagina " + page);
                        HashMap<String, String> listtotalpages = RestClient.get("referencias/"+mDivision+"?desconexiontime="+desconexiontime+"&page="+page, mToken, mEntorno);
                        if (listtotalpages.get("code").equalsIgnoreCase("200")) {
                            JSONArray referencias = new JSONObject(listtotalpages.get("response")).getJSONArray("referencias");
                            for (int i_ref = 0; i_ref < referencias.length(); i_ref++) {
                                JSONObject referencia = referencias.getJSONObject(i_ref);
                                updateReferencia(referencia,true);
                            }
                            refdescargadas = refdescargadas+referencias.length();
                            updateNumreferenciasdescargadas(refdescargadas);
                            page++;
                        } else if (listtotalpages.get("code").equalsIgnoreCase("401") || listtotalpages.get("code").equalsIgnoreCase("403")) {
                            renewSession();
                            if (TextUtils.isEmpty(appPreferences.get(this, "token"))) break;
                        } else {
                            break;
                        }
                    }
                }
            } else if (list.get("code").equalsIgnoreCase("401") || list.get("code").equalsIgnoreCase("403")) {
                renewSession();
            } else {
                // Any other status only logs the body, with no retry until the next tick.
                Log.d(LOGTAG,list.get("response"));
            }
            mBroadcaster.broadcastIntentReceiveinfoState(2);
        } catch(Exception e){
            e.printStackTrace();
            // Receive state 2 is broadcast on both the normal path and the exception path, so
            // listeners always see the end of a run that sent state 1.
            mBroadcaster.broadcastIntentReceiveinfoState(2);
        }
        // Placed after the try/catch so the guard is cleared even when a run fails.
        isExecuting = false;
    }
    /**
     * Falls back to "0000-00-00 00:00:00" when nothing is stored, and swaps spaces for underscores
     * so the value fits in the query string; that default becomes "0000-00-00_00:00:00".
     */
    public String getDesconexiontime()  {
        String desconexion = "0000-00-00 00:00:00";
        if (appPreferences.get(this, "desconexiontime") != null) desconexion = appPreferences.get(this, "desconexiontime");
        return desconexion.replace(" ","_");
    }

    public void setDesconexiontime(String datestring)  {
        appPreferences.set(this,"desconexiontime",datestring);
    }

    /**
     * The number passed is a running total for the current run, not the size of one page.
     */
    public void updateNumreferenciasdescargadas(int numreferencias){
        mBroadcaster.broadcastUpdatereferencia(numreferencias);
    }

    /**
     * Reports 1 only when the socket client exists and its isOnline flag is set; before
     * onStartCommand has created the client it reports 0.
     */
    public void setInfosocket(){
        isOnline = mSocketclient != null && mSocketclient.isOnline;
        if (isOnline) {
            mBroadcaster.broadcastIntentSocketState(1);
        } else {
            mBroadcaster.broadcastIntentSocketState(0);
        }
    }

    /**
     * Upserts by server id: it queries the single-row URI, inserts when no row comes back and
     * otherwise updates that same URI. The server id is put in _id, so an inserted row keeps it.
     * The cursor is closed in both branches before writing. The sincronizado argument is not
     * written to values.
     */
    public void insertReferencia(int id, String codigo, String ean, String descripcion, String categoria, String laboratorio, int stockesperado, int stockreal, int estado, String caducidad, String caducidadmodificada, int sincronizado)
    {
        Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(ReferenciaContract.ReferenciaEntry.CONTENT_URI,id)
                ,new String[]{"_id"}
                ,null
                ,null
                ,null
        );
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("codigo", codigo);
        values.put("ean", ean);
        values.put("descripcion", descripcion);
        values.put("laboratorio", laboratorio);
        values.put("categoria", categoria);
        values.put("stockesperado", stockesperado);
        values.put("stockreal", stockreal);
        values.put("estado", estado);
        values.put("caducidad", caducidad);
        values.put("caducidadmodificada", caducidadmodificada);
        if (cursor.getCount() == 0){
            cursor.close();
            Uri newUri = getContentResolver().insert(ReferenciaContract.ReferenciaEntry.CONTENT_URI, values);
            if (newUri == null) {
                Log.d(LOGTAG, "Error al insertar la referencia");
            }
        } else {
            cursor.close();
            getContentResolver().update(ContentUris.withAppendedId(ReferenciaContract.ReferenciaEntry.CONTENT_URI, id),values,"",new String[]{});
        }
    }

    @Override
    public void onDestroy (){
        super.onDestroy ();
        mTimer.cancel();
    }

    /**
     * Runs when stopService is called on this service's own context; it cancels the timer before
     * handing on to the normal stop.
     */
    @Override
    public boolean stopService (Intent name){
        mTimer.cancel ();
        return super.stopService (name);
    }

    /**
     * Returns null, so clients cannot bind; the service is only started.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The channel is built with high importance but lowered to none before it is registered, so
     * the registered channel is silent, shows no badge and stays private on the lock screen.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(NotificationManager notificationManager) {
        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.setShowBadge(false);
        notificationManager.createNotificationChannel(channel);
        return NOTIFICATION_CHANNEL_ID;
    }
}
