/*
 * Robolectric tests of the inventory and division picker, run against the backend that
 * PruebaConBackend provides. Each test opens ConfigActivity with a session, waits for the list
 * adapter and taps rows. It then checks the preferences that were stored, the requests the backend
 * saw and which activity was started next. The tests cover one inventory with several divisions,
 * one with a single division and Wi-Fi, sessions rejected on the way, and a division already
 * stored.
 */
package zalleria.inventariadofarmacias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConfigActivityTest extends PruebaConBackend {

    /**
     * The test waits for the adapter to be set, so it never reads a list that has not been filled
     * yet.
     */
    private ConfigActivity abrir() throws Exception {
        sesionIniciada();
        ConfigActivity activity = Robolectric.setupActivity(ConfigActivity.class);
        esperar(() -> lista(activity).getAdapter() != null);
        return activity;
    }

    private static RecyclerView lista(ConfigActivity activity) {
        return activity.findViewById(R.id.recyclerview);
    }

    private static TextView fila(RecyclerView lista, int posicion) {
        // Without a measure and layout pass the RecyclerView builds no view holders, and
        // findViewHolderForAdapterPosition would return null.
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 2000);
        return lista.findViewHolderForAdapterPosition(posicion).itemView.findViewById(R.id.text);
    }

    private static String siguiente(ConfigActivity activity) {
        // Reads the intent the shadow recorded; Robolectric does not run the activity that was
        // started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eligeInventarioYUnaDeVariasDivisiones() throws Exception {
        ConfigActivity activity = abrir();
        RecyclerView lista = lista(activity);
        assertEquals(2, lista.getAdapter().getItemCount());
        assertEquals("Inventario anual 2026", fila(lista, 0).getText().toString());
        assertEquals("Inventario de rebajas", fila(lista, 1).getText().toString());

        ((android.view.View) fila(lista, 0).getParent()).performClick();
        // The click goes to the row view, which is the TextView's parent and holds the listener.
        // The same RecyclerView then switches to divisions, so the wait is on its contents
        // changing.
        esperar(() -> lista.getAdapter().getItemCount() == 2 && fila(lista, 1).getText().toString().equals("Almacén"));
        assertEquals("Mostrador", fila(lista, 0).getText().toString());
        // The chosen inventory's options are already in preferences before any division is picked.
        assertEquals("1", prefs.get(app, "mostrarstock"));
        assertEquals("0", prefs.get(app, "inventariarreferenciainventariada"));

        ((android.view.View) fila(lista, 1).getParent()).performClick();
        // Picking one of several divisions stores its id, starts MainActivity and finishes this
        // screen.
        assertEquals("12", prefs.get(app, "division_id"));
        assertEquals(MainActivity.class.getName(), siguiente(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void divisionUnicaConWifiSeUneALaRedYEsperaLaSesion() throws Exception {
        // Granted up front, because this test follows the path where the device joins the
        // inventory's Wi-Fi network.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConfigActivity activity = abrir();
        ((android.view.View) fila(lista(activity), 1).getParent()).performClick();
        // The second inventory has a single division, so the tap goes on to select it without
        // showing a second list.
        esperar(activity::isFinishing);

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration red = wifi.getConfiguredNetworks().get(0);
        // WifiConfiguration keeps the SSID and the key inside double quotes, which is how Android
        // marks a network name and a passphrase.
        assertEquals("\"FarmaciaInventario\"", red.SSID);
        assertEquals("\"rebajas2026\"", red.preSharedKey);
        assertEquals(red.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        // After the network is set up, the session is checked before MainActivity starts.
        assertTrue(backend.peticiones.contains("GET /api/checksession"));
        assertEquals("21", prefs.get(app, "division_id"));
        assertEquals("0", prefs.get(app, "mostrarstock"));
        assertEquals("1", prefs.get(app, "inventariarreferenciainventariada"));
        assertEquals(MainActivity.class.getName(), siguiente(activity));
    }

    @Test
    public void siLaSesionNoValeAlUnirseALaWifiVuelveAlLogin() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConfigActivity activity = abrir();
        ((android.view.View) fila(lista(activity), 1).getParent()).performClick();
        // La sesión guardada caduca mientras se descargan las divisiones
        prefs.set(app, "token", "caducado");
        esperar(activity::isFinishing);

        assertEquals(LoginActivity.class.getName(), siguiente(activity));
        // A rejected session clears the token, so LoginActivity shows its form instead of skipping
        // ahead.
        assertEquals(null, prefs.get(app, "token"));
    }

    @Test
    public void elBotonRecargaLaListaYUn401VuelveAlLogin() throws Exception {
        ConfigActivity activity = abrir();
        // Sessions are expired on the backend before the reload, so the second inventories request
        // is answered with 401.
        backend.caducarSesiones();
        activity.findViewById(R.id.fab).performClick();
        esperar(activity::isFinishing);

        // Two inventories requests: the first load and the reload from the FAB.
        assertEquals(2, backend.peticiones.stream().filter("GET /api/inventarios"::equals).count());
        assertEquals(null, prefs.get(app, "token"));
        assertEquals(LoginActivity.class.getName(), siguiente(activity));
    }

    @Test
    public void conDivisionGuardadaPasaAMain() throws Exception {
        sesionIniciada();
        prefs.set(app, "division_id", "11");
        // Only create is run; a stored division_id is enough for onCreate to finish and start the
        // next activity.
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
