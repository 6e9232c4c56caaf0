package zalleria.inventariadofarmacias;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.Backend;
import zalleria.inventariadofarmacias.utils.AppPreferences;
import zalleria.inventariadofarmacias.utils.RestClient;
import zalleria.inventariadofarmacias.utils.Socketclient;

/**
 * Arranca el backend de stubs/ en loopback y apunta a él la app, que es una build productiva.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaConBackend {

    protected Backend backend;
    protected Application app;
    protected final AppPreferences prefs = new AppPreferences();

    @Before
    public void arrancarBackend() throws Exception {
        backend = new Backend().arrancar();
        RestClient.BASEULR_PRODUCTIVO = backend.urlApi();
        Socketclient.BASEULR_PRODUCTIVO = backend.urlSocket();
        app = (Application) RuntimeEnvironment.getApplication();
    }

    @After
    public void pararBackend() {
        backend.parar();
    }

    /** Deja correr el hilo principal hasta que se cumpla la condición. */
    public static void esperar(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > limite) fail("No se cumplió la condición a tiempo");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Sesión abierta contra el backend, como la deja LoginActivity. */
    protected void sesionIniciada() throws Exception {
        String token = new org.json.JSONObject(RestClient.get("login?username=farmacia&password=inventario",
                null, Application.PRODUCTIVO).get("response")).getString("token");
        prefs.set(app, "token", token);
        prefs.set(app, "username", "farmacia");
        prefs.set(app, "password", "inventario");
    }
}
