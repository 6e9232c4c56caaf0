/*
 * Checks that RestClient's get, post and put return a map with the HTTP status as a string under
 * "code" and the body under "response". The calls run against the stub backend the base class
 * starts and against a loopback server built per test. The tests also cover a stopped backend and
 * the environment argument choosing between the two base URLs.
 */
package zalleria.inventariadofarmacias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.HashMap;

import zalleria.inventariadofarmacias.utils.RestClient;

public class RestClientTest extends PruebaConBackend {

    @Test
    public void devuelveElCodigoYElCuerpoDeCadaRespuesta() throws Exception {
        // sesionIniciada logs in against the backend and stores the token, which every authorized
        // call below reuses.
        sesionIniciada();
        String token = prefs.get(app, "token");

        HashMap<String, String> inventarios = RestClient.get("inventarios", token, Application.PRODUCTIVO);
        assertEquals("200", inventarios.get("code"));
        assertTrue(inventarios.get("response").contains("\"Inventario de rebajas\""));

        // With a null token the backend answers 401, and its error body comes back unchanged as
        // the response string.
        HashMap<String, String> sinSesion = RestClient.post("iniciardivision/11", "{}", null, Application.PRODUCTIVO);
        assertEquals("401", sinSesion.get("code"));
        assertEquals("{\"error\":\"No autorizado\"}", sinSesion.get("response"));

        // The token is valid but the route is not served, so the 404 body names the method and
        // path; the same path with the token "otro" gets 401 instead.
        HashMap<String, String> put = RestClient.put("referencia/101", "{\"stock\":1}", token, Application.PRODUCTIVO);
        assertEquals("404", put.get("code"));
        assertEquals("{\"error\":\"No existe PUT /api/referencia/101\"}", put.get("response"));
        assertEquals("401", RestClient.put("referencia/101", "{}", "otro", Application.PRODUCTIVO).get("code"));

        // With the backend stopped the request cannot connect, and get still returns a map whose
        // code is "404" rather than throwing.
        backend.parar();
        HashMap<String, String> caido = RestClient.get("inventarios", token, Application.PRODUCTIVO);
        assertEquals("404", caido.get("code"));
    }

    @Test
    public void conservaElCodigoYElCuerpoDeOtrasRespuestas() throws Exception {
        // The function receives the path after /api/: "creada" gets 201 with a body, "vacia" gets
        // 204 with no body and anything else gets 500 with no body. Both bodiless replies must
        // arrive as an empty response string.
        RestClient.BASEULR_PRODUCTIVO = servidor(ruta -> ruta.equals("creada") ? new Object[]{201, "{\"id\":7}"}
                : ruta.equals("vacia") ? new Object[]{204, null} : new Object[]{500, null});

        HashMap<String, String> creada = RestClient.post("creada", "{}", "t", Application.PRODUCTIVO);
        assertEquals("201", creada.get("code"));
        assertEquals("{\"id\":7}", creada.get("response"));
        HashMap<String, String> vacia = RestClient.put("vacia", "{}", "t", Application.PRODUCTIVO);
        assertEquals("204", vacia.get("code"));
        assertEquals("", vacia.get("response"));
        HashMap<String, String> error = RestClient.get("fallo", "t", Application.PRODUCTIVO);
        assertEquals("500", error.get("code"));
        assertEquals("", error.get("response"));
    }

    @Test
    public void elEntornoEligeLaUrlBase() {
        // Port 1 on loopback gets the productive URL and the real backend gets the development
        // one, so the environment argument alone decides the outcome: "404" from the unreachable
        // URL, 401 from checksession without a token.
        String productivo = RestClient.BASEULR_PRODUCTIVO;
        RestClient.BASEULR_PRODUCTIVO = "http://127.0.0.1:1/api/";
        RestClient.BASEULR_DESARROLLO = productivo;
        assertEquals("404", RestClient.get("checksession", null, Application.PRODUCTIVO).get("code"));
        assertEquals("401", RestClient.get("checksession", null, Application.DESARROLLO).get("code"));
    }
}
