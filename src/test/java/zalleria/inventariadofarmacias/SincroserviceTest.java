/*
 * Drives Sincroservice against the stub backend by starting it with an intent carrying the
 * environment, division 11 and a token. Progress is read through a SincroserviceReceiver
 * registered for the app's local broadcast. Results are checked in the content provider, in the
 * requests and rows the backend records, and in the preferences. The cases cover sending a stored
 * count and downloading every page, a page that fails, a second start replacing the timer,
 * renewing a rejected token with the stored credentials, and opening the login screen when renewal
 * fails.
 */
package zalleria.inventariadofarmacias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import zalleria.inventariadofarmacias.data.ReferenciaContract.ReferenciaEntry;
import zalleria.inventariadofarmacias.data.ReferenciaStockContract.ReferenciaStockEntry;
import zalleria.inventariadofarmacias.service.Sincroservice;
import zalleria.inventariadofarmacias.service.SincroserviceReceiver;
import zalleria.inventariadofarmacias.utils.RestClient;

public class SincroserviceTest extends PruebaConBackend {

    /**
     * The token goes through untouched, and arrancarServicio keeps the controller so teardown can
     * close the service's socket and destroy it.
     */
    private void arrancar(String token) {
        arrancarServicio(new Intent(app, Sincroservice.class).putExtra("mEntorno", Application.PRODUCTIVO)
                .putExtra("mDivision", 11).putExtra("mToken", token));
    }

    /**
     * The receiver is registered with LocalBroadcastManager, so it only sees broadcasts sent
     * in-process through that manager; the filter also accepts the default category.
     */
    private SincroserviceReceiver receptor() {
        SincroserviceReceiver receiver = new SincroserviceReceiver();
        IntentFilter filter = new IntentFilter("zalleria.inventariadofarmacias.BROADCAST");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return receiver;
    }

    @Test
    public void enviaLoPendienteYDescargaTodasLasPaginas() throws Exception {
        sesionIniciada();
        SincroserviceReceiver receiver = receptor();
        List<Integer> descargadas = new ArrayList<>();
        // Each update notification records the receiver's mUpdateReferencia. With 12 references
        // spread over three pages, the list is expected to include 5, 10 and 12.
        receiver.setOnUpdateReferenciaChange(() -> descargadas.add(receiver.mUpdateReferencia));
        // A pending count for reference 101 in the stock table; the sync must send it to the
        // backend and leave the table empty.
        ContentValues stock = new ContentValues();
        stock.put("codigo", 101);
        stock.put("stock", 4);
        stock.put("fecha", "2027-01");
        app.getContentResolver().insert(ReferenciaStockEntry.CONTENT_URI, stock);

        arrancar(prefs.get(app, "token"));
        esperar(() -> receiver.mReceiveDataState == 2);

        assertEquals(0, filas(ReferenciaStockEntry.CONTENT_URI));
        // On the backend the sent count becomes stockreal 4 and estado 2, and the local fecha
        // becomes caducidadactualizada.
        Map<String, Object> contada = backend.referencia(101);
        assertEquals(4, contada.get("stockreal"));
        assertEquals(2, contada.get("estado"));
        assertEquals("2027-01", contada.get("caducidadactualizada"));
        assertEquals(12, filas(ReferenciaEntry.CONTENT_URI));
        assertTrue(descargadas.containsAll(Arrays.asList(5, 10, 12)));
        // The first request carries desconexiontime 0000-00-00_00:00:00 and no page parameter;
        // pages 2 and 3 repeat it with &page=N appended.
        String referencias = "GET /api/referencias/11?desconexiontime=0000-00-00_00:00:00";
        assertTrue(backend.peticiones.contains(referencias));
        assertTrue(backend.peticiones.contains(referencias + "&page=2"));
        assertTrue(backend.peticiones.contains(referencias + "&page=3"));
        // desconexiontime is stored after the download, not by the time the receiver reports state
        // 2, so the test waits until it matches the counted row's updated_at on the server.
        esperar(() -> contada.get("updated_at").equals(prefs.get(app, "desconexiontime")));
        // The local row merges the count that was sent with catalogue fields downloaded from the
        // backend, such as categoria and caducidad.
        assertEquals(4, local(101).getInt("stockreal"));
        assertEquals(2, local(101).getInt("estado"));
        assertEquals("Analgésicos", local(101).getString("categoria"));
        assertEquals("2027-05", local(101).getString("caducidad"));
        assertEquals("2027-01", local(101).getString("caducidadmodificada"));
    }

    @Test
    public void unaPaginaConErrorSeDejaParaLaSiguienteSincronizacion() throws Exception {
        // The stub ignores the token, sends an empty first page that announces two pages, and
        // answers page 2 with 500. The test only requires that the receiver still reaches state 2
        // despite the failed page.
        RestClient.BASEULR_PRODUCTIVO = servidor(ruta -> ruta.contains("page=2") ? new Object[]{500, null}
                : new Object[]{200, "{\"referencias\":[],\"totalpages\":2}"});
        SincroserviceReceiver receiver = receptor();
        arrancar("token");
        esperar(() -> receiver.mReceiveDataState == 2);
    }

    /**
     * Counts sync runs as first-page requests for division 11; requests for later pages contain
     * "page=" and are left out.
     */
    private long sincronizaciones() {
        return backend.peticiones.stream().filter(p -> p.startsWith("GET /api/referencias/11?") && !p.contains("page=")).count();
    }

    @Test
    public void unSegundoArranqueSustituyeAlTemporizador() throws Exception {
        sesionIniciada();
        arrancar(prefs.get(app, "token"));
        // Waits for page 3 so the first run has fetched every page, then waits 500 ms more before
        // taking the baseline count.
        esperar(() -> backend.peticiones.stream().anyMatch(p -> p.endsWith("&page=3")));
        Thread.sleep(500);
        // Teardown closes only the client the service holds at the end, so the client from the
        // first start is captured now and closed in finally.
        Object primerSocket = ReflectionHelpers.getField(servicio.get(), "mSocketclient");
        try {
            long antes = sincronizaciones();
            servicio.startCommand(0, 2);
            long segundo = System.currentTimeMillis();
            // Cada temporizador sincroniza al arrancar y cada 10 s: en los 12 s siguientes al
            // segundo arranque solo sincroniza el suyo, dos veces
            esperar(() -> System.currentTimeMillis() > segundo + 12000);
            assertEquals(antes + 2, sincronizaciones());
        } finally {
            cerrarSocket(primerSocket);
        }
    }

    @Test
    public void un401RenuevaLaSesionConLasCredencialesGuardadas() throws Exception {
        // The & and + in the stored password check URL encoding: the login request must show %26
        // and %2B. The token "caducado" is rejected, and the sync only reaches 12 rows after the
        // renewed login.
        prefs.set(app, "username", "almacen");
        prefs.set(app, "password", "stock&caja+1");
        arrancar("caducado");
        esperar(() -> filas(ReferenciaEntry.CONTENT_URI) == 12);

        // The renewed token is saved in the preferences, and the backend accepts it at
        // checksession.
        String token = prefs.get(app, "token");
        assertTrue(backend.peticiones.stream().anyMatch(p -> p.startsWith("GET /api/login?username=almacen&password=stock%26caja%2B1&version=2.0&numserie=")));
        assertEquals("200", RestClient.get("checksession", token, Application.PRODUCTIVO).get("code"));
    }

    @Test
    public void siLaRenovacionFallaSeAbreElLogin() throws Exception {
        // abrirMain leaves the sync finished. Changing the stored password makes the renewal login
        // fail once caducarSesiones invalidates the token, so the app must start LoginActivity and
        // clear the token.
        MainActivity activity = abrirMain();
        prefs.set(app, "password", "cambiada");
        backend.caducarSesiones();

        esperar(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(prefs.get(app, "token"));
    }
}
