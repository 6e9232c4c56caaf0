/*
 * Runs the main pharmacy-inventory screen. On creation it fetches the division summary over REST,
 * then keeps a progress view up while a background sync service fills the local reference table,
 * and only then shows the start/pause button. Starting and pausing post to server endpoints and
 * swap fragments. Searches by text, EAN or national code query the content provider, and saving a
 * count inserts a stock row and marks the reference as inventoried. State shared across threads
 * and callbacks includes the download wait flag, the started flag and the last search fragment,
 * which speech results are routed to.
 */
package zalleria.inventariadofarmacias;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import zalleria.inventariadofarmacias.barcode.BarcodeActivity;
import zalleria.inventariadofarmacias.data.ReferenciaContract;
import zalleria.inventariadofarmacias.data.ReferenciaContract.ReferenciaEntry;
import zalleria.inventariadofarmacias.data.ReferenciaStockContract.ReferenciaStockEntry;
import zalleria.inventariadofarmacias.fragments.AddReferenciaFragment;
import zalleria.inventariadofarmacias.fragments.InventariarFragment;
import zalleria.inventariadofarmacias.fragments.InventariopausadoFragment;
import zalleria.inventariadofarmacias.fragments.SearchreferenciaFragment;
import zalleria.inventariadofarmacias.service.Sincroservice;
import zalleria.inventariadofarmacias.service.SincroserviceReceiver;
import zalleria.inventariadofarmacias.utils.AppPreferences;
import zalleria.inventariadofarmacias.utils.RestClient;

import org.json.JSONObject;

/**
 * Acts as both the barcode-enabled host for the inventory fragments and the navigation-drawer
 * listener; fragments call its public methods to search, save counts and move between screens.
 */
public class MainActivity extends BarcodeActivity
                                         implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Stored preferences hold these values as text, so they are compared as strings, e.g.
     * "1".equalsIgnoreCase(preference) for the SI constants.
     */
    public static final int INVENTARIAR_REFERENCIAINVENTARIADA_SI = 1;
    public static final int INVENTARIAR_REFERENCIAINVENTARIADA_NO = 0;
    public static final int MOSTRARSTOCK_SI = 1;
    public static final int MOSTRARSTOCK_NO = 0;

    private final static String LOGTAG = "MainActivity";
    /**
     * Views in the drawer header that show the inventory name, division name, server reference
     * count and progress figures.
     */
    TextView mInventarionombre, mDivisionombre, mNumreferencias, mUpdateprogress, mNumreferenciaslabel;
    TextView mPorcenreferencia, mPorcenreferencialabel;
    /**
     * Public so other classes can reach it; inside this class it is hidden on every fragment swap
     * and shown again only when the reference download task finishes.
     */
    public FloatingActionButton mFab;
    /**
     * Its background colour reflects the socket state reported by the sync receiver: success
     * colour for state 1, error colour otherwise.
     */
    public LinearLayout mLinearLayoutinfosocket;
    Intent mSincroserviceIntent;
    SincroserviceReceiver mSincroserviceReceiver;
    LinearLayout mMaincontainer, mMainprogress;
    /**
     * Held while the division request runs and cleared to null when it completes or is cancelled.
     */
    private DescargarInfodivisionTask mDescargarInfodivisionTask;
    /**
     * Checked by updateNumreferenciasdescargadas to decide whether sync counts go to the progress
     * text or trigger a header refresh.
     */
    private DescargarInforeferenciaTask mDescargarInforeferenciaTask;
    private AppPreferences appPreferences;
    /**
     * Set true only when the receiver reports socket state 1, false for any other state.
     */
    private boolean isOnline;
    /**
     * While true, cargarReferenciaspendientes returns without touching the header; this class only
     * ever assigns false to it.
     */
    public boolean descargandoTodasreferencias = false;
    /**
     * Written on the UI thread by the receiver callback and read in a loop on the AsyncTask
     * thread; volatile makes the cleared value visible to that loop.
     */
    private volatile boolean esperandoDescargareferencias;
    /**
     * Chooses what the FAB does: true pauses the inventory, false starts it. Set by
     * inventarioIniciado and PausarInventarioTask.
     */
    private boolean inventarioIniciado;
    /**
     * Last SearchreferenciaFragment passed to replaceFragment, used as the target for speech
     * recognition results.
     */
    SearchreferenciaFragment mSearchreferenciaFragment;
    /**
     * Request code that onActivityResult matches to recognise speech results.
     */
    public final int REQ_CODE_SPEECH_INPUT = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        appPreferences = new AppPreferences();
        mLinearLayoutinfosocket = findViewById(R.id.infosocket);
        mFab = findViewById(R.id.fab);
        // The button stays hidden until the reference download finishes, so no inventory can be
        // started on an incomplete table.
        mFab.setVisibility(View.GONE);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Pausing is only allowed when the stock table is empty, i.e. every saved count
                // has already been sent; otherwise a toast blocks it.
                if (inventarioIniciado) {

                    String[] projection = {"_id", "stock", "codigo", "fecha"};

                    // The empty selection returns every stock row; each row is a count still
                    // waiting for sync.
                    Cursor cursor = getContentResolver().query(
                            ReferenciaStockEntry.CONTENT_URI, projection, "", null, null);

                    Log.d(LOGTAG, "Hay " + cursor.getCount() + " referencias sin sicronizar");

                    // The cursor is closed in both branches before the UI action runs.
                    if (cursor.getCount() == 0) {
                        cursor.close();
                        pausarInventario();
                    } else {
                        cursor.close();
                        Toast.makeText(MainActivity.this, "No se puede pausar el inventario si hay referencias sin sicronizar", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Arrancar el inventario
                    arrancarInventario();

                }

            }
        });
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                        this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        // Links the drawer to the toolbar hamburger icon; syncState draws the icon to match the
        // drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        View header = navigationView.getHeaderView(0);

        TextView name = header.findViewById(R.id.usernameNavheadermain);
        // Shows the stored username in the navigation header.
        name.setText(appPreferences.get(this,"username"));

        mInventarionombre = header.findViewById(R.id.inventarionombre);
        mDivisionombre = header.findViewById(R.id.divisionnombre);
        mNumreferenciaslabel = header.findViewById(R.id.numrefereciaslabel);
        mNumreferencias = header.findViewById(R.id.numreferecias);
        mPorcenreferencia = header.findViewById(R.id.porcentajereferencias);
        mPorcenreferencialabel = header.findViewById(R.id.porcentajereferenciaslabel);
        mMaincontainer = findViewById(R.id.maincontainer);
        mMainprogress = findViewById(R.id.main_progress);
        mUpdateprogress = findViewById(R.id.updateprogress);

        // The progress view stays up until DescargarInforeferenciaTask ends. The wait flag is
        // raised before the sync service starts, so its first state 2 is never missed.
        showProgress(true);
        esperandoDescargareferencias = true;
        //Descargar info de la divison
        mDescargarInfodivisionTask = new DescargarInfodivisionTask(appPreferences.get(this,"token"),
                appPreferences.get(this,"division_id"));
        mDescargarInfodivisionTask.execute((Void) null);

        navigationView.setNavigationItemSelectedListener(this);

        // Fragment inicial
        replaceFragment(new InventariopausadoFragment());
        initSincroservice();
    }

    /**
     * Wires four callbacks onto the receiver, then registers it for local broadcasts before
     * starting the service, so broadcasts sent as the service starts have a listener.
     * Integer.parseInt throws NumberFormatException when the stored division id is not a number.
     */
    private void initSincroservice() {

        mSincroserviceReceiver = new SincroserviceReceiver();
        mSincroserviceReceiver.setOnSocketStateChange(new SincroserviceReceiver.OnSocketStateChange() {

            @Override
            public void run() {
                // State 1 marks the indicator with the success colour and sets isOnline; any other
                // state gives the error colour.
                if (mSincroserviceReceiver.mSocketState == 1) {
                    mLinearLayoutinfosocket.setBackgroundResource(R.color.success);
                    isOnline = true;

                } else {
                    mLinearLayoutinfosocket.setBackgroundResource(R.color.error);
                    isOnline = false;
                }
            }
        });

        mSincroserviceReceiver.setOnDataReceiveStateChange(new SincroserviceReceiver.OnDataReceiveStateChange() {

            @Override
            public void run() {
                // Only state 2 clears the wait flag, which ends the spin loop in
                // DescargarInforeferenciaTask.doInBackground; other states leave it waiting.
                if (mSincroserviceReceiver.mReceiveDataState == 2) {
                    esperandoDescargareferencias = false;
                }
            }
        });

        mSincroserviceReceiver.setOnUpdateReferenciaChange(new SincroserviceReceiver.OnUpdateReferenciaChange() {

            @Override
            public void run() {
                // Routes the received count either into the progress text or into a header
                // refresh.
                updateNumreferenciasdescargadas(mSincroserviceReceiver.mUpdateReferencia);
            }
        });

        mSincroserviceReceiver.setOnErrorAuth(new SincroserviceReceiver.OnErrorAuth() {

            @Override
            public void run() {
                errorAuth();
            }
        });

        // The service gets the environment, the division id as an int and the token as extras.
        mSincroserviceIntent = new Intent(this, Sincroservice.class)
                .putExtra("mEntorno", ((Application) getApplication()).getEntorno())
                .putExtra("mDivision", Integer.parseInt(appPreferences.get(this,"division_id")))
                .putExtra("mToken", appPreferences.get(this,"token"));
        // The action must match the one the service broadcasts; the default category is added to
        // the filter as well.
        IntentFilter filter = new IntentFilter("zalleria.inventariadofarmacias.BROADCAST");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mSincroserviceReceiver, filter);
        startService(mSincroserviceIntent);
    }

    /**
     * Drops the stored token, stops the sync service and opens the login screen; this activity is
     * not finished here.
     */
    private void errorAuth() {
        Log.d("MAIN", "RECIBIDO EN EL ERROAUTH FUNCION");
        appPreferences.set(MainActivity.this,"token",null);
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        if (mSincroserviceIntent != null) {
            stopService(mSincroserviceIntent);
        }
        startActivity(intent);
    }

    public void cancelarInventariarreferencia() {
        replaceFragment(new SearchreferenciaFragment());
    }

    /**
     * Shows the progress view; AddReferenciaTask hides it again in onPostExecute on both success
     * and failure.
     */
    public void guardarNuevareferencia(String codigo, String descripcion, String codigoean) {
        showProgress(true);
        AddReferenciaTask mAddReferenciaTask = new AddReferenciaTask(codigo,descripcion,
                codigoean, appPreferences.get(this,"division_id"),
                appPreferences.get(this,"token"));
        mAddReferenciaTask.execute((Void) null);
    }

    /**
     * Zero or positive stock is saved at once; a negative stock first needs confirmation, and
     * answering No only closes the dialog. referenciasiguiente is the id of the reference to open
     * next, with 0 meaning go back to search.
     */
    public void guardarInventariarreferencia(final JSONObject referencia, final int stock, final String fechaCaducidad, final int referenciasiguiente) {

        try {

            // getInt and getString throw if the JSON lacks _id or codigo, and the outer catch then
            // skips saving entirely.
            Log.d(LOGTAG, "guardarInventariarreferencia " + referencia.getInt("_id") + " " + referencia.getString("codigo")+" " + stock);

            // Means stock >= 0; for example 0 is saved directly and -1 asks first.
            if (stock > -1) {
                try {
                    guardarReferenciaycontinuar(referencia, stock, fechaCaducidad, referenciasiguiente);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                mAlertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.stocknegativo)
                        .setMessage(R.string.stocknegativo_confirmar)
                        .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    guardarReferenciaycontinuar(referencia, stock, fechaCaducidad, referenciasiguiente);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setCancelable(false)
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes the count in two steps: a new stock row for the sync queue, then the reference row's
     * state and modified expiry. After that it refreshes the header and moves to the next screen.
     * It throws if the JSON has no _id.
     */
    private void guardarReferenciaycontinuar(JSONObject referencia,
                                             int stock, String fechaCaducidad, int referenciasiguiente) throws Exception{


        //Nuevo stock
        ContentValues referenciaStockValues = new ContentValues();
        // The "codigo" column of the stock row holds the reference's _id, not its codigo string.
        referenciaStockValues.put("codigo", referencia.getInt("_id"));
        referenciaStockValues.put("stock", stock);
        referenciaStockValues.put("fecha", fechaCaducidad);
        // This row is what the FAB pause check counts as unsynced until it is removed from the
        // stock table.
        getContentResolver().insert(ReferenciaStockEntry.CONTENT_URI, referenciaStockValues);

        //Actualizar Referencia
        ContentValues referenciaUpdateValues = new ContentValues();
        referenciaUpdateValues.put("caducidadmodificada", fechaCaducidad);
        referenciaUpdateValues.put("estado", ReferenciaEntry.ESTADO_INVENTARIADO);

        // The row is addressed by appending its id to the URI, so the selection is left empty.
        getContentResolver().update(ContentUris.withAppendedId(ReferenciaEntry.CONTENT_URI,
                referencia.getInt("_id")), referenciaUpdateValues, "", new String[]{});

        // Refreshes the inventoried count and percentage now that one more reference is no longer
        // pending.
        cargarReferenciaspendientes();

        // A non-zero id opens the next reference directly; 0 returns to search.
        if(referenciasiguiente!=0) {
            seleccionadaReferencia(referenciasiguiente);
        }else{
            replaceFragment(new SearchreferenciaFragment());
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // A back press first closes an open drawer and only otherwise goes to the default
        // behaviour.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * While the reference download task is running, sync counts only update its progress label;
     * once it is done or absent, each update recomputes the header figures from the local table.
     */
    public void updateNumreferenciasdescargadas(int numreferencias) {

        if (mDescargarInforeferenciaTask != null && mDescargarInforeferenciaTask.getStatus() == AsyncTask.Status.RUNNING) {
            mDescargarInforeferenciaTask.addNumReferencias(numreferencias);
        } else {
            cargarReferenciaspendientes();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Both items open a dialog gated by typed text; other items only close the drawer.
        if (id == R.id.nav_cerrarsesion) {
            cerrarSesion();
        } else if (id == R.id.nav_config) {
            iraAjustes();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Asks for a typed value; a match wipes the session (token, division id, disconnection time),
     * deletes all local references, opens login, stops the sync service and finishes. A mismatch
     * shows a toast. The action is on the negative button labelled "Ir", and the positive
     * "Cancelar" only dismisses.
     */
    private void cerrarSesion() {

        // get passajustes view
        LayoutInflater li = LayoutInflater.from(MainActivity.this);
        View promptsView = li.inflate(R.layout.passajustes, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

        // set passajustes view to alertdialog builder
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = promptsView
                .findViewById(R.id.editTextDialogUserInput);

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton("Ir",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {

                                // The typed text must equal this fixed string exactly; the
                                // comparison is case-sensitive.
                                if(userInput.getText().toString().equals("ADMIN_PASSWORD_PLACEHOLDER")) {

                                    appPreferences.set(MainActivity.this, "token", null);
                                    appPreferences.set(MainActivity.this, "division_id", null);
                                    appPreferences.set(MainActivity.this, "desconexiontime", null);
                                    // References are deleted before leaving so the next login
                                    // starts with an empty table.
                                    borrarReferencias();
                                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    if (mSincroserviceIntent != null) {
                                        stopService(mSincroserviceIntent);
                                    }
                                    finish();
                                    //Sino
                                } else {
                                    Toast.makeText(MainActivity.this, "La contrase\u00f1a introducida es incorrecta", Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                }
                            }
                        })
                .setPositiveButton("Cancelar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Uses the same typed-value gate as cerrarSesion, but a match opens the system settings
     * screen. Request code 0 is not handled in onActivityResult.
     */
    private void iraAjustes() {

        // get passajustes view
        LayoutInflater li = LayoutInflater.from(MainActivity.this);
        View promptsView = li.inflate(R.layout.passajustes, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

        // set passajustes view to alertdialog builder
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = promptsView
                .findViewById(R.id.editTextDialogUserInput);

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton("Ir",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {

                                if(userInput.getText().toString().equals("ADMIN_PASSWORD_PLACEHOLDER")) {
                                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                                } else {
                                    Toast.makeText(MainActivity.this, "La contrase\u00f1a introducida es incorrecta", Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                }
                            }
                        })
                .setPositiveButton("Cancelar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * An empty selection deletes every reference row; the count is only logged.
     */
    public void borrarReferencias() {

        int deletedreferencias = getContentResolver().delete(
                ReferenciaEntry.CONTENT_URI, "", new String[]{});

        Log.d(LOGTAG, "Referencias borradas "+deletedreferencias);
    }
    /**
     * Shows inventoried = total − pending and its percentage. Example: total 3, pending 1 gives
     * ratio 0.333, round(33.3) = 33, 100 − 33 = 67, shown as "2 (67%)". With total 0 the double
     * division gives NaN, but that branch hides both views so it is never shown.
     */
    public void cargarReferenciaspendientes() {

        if (descargandoTodasreferencias) {
            return;
        }
        double referenciaspendientes = getNumReferenciasPendientes();
        double numreferencias = getNumReferencias();

        double porcentaje = referenciaspendientes / numreferencias;

        if(numreferencias > 0) {
            mPorcenreferencialabel.setVisibility(View.VISIBLE);
            // The cast to int drops the .0 from the double subtraction before it is concatenated.
            mPorcenreferencia.setText(((int) (numreferencias - referenciaspendientes)) + " (" + (100 - Math.round(porcentaje * 100)) + "%)");
            mPorcenreferencia.setVisibility(View.VISIBLE);
        }else{
            mPorcenreferencialabel.setVisibility(View.GONE);
            mPorcenreferencia.setVisibility(View.GONE);
        }
    }

    public void arrancarInventario() {
        // The task shows progress, posts to the server and on success switches to the started
        // state.
        new IniciarInventarioTask().execute((Void) null);
    }

    public void pausarInventario() {
        // The task sends the elapsed time since the stored start and, on success, returns to the
        // paused screen.
        new PausarInventarioTask().execute((Void) null);
    }

    /**
     * Opens the count screen for the reference with this local _id.
     */
    public void seleccionadaReferencia(int selectedReferencia) {
        try {
            replaceFragment(InventariarFragment.newInstance(selectedReferencia));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Current time in epoch milliseconds; it is stored at start and subtracted from at pause.
     */
    private long getHoraactual() {

        Calendar cal = Calendar.getInstance();
        return cal.getTime().getTime();
    }

    /**
     * Counts every reference row regardless of state.
     */
    public int getNumReferencias() {

        String[] projection = {"_id"};

        Cursor cursor = getContentResolver().query(ReferenciaContract.ReferenciaEntry.CONTENT_URI,
                projection, "", new String[]{}, null);

        int numreferencias = cursor.getCount();
        cursor.close();
        return numreferencias;
    }

    /**
     * Counts only rows whose estado equals ESTADO_PENDIENTE, passed as a text argument.
     */
    public int getNumReferenciasPendientes() {

        String[] projection = {"_id"};

        Cursor cursor = getContentResolver().query(ReferenciaContract.ReferenciaEntry.CONTENT_URI,
                projection, "estado=?", new String[]{""+ReferenciaEntry.ESTADO_PENDIENTE}, null);

        int numreferencias = cursor.getCount();
        cursor.close();
        return numreferencias;
    }

    /**
     * Posts an empty JSON body to iniciardivision/<division>. A 200 response switches to the
     * started state, 401 goes to errorAuth, and any other code logs the response and shows a
     * toast; progress is hidden after every branch.
     */
    class IniciarInventarioTask extends AsyncTask<Void, Void, Boolean> {

        HashMap<String,String> respuesta;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }
        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                JSONObject jsonObject = new JSONObject();
                respuesta = RestClient.post("iniciardivision/" + appPreferences.get(MainActivity.this,"division_id"),
                        jsonObject.toString(), appPreferences.get(MainActivity.this,"token"),
                        ((Application) getApplication()).getEntorno());

                return true;

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when the request throws, in which case respuesta is never assigned.
            return null;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if(respuesta.get("code").equalsIgnoreCase("200")) {
                inventarioIniciado();

            }else if(respuesta.get("code").equalsIgnoreCase("401")) {
                errorAuth();
            } else {
                Log.d(LOGTAG, respuesta.get("response"));
                Toast.makeText(MainActivity.this, R.string.arrancar, Toast.LENGTH_LONG).show();
            }
            showProgress(false);
        }
    }

    /**
     * Computes the elapsed milliseconds since the stored start time and posts them as "time" to
     * pausardivision/<division>. Example: start 1,000,000 and now 1,600,000 send 600000. A 200
     * response flips the FAB icon to play, clears the started flag, stores the elapsed time and
     * shows the paused fragment.
     */
    class PausarInventarioTask extends AsyncTask<Void, Void, Boolean> {

        HashMap<String,String> respuesta;
        long tiempodedicado;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }
        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // Long.parseLong throws when "iniciadoinventario" is missing or not numeric; the
                // catch then skips the request.
                long horainicial = Long.parseLong(appPreferences.get(MainActivity.this,"iniciadoinventario"));
                tiempodedicado = getHoraactual() - horainicial;

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("time",tiempodedicado);

                respuesta = RestClient.post("pausardivision/" + appPreferences.get(MainActivity.this,"division_id"),
                        jsonObject.toString(), appPreferences.get(MainActivity.this,"token"),
                        ((Application) getApplication()).getEntorno());

            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if(respuesta.get("code").equalsIgnoreCase("200")) {

                mFab.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                inventarioIniciado = false;

                Log.d(LOGTAG, "Tiempo dedicado: "+Long.toString(tiempodedicado));
                // Saved as text under "pausarinventario" so other screens can read the last
                // session length.
                appPreferences.set(MainActivity.this,"pausarinventario",Long.toString(tiempodedicado));

                replaceFragment(new InventariopausadoFragment());

            }else if(respuesta.get("code").equalsIgnoreCase("401")) {
                errorAuth();
            } else {
                Log.d(LOGTAG, respuesta.get("response"));
                Toast.makeText(MainActivity.this, R.string.pausar, Toast.LENGTH_LONG).show();
            }
            showProgress(false);
        }
    }

    /**
     * Substring search on code or description, over all references when the preference equals "1"
     * and otherwise over pending ones only. At most 200 rows are returned, and an empty result
     * offers to create a reference from the search text.
     */
    public ArrayList<JSONObject> buscarReferenciasportexto(String textobuscar) {

        Cursor cursor;
        String selection;
        String[] selectionArgs;

        if(appPreferences.get(this,"inventariarreferenciainventariada").equalsIgnoreCase(""+INVENTARIAR_REFERENCIAINVENTARIADA_SI)){
            selection = "codigo LIKE ? OR descripcion LIKE  ?";
            // Both placeholders get the same %text% pattern, so "ibu" matches any code or
            // description containing it.
            selectionArgs = new String[]{"%" + textobuscar + "%", "%" + textobuscar + "%"};
        }else{
            selection = "estado=? AND (codigo LIKE ? OR descripcion LIKE  ?)";
            selectionArgs = new String[]{""+ReferenciaEntry.ESTADO_PENDIENTE, "%" + textobuscar + "%", "%" + textobuscar + "%"};
        }



        cursor = getContentResolver().query(ReferenciaContract.ReferenciaEntry.CONTENT_URI,
                ReferenciaEntry.projection, selection, selectionArgs, null);

        ArrayList<JSONObject> arrayList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                try {
                    arrayList.add(cursorToReferenciaJSON(cursor));
                    //Limitar el numero de resultados
                    if (arrayList.size() == 200) {
                        break;
                    }
                } catch (Exception e) {
                    // A row that fails to convert is skipped, and the loop carries on with the
                    // next row.
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        if(arrayList.size() == 0){
            // addReferencia decides from the text whether it becomes the code or the description
            // of the new reference.
            addReferencia(textobuscar, "");
        }
        return arrayList;
    }

    /**
     * Prefix match on codigo after stripping leading zeros, e.g. "0012345" becomes the pattern
     * "12345%". Unlike the text search, it never offers to create a reference.
     */
    public ArrayList<JSONObject> buscarPorCodNac(String cod_nac,String origen) {
        // Each pass removes the first '0', which is the leading one because of the startsWith
        // check. An all-zero input ends up empty, and then the pattern "%" matches every code in
        // scope.
        while(cod_nac.startsWith("0")){
            cod_nac = cod_nac.replaceFirst("0","");
        }

        Cursor cursor;
        String selection;
        String[] selectionArgs;

        if(appPreferences.get(this,"inventariarreferenciainventariada").equalsIgnoreCase(""+INVENTARIAR_REFERENCIAINVENTARIADA_SI)){
            selection = "codigo LIKE ?";
            selectionArgs = new String[]{cod_nac + "%"};
        }else{
            selection = "estado=? AND codigo LIKE ?";
            selectionArgs = new String[]{""+ReferenciaEntry.ESTADO_PENDIENTE, cod_nac + "%"};
        }
        cursor = getContentResolver().query(ReferenciaContract.ReferenciaEntry.CONTENT_URI,
                ReferenciaEntry.projection, selection, selectionArgs, null);

        ArrayList<JSONObject> arrayList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                try {
                    arrayList.add(cursorToReferenciaJSON(cursor));
                    //Limitar el numero de resultados
                    if (arrayList.size() == 200) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return arrayList;
    }
    /**
     * Strips leading zeros and does a substring match on ean. If nothing matches and the code
     * starts with 847, it falls back to a national-code prefix search. notificar() runs when the
     * direct search finds rows or the fallback finds exactly one. The list is capped at 200, and
     * an empty result offers to create a reference with this EAN.
     */
    public ArrayList<JSONObject> buscarReferenciasporean(String ean) {
        Log.d(LOGTAG, "buscarReferenciasporean: " + ean);

        while(ean.startsWith("0")){
            ean = ean.replaceFirst("0","");
        }

        Log.d(LOGTAG, "buscarReferenciasporean: " + ean);

        Cursor cursor;
        String selection;
        String[] selectionArgs;

        if(appPreferences.get(this,"inventariarreferenciainventariada").equalsIgnoreCase(""+INVENTARIAR_REFERENCIAINVENTARIADA_SI)){
            selection = "ean LIKE ? ";
            selectionArgs = new String[]{"%" + ean + "%"};
        }else{
            selection = "estado=? AND ean LIKE ? ";
            selectionArgs = new String[]{""+ReferenciaEntry.ESTADO_PENDIENTE, "%" + ean + "%"};
        }



        cursor = getContentResolver().query(ReferenciaContract.ReferenciaEntry.CONTENT_URI,
                ReferenciaEntry.projection, selection, selectionArgs, null);

        ArrayList<JSONObject> arrayList = new ArrayList<>();

        /**
         * Si no encuentra nada y el codigo EAN empieza por 847,
         * intentar buscar por codigo Nacional (los seis digitos
         * anteriores al digito de control)
         */

        if (!cursor.moveToFirst() && ean.startsWith("847")) {

            // Takes the last 7 characters and keeps their first 6, dropping the check digit.
            // Example: "8470001234567" gives "1234567", then "123456".
            String cod_nac = ean.substring(ean.length() - 7, ean.length()).substring(0, 6);

            arrayList = buscarPorCodNac(cod_nac,ean);

            if(arrayList.size()==1){
                notificar();
            }

        }else if (cursor.getCount() > 0){
            notificar();
            do {
                try {
                    arrayList.add(cursorToReferenciaJSON(cursor));
                    //Limitar el numero de resultados
                    if (arrayList.size() == 200) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        Log.d(LOGTAG, "MainActivity num referencias " + arrayList.size());

        if(arrayList.size() == 0){
            // The EAN goes in as the third argument, so the new-reference form is prefilled with
            // it and code and description start empty.
            addReferencia("", ean );
        }
        return arrayList;
    }

    /**
     * Strips dots and parses the result. A positive int means the text is a code, and anything
     * else becomes the description. Examples: "712.345" gives 712345 and is used as the code;
     * "ibuprofeno" or a number too big for an int throws, is caught, leaves 0 and becomes the
     * description; "" skips parsing and becomes an empty description.
     */
    private void addReferencia(final String codigo, final String codEan) {

        int icodnac = 0;
        try{
            String cod_nac = codigo.replace(".","");
            if(cod_nac.length()> 0){
                icodnac = Integer.parseInt(cod_nac);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        final String finalCodigo;
        final String finalDescripcion;

        if(icodnac >0){
            finalCodigo = codigo;
            finalDescripcion = "";
        }else{
            finalCodigo = "";
            finalDescripcion = codigo;
        }
        // Answering Yes opens the add-reference form prefilled with the chosen fields; No only
        // closes the dialog.
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.addreferencia_title)
                .setMessage(R.string.addreferencia_msg)
                .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            iraAddReferencia(finalCodigo, finalDescripcion, codEan);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setCancelable(false)
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Opens AddReferenciaFragment with the code, description and EAN; any failure creating or
     * showing it is caught and logged.
     */
    private void iraAddReferencia(String finalCodigo, String finalDescripcion, String codEan) {

        try {
            replaceFragment(AddReferenciaFragment.newInstance(finalCodigo, finalDescripcion, codEan));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelarAddreferencia() { replaceFragment(new SearchreferenciaFragment());
    }

    /**
     * Without a next reference id it passes 0, so saving returns to the search screen.
     */
    public void guardarInventariarreferencia(JSONObject referencia, int stock, String fechaCaducidad) {
        guardarInventariarreferencia(referencia, stock, fechaCaducidad, 0);
    }


    /**
     * GETs division/<id>, and only code "200" counts as success. On success it fills the header
     * from resultado.inventario.nombre, resultado.division.nombre and resultado.numreferencias,
     * then starts the reference download task. A 401 clears the token and finishes into login;
     * other codes show a toast and hide progress.
     */
    public class DescargarInfodivisionTask extends AsyncTask<Void, Void, Boolean> {

        private final String mToken;
        private final String mDivision;
        private HashMap<String,String> mResponse;

        DescargarInfodivisionTask(String token, String division) {
            mToken = token;
            mDivision = division;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            mResponse = RestClient.get("division/"+mDivision, mToken,((Application)
                    getApplication()).getEntorno());
            return mResponse.get("code").equalsIgnoreCase("200");
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so the finished task is no longer referenced.
            mDescargarInfodivisionTask = null;
            Log.d(LOGTAG, mResponse.get("response"));
            if (success) {

                try {

                    JSONObject responsejson = new JSONObject(mResponse.get("response"));

                    mInventarionombre.setText(responsejson.getJSONObject("resultado").getJSONObject("inventario").getString("nombre"));
                    String division  = responsejson.getJSONObject("resultado").getJSONObject("division").getString("nombre");
                    // A blank or whitespace-only division name hides the view instead of showing
                    // empty text.
                    if(division.trim().length() > 0) {
                        mDivisionombre.setText(division);
                        mDivisionombre.setVisibility(View.VISIBLE);
                    }else{
                        mDivisionombre.setVisibility(View.GONE);
                    }

                    // The percentage stays hidden until cargarReferenciaspendientes has counts
                    // from the local table.
                    mPorcenreferencia.setVisibility(View.GONE);
                    mPorcenreferencialabel.setVisibility(View.GONE);

                    int numreferencias = responsejson.getJSONObject("resultado").getInt("numreferencias");
                    // A count of 0 hides both the number and its label.
                    if(numreferencias > 0) {
                        mNumreferencias.setText(numreferencias + "");
                        mNumreferencias.setVisibility(View.VISIBLE);
                        mNumreferenciaslabel.setVisibility(View.VISIBLE);
                    }else{
                        mNumreferencias.setVisibility(View.GONE);
                        mNumreferenciaslabel.setVisibility(View.GONE);
                    }

                    // Started only after the header parse succeeds, so a JSON error here skips the
                    // download wait entirely.
                    mDescargarInforeferenciaTask = new DescargarInforeferenciaTask();
                    mDescargarInforeferenciaTask.execute((Void) null);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                if(mResponse.get("code").equalsIgnoreCase("401")){
                    appPreferences.set(MainActivity.this,"token",null);
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }else{
                    Toast.makeText(MainActivity.this, R.string.error_ws, Toast.LENGTH_LONG).show();
                    showProgress(false);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task also releases the progress view.
            mDescargarInfodivisionTask = null;
            showProgress(false);
        }
    }

    /**
     * Copies eleven named columns into a JSON object, so the cursor's projection must include all
     * of them. The searches here pass ReferenciaEntry.projection.
     */
    public static JSONObject cursorToReferenciaJSON(Cursor cursor) throws Exception {

        JSONObject json = new JSONObject();
        json.put("_id", cursor.getInt(cursor.getColumnIndex("_id")));
        json.put("codigo", cursor.getString(cursor.getColumnIndex("codigo")));
        json.put("ean", cursor.getString(cursor.getColumnIndex("ean")));
        json.put("descripcion", cursor.getString(cursor.getColumnIndex("descripcion")));
        json.put("laboratorio", cursor.getString(cursor.getColumnIndex("laboratorio")));
        json.put("categoria", cursor.getString(cursor.getColumnIndex("categoria")));
        json.put("stockesperado", cursor.getInt(cursor.getColumnIndex("stockesperado")));
        json.put("stockreal", cursor.getInt(cursor.getColumnIndex("stockreal")));
        json.put("estado", cursor.getInt(cursor.getColumnIndex("estado")));
        json.put("caducidad", cursor.getString(cursor.getColumnIndex("caducidad")));
        json.put("caducidadmodificada", cursor.getString(cursor.getColumnIndex("caducidadmodificada")));

        return json;
    }

    public boolean mostrarStock() {
        // True only when the stored "mostrarstock" value equals "1", ignoring case.
        return appPreferences.get(this, "mostrarstock").equalsIgnoreCase(MOSTRARSTOCK_SI+"");
    }

    /**
     * Keeps the progress view up while the sync service downloads references. The background
     * thread loops until the receiver clears the wait flag, and onPostExecute then releases the
     * screen and shows the FAB.
     */
    public class DescargarInforeferenciaTask extends AsyncTask<Void, Void, Boolean> {

        private int mNumReferencias = 0;

        /**
         * Stores the latest count rather than adding to it. The label update is posted to the UI
         * thread because the view may only be touched there.
         */
        public void addNumReferencias(final int numreferencias) {
            mNumReferencias = numreferencias;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mUpdateprogress.setText("Descargadas "+mNumReferencias+" referencias");
                }
            });

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the wait starts, replacing any earlier progress text.
            mUpdateprogress.setText("Descargando referencias, este proceso puede tardar");
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Espera activa hasta que el servicio termine de recibir las referencias
            while (esperandoDescargareferencias) {

            }
            return true;

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // Lowering this lets cargarReferenciaspendientes run again, including the call just
            // below.
            descargandoTodasreferencias = false;
            mUpdateprogress.setText("");

            // The FAB becomes visible, and an inventory can be started, after the download ends
            // with the flag lowered, or when the division fetch fails and the screen is released
            // with the error toast.
            if (!esperandoDescargareferencias) {
                // Computes the header figures from the now-filled table before the FAB allows
                // starting.
                cargarReferenciaspendientes();
                mFab.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(MainActivity.this, R.string.error_ws, Toast.LENGTH_LONG).show();
            }
            showProgress(false);
        }
    }

    /**
     * Shows the progress UI and hides the main container.
     */
    private void showProgress(final boolean show) {
        // Swaps the main container and the progress view with a short fade. Visibility is set both
        // before the animation and again when it ends, so each view ends in the right state.
        // Example: show=true fades the container to alpha 0 and GONE and the progress to alpha 1
        // and VISIBLE.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mMaincontainer.setVisibility(show ? View.GONE : View.VISIBLE);
        mMaincontainer.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mMaincontainer.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        mMainprogress.setVisibility(show ? View.VISIBLE : View.GONE);
        mMainprogress.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mMainprogress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Every screen change stops the scanner, hides the FAB, hides the keyboard unless the target
     * is InventariarFragment, and clears the reader callback. It also remembers a new search
     * fragment for speech input, then commits with commitAllowingStateLoss, which does not throw
     * after state is saved but may drop the change.
     */
    private void replaceFragment(Fragment fragment) {

        stopScan();
        mFab.setVisibility(View.GONE);
        try {
            // The check is on the class name text, so any class whose name contains
            // "InventariarFragment" keeps the keyboard open.
            if (!fragment.getClass().getName().contains("InventariarFragment")) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No fragment transaction is started once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        Log.d(LOGTAG, "MainActivity new fragment: " + fragment.getClass().getName());
        // The reader callback is cleared here; the new fragment must set its own to receive scans.
        setOnReader(null);
        if (fragment instanceof SearchreferenciaFragment) {
            mSearchreferenciaFragment = (SearchreferenciaFragment) fragment;
        }
        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        // Stops the sync service and unregisters the receiver so no callbacks reach this destroyed
        // activity's views.
        if (mSincroserviceIntent != null) {
            stopService(mSincroserviceIntent);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSincroserviceReceiver);
        // Clears the keep-screen-on window flag before the activity is destroyed.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    /**
     * Showing google speech input dialog
     * */

    public void promptSpeechInput(){
        // Launches the system recognizer for a single result with the search prompt; a device with
        // no recognizer raises ActivityNotFoundException, which shows a toast instead.
        try{
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    "es-ES");
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                    getString(R.string.searchreferencias));
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        }catch (ActivityNotFoundException a) {
            Toast.makeText(this, getString(R.string.speech_not_supported),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receiving speech input
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the speech request code is handled. The first recognised phrase goes to the last
        // search fragment, and results are dropped when none has been shown.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    // replaceFragment keeps the search fragment last shown here.
                    if(mSearchreferenciaFragment != null) {
                        mSearchreferenciaFragment.updateEditText(result.get(0));
                    }
                }
                break;
            }

        }
    }

    /**
     * Switches to the started state: pause icon, flag set, start time stored, and a fresh search
     * screen opened.
     */
    private void inventarioIniciado() {
        mFab.setImageResource(R.drawable.ic_pause_white_48dp);
        inventarioIniciado = true;

        // Stored as epoch-millisecond text; PausarInventarioTask parses it back to compute the
        // elapsed time.
        appPreferences.set(MainActivity.this,"iniciadoinventario",""+getHoraactual());

        mSearchreferenciaFragment = new SearchreferenciaFragment();
        replaceFragment(mSearchreferenciaFragment);

    }

    /**
     * Posts codigo, descripcion and ean to addreferencia/<division>. On 200 it inserts the
     * returned reference locally using the server id and estado, with the other fields blank. The
     * UI then searches for the new code and opens it when exactly one row matches, otherwise it
     * returns to search.
     */
    public class AddReferenciaTask extends AsyncTask<Void, Void, Boolean> {

        private String mCodigo;
        private String mDescripcion;
        private String mCodean;
        private String mDivision;
        private String mToken;


        AddReferenciaTask(String codigo, String descripcion, String codigoean,
                          String division,String token) {

            mCodigo = codigo;
            mDescripcion = descripcion;
            mCodean = codigoean;
            mDivision = division;
            mToken = token;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mUpdateprogress.setText("");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {

                JSONObject data = new JSONObject();
                data.put("codigo",mCodigo);
                data.put("descripcion", mDescripcion);
                data.put("ean",mCodean);

                Log.d(LOGTAG, "MainActivity "+data.toString());

                HashMap<String, String> mResponse = RestClient.post("addreferencia/"+
                        mDivision, data.toString(), mToken,((Application)
                        getApplication()).getEntorno());

                if(mResponse.get("code").equalsIgnoreCase("200")) {

                    Log.d(LOGTAG, "MainActivity "+mResponse.get("response"));

                    JSONObject responsejson = new JSONObject(mResponse.get("response"));

                    JSONObject jsonReferencia = responsejson.getJSONObject("referencia");

                    ContentValues values = new ContentValues();
                    // The local _id is taken from the server's id so later syncs and stock rows
                    // refer to the same reference.
                    values.put("_id", jsonReferencia.getInt("id"));
                    values.put("codigo", jsonReferencia.getString("codigo"));
                    values.put("ean",  jsonReferencia.getString("ean"));
                    values.put("descripcion",  jsonReferencia.getString("descripcion"));
                    values.put("laboratorio",  "");
                    values.put("categoria",  "");
                    values.put("stockesperado",  "");
                    values.put("stockreal",  0);
                    values.put("estado",  jsonReferencia.getInt("estado"));
                    values.put("caducidad",  "");
                    values.put("caducidadmodificada",  "");

                    getContentResolver().insert(ReferenciaEntry.CONTENT_URI,values);
                    return true;
                } else {
                    // Non-200 responses leave the local table unchanged.
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            if (success) {
                Toast.makeText(MainActivity.this, R.string.addreferencia_ok, Toast.LENGTH_LONG).show();

                /*
                Buscar la referencia añadida y abrirla si es la unica encontrada
                 */
                ArrayList<JSONObject> referencias = buscarReferenciasportexto(mCodigo);
                if(referencias.size() == 1) {
                    try {
                        seleccionadaReferencia(referencias.get(0).getInt("_id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    cancelarAddreferencia();
                }

            } else {
                Toast.makeText(MainActivity.this, R.string.error_ws, Toast.LENGTH_LONG).show();
                replaceFragment(new SearchreferenciaFragment());

            }

            // Releases the progress view shown by guardarNuevareferencia on both outcomes.
            showProgress(false);
        }
    }
}
