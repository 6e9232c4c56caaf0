/*
 * Checks Socketclient both inside the running app and as a standalone client. In the app, the
 * infosocket view's background colour follows the connection, and a count posted through REST with
 * another session reaches the local provider. Standalone, joining the channel catches up on
 * changed references and sets desconexiontime. The test then checks actualizarreferencia's round
 * trip and that the iniciarinventario and pausarinventario activity events reach the backend in
 * call order.
 */
package zalleria.inventariadofarmacias;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import zalleria.inventariadofarmacias.service.Sincroservice;
import zalleria.inventariadofarmacias.utils.RestClient;
import zalleria.inventariadofarmacias.utils.Socketclient;

public class SocketclientTest extends PruebaConBackend {

    /**
     * The colour is read straight from the background, so this assumes the view's background is a
     * ColorDrawable.
     */
    private int colorIndicador(MainActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.infosocket).getBackground()).getColor();
    }

    @Test
    public void elIndicadorSigueAlCanalYLosCambiosLleganAlProveedor() throws Exception {
        MainActivity activity = abrirMain();
        esperar(() -> colorIndicador(activity) == app.getColor(R.color.success));

        // Otro dispositivo cuenta una referencia de la división
        String otro = nuevoToken();
        // A second token acts as another device; this activity makes no request for the change,
        // yet it must appear in the local provider.
        RestClient.post("referencia/103", "{\"stock\":5,\"idrefstock\":1,\"fechacaducidad\":\"2028-03\"}", otro, Application.PRODUCTIVO);
        esperar(() -> local(103).optInt("estado") == 2);
        JSONObject referencia = local(103);
        assertEquals(5, referencia.getInt("stockreal"));
        assertEquals("Digestivo", referencia.getString("categoria"));
        assertEquals("Farma Sur", referencia.getString("laboratorio"));
        // The posted fechacaducidad lands in caducidadmodificada, while caducidad stays empty.
        assertEquals("", referencia.getString("caducidad"));
        assertEquals("2028-03", referencia.getString("caducidadmodificada"));

        backend.parar();
        esperar(() -> colorIndicador(activity) == app.getColor(R.color.error));
    }

    @Test
    public void llamadasPublicasDelCliente() throws Exception {
        sesionIniciada();
        // The service is only created, not started, and serves as the object handed to the client.
        Sincroservice servicio = Robolectric.buildService(Sincroservice.class).create().get();
        Socketclient cliente = new Socketclient(Application.PRODUCTIVO, prefs.get(app, "token"), 11, servicio);
        try {
            // Al unirse al canal pide las referencias cambiadas desde la última desconexión
            esperar(() -> cliente.isOnline && local(112) != null);
            assertEquals("Termómetro digital", local(112).getString("descripcion"));
            // desconexiontime comes from the catch-up data received on joining.
            assertEquals("2026-11-12 09:00:00", prefs.get(app, "desconexiontime"));

            // Reference 104's count and expiry must show up on the backend as stockreal and
            // caducidadactualizada. The reply is only read after respuestaRecibida turns true.
            cliente.actualizarreferencia(104, 2, "2029-01");
            esperar(() -> cliente.respuestaRecibida);
            Map<String, Object> contada = backend.referencia(104);
            assertEquals(2, contada.get("stockreal"));
            assertEquals("2029-01", contada.get("caducidadactualizada"));
            assertEquals(104, cliente.respuesta.getJSONObject("referencia").getInt("id"));

            cliente.iniciarinventario();
            cliente.pausarinventario(60000);
            // Both calls return before the backend records them, so the test waits for two
            // activity entries, stored in call order; the pause carries its time of 60000.
            esperar(() -> backend.actividad.size() == 2);
            assertEquals("iniciarinventario", backend.actividad.get(0).get("accion"));
            assertEquals(60000, backend.actividad.get(1).get("time"));
        } finally {
            // The base class only closes the socket of a service it started, so this standalone
            // client's socket is closed here.
            cerrarSocket(cliente);
        }
    }
}
