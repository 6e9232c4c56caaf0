/*
 * Runs the setup step after login, ending with a division chosen and MainActivity opened. If a
 * division_id is already stored, onCreate goes straight to MainActivity. Otherwise it downloads
 * the user's inventories with the saved token and lists them. Choosing an inventory downloads its
 * divisions and configuration, saves two flags and keeps an optional wifi config, then either
 * lists the divisions or picks the only one. Choosing a division saves it and opens MainActivity,
 * first joining the configured wifi and polling the session endpoint if there is one. A 401 from
 * any of the three tasks clears the token and returns to LoginActivity.
 */
package zalleria.inventariadofarmacias;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;

import zalleria.inventariadofarmacias.adapters.DivisionesRecyclerViewAdapter;
import zalleria.inventariadofarmacias.adapters.InventariosRecyclerViewAdapter;
import zalleria.inventariadofarmacias.utils.AppPreferences;
import zalleria.inventariadofarmacias.utils.RestClient;

import org.json.JSONObject;

public class ConfigActivity extends AppCompatActivity {

    private static final String LOGTAG = "ConfigActivity";
    private AppPreferences appPreferences;

    /**
     * Se utiliza para descargar los inventarios asociados al Usuario.
     */
    private DescargarInventariosTask mDescargarInventariosTask = null;

    /**
     * Se utiliza para descargar la configuración de las divisiones del inventario seleccionado
     * y enviar al usuario a la selección de la división activa.
     */
    private DescargarDivisionesTask mDescargarDivisionesTask = null;

    // UI referencias.
    ProgressBar mProgressView;
    RecyclerView mRecyclerView;
    /**
     * Wifi settings from the last divisions download, or null.
     * DescargarDivisionesTask.onPostExecute sets it, and seleccionadaDivision reads it to decide
     * whether to switch networks before continuing.
     */
    JSONObject wificonfig;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress(true);
                // A new task is built on each click because an AsyncTask instance can only be
                // executed once.
                mDescargarInventariosTask = new DescargarInventariosTask(appPreferences.get(ConfigActivity.this, "token"));
                mDescargarInventariosTask.execute((Void) null);
            }
        });

        mRecyclerView = findViewById(R.id.recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mProgressView = findViewById(R.id.config_progress);

        // Created before the division check and the first download, which both read preferences
        // through it. The fab listener also uses it, but only on a click, after onCreate has
        // finished.
        appPreferences = new AppPreferences();

        // A stored division_id means setup was already completed. The return keeps the inventory
        // download from starting on an activity that is finishing.
        if(appPreferences.get(this, "division_id") != null){
            // Ya se ha configurado y se va directamente al mainactivity
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }


        mDescargarInventariosTask = new DescargarInventariosTask(appPreferences.get(ConfigActivity.this, "token"));
        mDescargarInventariosTask.execute((Void) null);

    }

    /**
     * Método para gestionar el evento de selección de inventario
     */
    public void seleccionadoInventario(JSONObject inventario){
        try {
            // If the JSON has no numeric id, getInt throws before the progress is shown, and the
            // catch leaves the screen as it was.
            int inventariounico_id = inventario.getInt("id");
            showProgress(true);
            mDescargarDivisionesTask = new DescargarDivisionesTask(appPreferences.get(ConfigActivity.this, "token"), inventariounico_id );
            mDescargarDivisionesTask.execute((Void) null);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void seleccionadaDivision(JSONObject division){
        try {
            // Verificamos si hay que arrancar un wifi antes de continuar
            if(wificonfig != null){
                // connectWifi can return without doing anything when location permission is
                // missing, but the session check below still runs.
                connectWifi(wificonfig.getString("ssid"), wificonfig.getString("password"));
                // comprobamos online
                showProgress(true);
                // The progress stays visible while the session check runs: a 200 finishes this
                // activity, and a 401 sends the user to login.
                new ComprobarconexionInternet(appPreferences.get(ConfigActivity.this, "token"), division).execute((Void) null);
            } else {
                iraMainActivity(division);
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void iraMainActivity(JSONObject division){
        try {
            int division_id = division.getInt("id");
            // Stored as a string, so id 7 becomes "7". This non-null value is what makes onCreate
            // skip setup on later starts.
            appPreferences.set(ConfigActivity.this, "division_id", division_id+"");

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Animación para cuando el layout está siendo cargado
     */
    private void showProgress(final boolean show) {
        // Each view's visibility is set at once and again when its fade ends, so the final state
        // holds after the animation.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        mRecyclerView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public class DescargarInventariosTask extends AsyncTask<Void, Void, Boolean> {

        private final String mToken;
        private HashMap<String, String> mRespuesta;

        DescargarInventariosTask(String token) {
            mToken = token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The result map is read through its "code" and "response" entries. A missing map or
            // code throws inside the try below and counts as a failure.
            mRespuesta = RestClient.get("inventarios", mToken, ((Application) getApplication()).getEntorno());

            try {
                String estado = mRespuesta.get("code");

                // Only "200" counts as success; any other status returns false and is handled in
                // onPostExecute.
                if (estado.equalsIgnoreCase("200")) {
                    return true;
                } else {
                    return false;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mDescargarInventariosTask = null;
            showProgress(false);

            if (success) {
                Log.d(LOGTAG, mRespuesta.get("response"));
                try {
                    mRecyclerView.invalidate();
                    JSONObject response = new JSONObject(mRespuesta.get("response"));
                    // The body is parsed as an object whose "inventarios" array feeds the list,
                    // and the adapter receives this activity.
                    mRecyclerView.setAdapter(new InventariosRecyclerViewAdapter(response.getJSONArray("inventarios"), ConfigActivity.this));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // The failure may come from an exception, so even reading the code is inside
                    // the try and falls back to the generic error toast.
                    String code = mRespuesta.get("code");
                    if (code.equalsIgnoreCase("401")){
                        // hacemos logout
                        appPreferences.set(ConfigActivity.this, "token", null);
                        Intent intent = new Intent(ConfigActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(ConfigActivity.this, R.string.error_ws, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(ConfigActivity.this, R.string.error_ws, Toast.LENGTH_LONG).show();
                }

            }
        }

        @Override
        protected void onCancelled() {
            mDescargarInventariosTask = null;
            showProgress(false);
        }
    }

    public class DescargarDivisionesTask extends AsyncTask<Void, Void, Boolean> {

        private final String mToken;
        private final int mInventarioid;
        private HashMap<String, String> mRespuesta;

        DescargarDivisionesTask(String token, int id) {
            mToken = token;
            mInventarioid = id;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The inventory id goes into the path, so id 12 requests "divisiones/12".
            mRespuesta = RestClient.get("divisiones/" + mInventarioid, mToken, ((Application) getApplication()).getEntorno());

            String estado = mRespuesta.get("code");

            if (estado.equalsIgnoreCase("200")) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mDescargarInventariosTask = null;
            showProgress(false);

            if (success) {
                Log.d(LOGTAG, mRespuesta.get("response"));
                try {

                    mRecyclerView.invalidate();
                    JSONObject response = new JSONObject(mRespuesta.get("response"));
                    // Cargamos los parámetros de configuración y los guardamos en preferencias
                    JSONObject configuracion = response.getJSONObject("result").getJSONObject("configuracion");
                    appPreferences.set(ConfigActivity.this, "mostrarstock", configuracion.getInt("mostrarstock")+"");
                    appPreferences.set(ConfigActivity.this, "inventariarreferenciainventariada", configuracion.getInt("inventariarreferenciainventariada")+"");
                    // "wifi" is optional. When it is missing, getJSONObject throws and wificonfig
                    // stays empty, so no wifi is joined.
                    wificonfig = null;
                    try{
                        wificonfig = configuracion.getJSONObject("wifi");
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // comprobamos si hay más de una selección de división
                    if(response.getJSONObject("result").getJSONArray("divisiones").length() > 1){
                        mRecyclerView.setAdapter(new DivisionesRecyclerViewAdapter(response.getJSONObject("result").getJSONArray("divisiones"), ConfigActivity.this));
                    } else {
                        seleccionadaDivision(response.getJSONObject("result").getJSONArray("divisiones").getJSONObject(0));
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Here the code is read outside any try, unlike the inventory task.
                String code = mRespuesta.get("code");
                if (code.equalsIgnoreCase("401")){
                    // hacemos logout
                    appPreferences.set(ConfigActivity.this, "token", null);
                    Intent intent = new Intent(ConfigActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(ConfigActivity.this, R.string.error_ws, Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            mDescargarInventariosTask = null;
            showProgress(false);
        }
    }

    /**
     * Waits for the session endpoint to answer "200" after the wifi switch, then saves the
     * division and opens MainActivity. A "401" means the session is no longer valid: back to login.
     */
    public class ComprobarconexionInternet extends AsyncTask<Void, Void, Boolean> {

        private final String mToken;
        private final JSONObject mDivision;
        private HashMap<String, String> mRespuesta;
        private final int mEntorno;

        ComprobarconexionInternet(String token, JSONObject division) {
            mToken = token;
            mDivision = division;
            // The environment is read once at construction, and doInBackground reuses it on every
            // retry.
            mEntorno = ((Application) ConfigActivity.this.getApplication()).getEntorno();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            mRespuesta = RestClient.get("checksession", mToken, mEntorno);
            // Se reintenta cada segundo hasta que la sesión responda correctamente, salvo si ya no
            // es válida
            while(!mRespuesta.get("code").equalsIgnoreCase("200")){
                if (mRespuesta.get("code").equalsIgnoreCase("401")) return false;
                try {
                    Thread.sleep(1000);
                    mRespuesta = RestClient.get("checksession", mToken, mEntorno);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // On success the progress is not hidden, because iraMainActivity finishes this
            // activity.
            if (success) {
                iraMainActivity(mDivision);
            } else {
                // hacemos logout, como con un 401 al descargar
                appPreferences.set(ConfigActivity.this, "token", null);
                startActivity(new Intent(ConfigActivity.this, LoginActivity.class));
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }


    // Función para configurar el wifi
    private void connectWifi(String ssid, String password) {
        // 0 stands for "no saved network found" in the check further down.
        int netId = 0;

        // WifiConfiguration expects quoted text values, so MiRed becomes "MiRed". Saved SSIDs are
        // compared in that same quoted form.
        String ssid_network = String.format("\"%s\"", ssid);
        String password_network = String.format("\"%s\"", password);

        WifiConfiguration conf = null;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Without fine location permission the method returns silently: no network is added and no
        // toast appears.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }


        // Reuses the id of an already saved network whose quoted SSID matches, ignoring case.
        for (int i = 0; i < wifiManager.getConfiguredNetworks().size(); i++) {
            String ssid_stored = wifiManager.getConfiguredNetworks().get(i).SSID;

            if (ssid_stored.equalsIgnoreCase(ssid_network)) {
                netId = wifiManager.getConfiguredNetworks().get(i).networkId;
                break;
            }
        }

        // When nothing matched, a new network with this SSID and pre-shared key is added, and
        // addNetwork returns the id used below.
        if (netId == 0) {

            conf = new WifiConfiguration();

            conf.SSID = ssid_network;

            conf.preSharedKey = password_network;

            netId = wifiManager.addNetwork(conf);

        }


        // Passing false enables this network without disabling the others. The disconnect or radio
        // switch-on, followed by reconnect, then makes the device choose a network again.
        wifiManager.enableNetwork(netId, false);

        if (wifiManager.isWifiEnabled()) {
            wifiManager.disconnect();
        } else {
            wifiManager.setWifiEnabled(true);
        }

        wifiManager.reconnect();

        // The toast shows the SSID without quotes, as it was passed in.
        Toast.makeText(this, "Configurado wifi "+ssid, Toast.LENGTH_SHORT).show();
    }

}
