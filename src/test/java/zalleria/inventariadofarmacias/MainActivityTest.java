/*
 * End-to-end Robolectric tests of MainActivity and its fragments, run against the backend and
 * database helpers of PruebaConBackend. They cover the header and progress indicator while the
 * division downloads, and starting and pausing the inventory. They also cover counting a
 * reference, scanning from one reference to the next, adding a reference that is not found, the
 * administrator password prompt and the three ways to search. Most tests begin with
 * inventarioIniciado, which taps the FAB and waits for the search fragment. Dialog buttons are
 * followed by an idle of the main looper so their posted work runs before the assertions.
 */
package zalleria.inventariadofarmacias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zalleria.inventariadofarmacias.data.ReferenciaContract.ReferenciaEntry;
import zalleria.inventariadofarmacias.data.ReferenciaStockContract.ReferenciaStockEntry;
import zalleria.inventariadofarmacias.service.BroadcastNotifier;
import zalleria.inventariadofarmacias.fragments.AddReferenciaFragment;
import zalleria.inventariadofarmacias.fragments.InventariarFragment;
import zalleria.inventariadofarmacias.fragments.InventariopausadoFragment;
import zalleria.inventariadofarmacias.fragments.SearchreferenciaFragment;

public class MainActivityTest extends PruebaConBackend {

    private static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialogo() {
        // Returns the most recently shown dialog, cast to the AppCompat AlertDialog the activity
        // builds.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pulsar(AlertDialog dialogo, int boton) {
        dialogo.getButton(boton).performClick();
        // Idling the main looper runs whatever the button click posted before the caller checks
        // anything.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private MainActivity inventarioIniciado() throws Exception {
        MainActivity activity = abrirMain();
        // The FAB starts the inventory, and the search fragment only appears once that start has
        // been processed.
        activity.mFab.performClick();
        esperar(() -> fragmento(activity) instanceof SearchreferenciaFragment);
        return activity;
    }

    private static void buscar(MainActivity activity, String texto) {
        EditText campo = activity.findViewById(R.id.textobuscar);
        campo.setText(texto);
        // Fires the same IME search action that SearchreferenciaFragment listens for.
        campo.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void cabeceraYProgresoHastaQueElServicioDescarga() throws Exception {
        sesionIniciada();
        prefs.set(app, "division_id", "11");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The header fills in from a background request, so the test waits for the inventory name
        // first.
        esperar(() -> texto(activity, R.id.inventarionombre).length() > 0);

        assertEquals("Inventario anual 2026", texto(activity, R.id.inventarionombre));
        assertEquals("Mostrador", texto(activity, R.id.divisionnombre));
        assertEquals("12", texto(activity, R.id.numreferecias));
        assertEquals("farmacia", texto(activity, R.id.usernameNavheadermain));
        // Until the service reports the download, the progress view is shown and the FAB is
        // hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_progress).getVisibility());
        assertFalse(activity.mFab.isShown());

        // Runs the service the activity asked to start, so the download happens here and the
        // reference table fills with 12 rows.
        arrancarServicio(shadowOf(app).getNextStartedService());
        esperar(() -> activity.mFab.isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.main_progress).getVisibility());
        // Nothing has been counted yet, which gives 0 of 12 references and 0%.
        assertEquals("0 (0%)", texto(activity, R.id.porcentajereferencias));
        assertEquals(12, filas(ReferenciaEntry.CONTENT_URI));
    }

    @Test
    public void laDescargaTerminadaAntesQueLaCabeceraTambienLibera() throws Exception {
        sesionIniciada();
        prefs.set(app, "division_id", "11");
        List<Runnable> retenidas = new ArrayList<>();
        // Background tasks are queued instead of run, so the header request stays pending while
        // the finished-download broadcast arrives first.
        ShadowPausedAsyncTask.overrideExecutor(retenidas::add);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // El servicio acaba su primera sincronización antes de que llegue la cabecera
        new BroadcastNotifier(app).broadcastIntentReceiveinfoState(2);
        // Delivers the broadcast before any of the held tasks has run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.overrideExecutor(tarea -> new Thread(tarea).start());
        // Releases the held tasks on real threads. The FAB must still appear even though the
        // download ended before the header arrived.
        retenidas.forEach(tarea -> new Thread(tarea).start());
        esperar(() -> activity.mFab.isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.main_progress).getVisibility());
    }

    @Test
    public void unErrorAlDescargarLaDivisionQuitaElProgreso() throws Exception {
        sesionIniciada();
        // The test expects the service error toast when loading this division, with the progress
        // view removed.
        prefs.set(app, "division_id", "99");
        ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class).setup();
        esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.error_ws), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, controlador.get().findViewById(R.id.main_progress).getVisibility());

        // Cerrada, ya no atiende los avisos del servicio
        controlador.pause().stop().destroy();
        // The activity is already destroyed, so this broadcast must leave the token in place; the
        // final assertion checks that it does.
        new BroadcastNotifier(app).broadcastIntentErrorAuth();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(prefs.get(app, "token"));
    }

    @Test
    public void arrancaYPausaSoloConTodoSincronizado() throws Exception {
        MainActivity activity = inventarioIniciado();
        // Starting records an iniciardivision action for division 11 in the backend's activity
        // log, and the FAB switches to the pause icon.
        assertEquals("iniciardivision", backend.actividad.get(0).get("accion"));
        assertEquals(11, backend.actividad.get(0).get("division"));
        assertEquals(R.drawable.ic_pause_white_48dp, shadowOf(activity.mFab.getDrawable()).getCreatedFromResId());
        assertTrue(activity.mFab.isShown());

        // A counted reference waits in the stock table until it is synced, and while it waits,
        // pausing is refused.
        activity.guardarInventariarreferencia(local(101), 2, "");
        activity.mFab.performClick();
        assertEquals("No se puede pausar el inventario si hay referencias sin sicronizar", ShadowToast.getTextOfLatestToast());
        assertTrue(fragmento(activity) instanceof SearchreferenciaFragment);

        // Once the stock row has been synced and removed, the pause is accepted.
        esperar(() -> filas(ReferenciaStockEntry.CONTENT_URI) == 0);
        activity.mFab.performClick();
        esperar(() -> fragmento(activity) instanceof InventariopausadoFragment);
        Map<String, Object> pausa = backend.actividad.get(1);
        assertEquals("pausardivision", pausa.get("accion"));
        // The pause time the backend received is the same value stored under pausarinventario.
        assertEquals(String.valueOf(pausa.get("time")), prefs.get(app, "pausarinventario"));
        assertEquals(R.drawable.ic_play_arrow_white_48dp, shadowOf(activity.mFab.getDrawable()).getCreatedFromResId());
    }

    private JSONObject filaStock(int referencia) throws Exception {
        // Reads the one stock row for a reference code. Column 2 is the units and column 3 the
        // expiry, following the order of ReferenciaStockEntry.projection.
        try (Cursor cursor = app.getContentResolver().query(ReferenciaStockEntry.CONTENT_URI,
                ReferenciaStockEntry.projection, "codigo = ?", new String[]{"" + referencia}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return new JSONObject().put("stock", cursor.getInt(2)).put("fecha", cursor.getString(3));
        }
    }

    @Test
    public void cuentaUnaReferencia() throws Exception {
        MainActivity activity = inventarioIniciado();
        buscar(activity, "Ibuprofeno");
        abierta(activity, "712345");
        assertEquals("Ibuprofeno 600 mg 40 comprimidos", texto(activity, R.id.descripcion));
        assertEquals("Analgésicos", texto(activity, R.id.categoria));
        assertEquals("Laboratorios Norte", texto(activity, R.id.laboratorio));
        assertEquals("Stock: 12", texto(activity, R.id.stockesperado));
        assertEquals("05-2027", texto(activity, R.id.fechacaducidad));

        EditText unidades = activity.findViewById(R.id.numberpicker);
        // The picker starts at 1, so two increments and one decrement leave 2.
        activity.findViewById(R.id.btnmas).performClick();
        activity.findViewById(R.id.btnmas).performClick();
        activity.findViewById(R.id.btnmenos).performClick();
        assertEquals("2", unidades.getText().toString());
        // A count of 150 asks for confirmation, and declining it puts the field back to 1.
        unidades.setText("150");
        assertEquals("¿Confirma 150 unidades?", ((TextView) dialogo().findViewById(android.R.id.message)).getText().toString());
        pulsar(dialogo(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", unidades.getText().toString());
        unidades.setText("");
        // An empty count is rejected with a field error on the picker, and nothing is written to
        // the stock table.
        activity.findViewById(R.id.guardar).performClick();
        assertEquals(app.getString(R.string.unidades), unidades.getError().toString());
        assertEquals(0, filas(ReferenciaStockEntry.CONTENT_URI));
        unidades.setText("3");

        EditText caducidad = activity.findViewById(R.id.fechacaducidad);
        // The expiry field stays read-only until its edit button is tapped.
        assertFalse(caducidad.isEnabled());
        activity.findViewById(R.id.editarfechacaducidad).performClick();
        assertTrue(caducidad.isEnabled());
        // Month 13 and a missing month are both refused with error_fecha and nothing is saved.
        for (String mala : new String[]{"13-2027", "-2027"}) {
            caducidad.setText(mala);
            activity.findViewById(R.id.guardar).performClick();
            assertEquals(app.getString(R.string.error_fecha), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, filas(ReferenciaStockEntry.CONTENT_URI));

        // Junio de 2027 elegido en el selector de mes
        ((InventariarFragment) fragmento(activity)).onDateSet(2027, 5);
        // onDateSet takes a zero-based month, so 5 is shown as 06 in the month-year field.
        assertEquals("06-2027", caducidad.getText().toString());
        activity.findViewById(R.id.guardar).performClick();
        esperar(() -> fragmento(activity) instanceof SearchreferenciaFragment);
        // The stock row keeps the expiry as year-month, the reverse of the on-screen format, and
        // the local reference moves to estado 2.
        assertEquals(3, filaStock(101).getInt("stock"));
        assertEquals("2027-06", filaStock(101).getString("fecha"));
        assertEquals(2, local(101).getInt("estado"));
        assertEquals("2027-06", local(101).getString("caducidadmodificada"));
        // One of twelve counted is about 8.3%, shown as 8%.
        assertEquals("1 (8%)", texto(activity, R.id.porcentajereferencias));

        // La búsqueda solo da pendientes, salvo que el inventario permita volver a contar
        buscar(activity, "Ibuprofeno");
        // With re-counting off, the counted reference no longer matches, so the no-results dialog
        // offers to add it instead.
        assertEquals(app.getString(R.string.addreferencia_title),
                ((TextView) dialogo().findViewById(R.id.alertTitle)).getText().toString());
        pulsar(dialogo(), DialogInterface.BUTTON_NEGATIVE);
        prefs.set(app, "inventariarreferenciainventariada", "1");
        // Turning re-counting on lets the same search open the reference again, showing the units
        // counted before.
        buscar(activity, "Ibuprofeno");
        abierta(activity, "712345");
        assertEquals("Referencia inventariada, unidades: 3", texto(activity, R.id.referenciainventariada));
    }

    @Test
    public void alEscanearLaSiguienteGuardaLaActualYLaAbre() throws Exception {
        MainActivity activity = inventarioIniciado();
        buscar(activity, "Omeprazol");
        abierta(activity, "654321");
        ((EditText) activity.findViewById(R.id.numberpicker)).setText("-2");
        // A negative count asks for confirmation, and declining saves nothing.
        activity.findViewById(R.id.guardar).performClick();
        assertEquals(app.getString(R.string.stocknegativo_confirmar),
                ((TextView) dialogo().findViewById(android.R.id.message)).getText().toString());
        pulsar(dialogo(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, filas(ReferenciaStockEntry.CONTENT_URI));

        // Sin unidades la lectura no guarda ni cambia de referencia
        ((EditText) activity.findViewById(R.id.numberpicker)).setText("");
        // The scan types another reference's EAN; with no units entered, the screen stays on the
        // open reference.
        Escaner.teclear(activity, "8412345000048");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, filas(ReferenciaStockEntry.CONTENT_URI));
        assertEquals("654321", texto(activity, R.id.codigo));

        ((EditText) activity.findViewById(R.id.numberpicker)).setText("4");
        // With 4 units entered, the scan saves the open reference, 103 in the local table, and
        // then opens the scanned one.
        Escaner.teclear(activity, "8412345000048");
        abierta(activity, "223344");
        assertEquals(4, filaStock(103).getInt("stock"));
        assertEquals(2, local(103).getInt("estado"));

        // Cancel returns to the search screen without counting; local(105) stays at estado 1.
        activity.findViewById(R.id.cancelar).performClick();
        esperar(() -> fragmento(activity) instanceof SearchreferenciaFragment);
        assertEquals(1, local(105).getInt("estado"));
    }

    /** Una búsqueda sin resultados ofrece añadir la referencia, y se acepta. */
    private static void anadirTrasBuscar(MainActivity activity, String texto) {
        buscar(activity, texto);
        pulsar(dialogo(), DialogInterface.BUTTON_POSITIVE);
        // Also waits for the fragment's view, because the test reads its fields straight after.
        esperar(() -> fragmento(activity) instanceof AddReferenciaFragment && fragmento(activity).getView() != null);
    }

    @Test
    public void anadeUnaReferenciaQueNoSeEncuentra() throws Exception {
        MainActivity activity = inventarioIniciado();
        anadirTrasBuscar(activity, "Colirio niños");
        // A text search fills the description and leaves the code empty.
        assertEquals("", texto(activity, R.id.codigo));
        assertEquals("Colirio niños", texto(activity, R.id.descripcion));

        ((EditText) activity.findViewById(R.id.codigo)).setText("99887");
        activity.findViewById(R.id.guardar).performClick();
        // A five-digit code is refused with addreferencia_error_codigo, and the six-digit one that
        // follows is accepted.
        assertEquals(app.getString(R.string.addreferencia_error_codigo), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.codigo)).setText("998877");
        activity.findViewById(R.id.guardar).performClick();
        abierta(activity, "998877");
        assertEquals("Colirio niños", texto(activity, R.id.descripcion));
        int id;
        // The new row's local _id is the key under which the backend recorded the reference, with
        // its code, division and description.
        try (Cursor cursor = app.getContentResolver().query(ReferenciaEntry.CONTENT_URI, null, "codigo = ?", new String[]{"998877"}, null)) {
            cursor.moveToFirst();
            id = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        Map<String, Object> nueva = backend.referencia(id);
        assertEquals("998877", nueva.get("codigo"));
        assertEquals(11, nueva.get("division"));
        assertEquals("Colirio niños", nueva.get("descripcion"));
        assertEquals(app.getString(R.string.addreferencia_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unCodigoNumericoSinCoincidenciasSeOfreceComoCodigo() throws Exception {
        MainActivity activity = inventarioIniciado();
        // A numeric text, dot included, is offered as the code instead of as the description.
        anadirTrasBuscar(activity, "111.222");
        assertEquals("111.222", texto(activity, R.id.codigo));
        assertEquals("", texto(activity, R.id.descripcion));
    }

    private void pedirPassword(MainActivity activity, int opcion, String password) {
        NavigationView menu = activity.findViewById(R.id.nav_view);
        // Calls the menu handler directly instead of opening the drawer.
        activity.onNavigationItemSelected(menu.getMenu().findItem(opcion));
        AlertDialog dialogo = dialogo();
        ((EditText) dialogo.findViewById(R.id.editTextDialogUserInput)).setText(password);
        // The password is submitted with this dialog's negative button.
        pulsar(dialogo, DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void ajustesYCierreDeSesionPidenLaPasswordDeAdministrador() throws Exception {
        MainActivity activity = abrirMain();
        pedirPassword(activity, R.id.nav_config, "1234");
        // A wrong password shows the error toast and opens nothing.
        assertEquals("La contraseña introducida es incorrecta", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        pedirPassword(activity, R.id.nav_config, "ADMIN_PASSWORD_PLACEHOLDER");
        // The administrator password opens the system settings screen.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        pedirPassword(activity, R.id.nav_cerrarsesion, "1234");
        assertFalse(activity.isFinishing());
        pedirPassword(activity, R.id.nav_cerrarsesion, "ADMIN_PASSWORD_PLACEHOLDER");
        // Logging out with the administrator password finishes the activity and opens the login
        // screen. It also clears the token and the division and empties the references table.
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(prefs.get(app, "token"));
        assertNull(prefs.get(app, "division_id"));
        assertEquals(0, filas(ReferenciaEntry.CONTENT_URI));
    }

    @Test
    public void buscaPorTextoPorVozYPorCodigoDeBarras() throws Exception {
        MainActivity activity = inventarioIniciado();

        buscar(activity, "comprimidos");
        SearchreferenciaFragment busqueda = (SearchreferenciaFragment) fragmento(activity);
        androidx.recyclerview.widget.RecyclerView lista = activity.findViewById(R.id.listareferencias);
        // The text comprimidos matches two references, so a list is shown instead of one reference
        // being opened.
        assertEquals(2, lista.getAdapter().getItemCount());
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 1000);
        // Row 1 shows the code followed by the description, and tapping it opens that reference.
        View fila = lista.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("712346 Paracetamol 1 g 40 comprimidos", ((TextView) fila.findViewById(R.id.text)).getText().toString());
        fila.performClick();
        abierta(activity, "712346");

        activity.cancelarInventariarreferencia();
        // Cancelling puts back a new search fragment, so the wait checks for an instance other
        // than the earlier one.
        esperar(() -> fragmento(activity) instanceof SearchreferenciaFragment && fragmento(activity) != busqueda);
        activity.findViewById(R.id.voz).performClick();
        Intent voz = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voz.getAction());
        ArrayList<String> dicho = new ArrayList<>();
        dicho.add("comprimidos");
        // Returns the recognizer result as if the speech activity had answered. The text fills the
        // field and the same two matches are listed again.
        shadowOf(activity).receiveResult(voz, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, dicho));
        assertEquals("comprimidos", texto(activity, R.id.textobuscar));
        assertEquals(2, ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.listareferencias)).getAdapter().getItemCount());

        // An EAN with a single match opens its reference directly.
        Escaner.teclear(activity, "8470001234563");
        abierta(activity, "123456");
    }
}
