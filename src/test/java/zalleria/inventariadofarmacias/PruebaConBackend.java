package zalleria.inventariadofarmacias;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import backend.Backend;
import io.socket.client.Socket;
import zalleria.inventariadofarmacias.data.ReferenciaContract.ReferenciaEntry;
import zalleria.inventariadofarmacias.fragments.InventariarFragment;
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

    private final List<HttpServer> servidores = new ArrayList<>();

    /**
     * Un servidor HTTP en loopback, aparte del backend, que responde a cada petición (ruta y query
     * bajo /api/) con el código y el cuerpo que da la función; un cuerpo null no envía cuerpo.
     * Devuelve su URL base.
     */
    protected String servidor(Function<String, Object[]> respuesta) throws IOException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/api/", exchange -> {
            Object[] r = respuesta.apply(exchange.getRequestURI().toString().substring(5));
            byte[] cuerpo = r[1] == null ? new byte[0] : ((String) r[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((int) r[0], r[1] == null ? -1 : cuerpo.length);
            exchange.getResponseBody().write(cuerpo);
            exchange.close();
        });
        servidor.start();
        servidores.add(servidor);
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/api/";
    }

    @After
    public void pararBackend() {
        servidores.forEach(s -> s.stop(0));
        if (servicio != null) {
            // El servicio no cierra su socket al destruirse: se cierra aquí para que no siga
            // reconectando durante las pruebas siguientes.
            Object socketclient = ReflectionHelpers.getField(servicio.get(), "mSocketclient");
            if (socketclient != null) cerrarSocket(socketclient);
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

    protected int filas(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** La referencia guardada en el proveedor, o null si no está. */
    protected JSONObject local(int id) {
        try (Cursor cursor = app.getContentResolver().query(ContentUris.withAppendedId(ReferenciaEntry.CONTENT_URI, id), ReferenciaEntry.projection, null, null, null)) {
            return cursor.moveToFirst() ? MainActivity.cursorToReferenciaJSON(cursor) : null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected static Fragment fragmento(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Espera a que se muestre el recuento de la referencia con ese código. */
    protected static void abierta(MainActivity activity, String codigo) {
        esperar(() -> fragmento(activity) instanceof InventariarFragment && fragmento(activity).getView() != null
                && ((TextView) activity.findViewById(R.id.codigo)).getText().toString().equals(codigo));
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

    /** Cierra el socket de un Socketclient. */
    protected static void cerrarSocket(Object socketclient) {
        ((Socket) ReflectionHelpers.getField(socketclient, "mSocket")).close();
    }

    /** Un token nuevo del usuario de prueba. */
    protected static String nuevoToken() throws Exception {
        return new JSONObject(RestClient.get("login?username=farmacia&password=inventario",
                null, Application.PRODUCTIVO).get("response")).getString("token");
    }

    /** Sesión abierta contra el backend, como la deja LoginActivity. */
    protected void sesionIniciada() throws Exception {
        prefs.set(app, "token", nuevoToken());
        prefs.set(app, "username", "farmacia");
        prefs.set(app, "password", "inventario");
    }
}
