package zalleria.inventariadofarmacias;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import backend.Backend;
import io.socket.client.Socket;
import zalleria.inventariadofarmacias.service.Sincroservice;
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

    protected ServiceController<Sincroservice> servicio;

    @After
    public void pararBackend() {
        if (servicio != null) {
            // El servicio no cierra su socket al destruirse: se cierra aquí para que no siga
            // reconectando durante las pruebas siguientes.
            Object socketclient = ReflectionHelpers.getField(servicio.get(), "mSocketclient");
            if (socketclient != null) ((Socket) ReflectionHelpers.getField(socketclient, "mSocket")).close();
            servicio.destroy();
        }
        backend.parar();
    }

    /**
     * MainActivity de la división 11 con la sesión abierta, y el servicio de sincronización que
     * arranca, hasta que termina la descarga de referencias.
     */
    protected MainActivity abrirMain() throws Exception {
        sesionIniciada();
        prefs.set(app, "division_id", "11");
        prefs.set(app, "mostrarstock", "1");
        prefs.set(app, "inventariarreferenciainventariada", "0");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        arrancarServicio(shadowOf(app).getNextStartedService());
        esperar(() -> activity.mFab.isShown());
        return activity;
    }

    protected Sincroservice arrancarServicio(Intent intent) {
        servicio = Robolectric.buildService(Sincroservice.class, intent).create().startCommand(0, 1);
        return servicio.get();
    }

    /** Deja correr el hilo principal hasta que se cumpla la condición. */
    public static void esperar(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 25000;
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
