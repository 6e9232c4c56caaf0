/*
 * Robolectric tests of how a read code reaches the search screen on three kinds of device, chosen
 * by the reported manufacturer. A Unitech reader delivers by broadcast, any other maker is driven
 * as a keyboard-like external reader, and a Zebra scanner goes through the EMDK's data listener,
 * fired here with simularLectura. Each test starts from buscando, which leaves the app on
 * SearchreferenciaFragment, and then checks the device type and what each read opens or lists.
 */
package zalleria.inventariadofarmacias.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import zalleria.inventariadofarmacias.Escaner;
import zalleria.inventariadofarmacias.MainActivity;
import zalleria.inventariadofarmacias.PruebaConBackend;
import zalleria.inventariadofarmacias.R;
import zalleria.inventariadofarmacias.fragments.SearchreferenciaFragment;

public class EscaneresTest extends PruebaConBackend {

    /**
     * Sets the manufacturer before abrirMain, so the activity already sees it when it starts. It
     * then presses mFab and blocks until the fragment shown is a SearchreferenciaFragment.
     */
    private MainActivity buscando(String fabricante) throws Exception {
        ShadowBuild.setManufacturer(fabricante);
        MainActivity activity = abrirMain();
        activity.mFab.performClick();
        esperar(() -> fragmento(activity) instanceof SearchreferenciaFragment);
        return activity;
    }

    /** El gatillo del TC25 sobre un código. */
    private static boolean leer(BarcodeActivity activity, String codigo) {
        // Reaches the EMDK Scanner through the listener's scanner field. simularLectura returns
        // false unless that scanner is enabled, not released and has a read pending, so true also
        // shows the activity had a read waiting.
        return activity.zebraBarcodeListener.scanner.simularLectura(codigo);
    }

    @Test
    public void lectorUnitechPorBroadcast() throws Exception {
        MainActivity activity = buscando("Unitech");
        assertEquals(BarcodeActivity.TYPE_UNITECH, activity.typeofdevice);
        // The broadcast intents recorded for the application must include INIT_INTENT with enable
        // set to true; any one match passes.
        assertTrue(org.robolectric.Shadows.shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> BarcodeActivity.INIT_INTENT.equals(i.getAction()) && i.getBooleanExtra("enable", false)));

        // The text extra carries a trailing space after the code, and the next check still names
        // 712345.
        app.sendBroadcast(new Intent("unitech.scanservice.data").putExtra("text", "8412345000017 "));
        abierta(activity, "712345");
    }

    @Test
    public void lectorExternoConMayusculas() throws Exception {
        MainActivity activity = buscando("Google");
        // The mixed letters and digits must reach barcodeText exactly, uppercase included.
        Escaner.teclear(activity, "CN712345");
        assertEquals("CN712345", activity.barcodeText);
    }

    @Test
    public void lectorZebraPorElEmdk() throws Exception {
        MainActivity activity = buscando("Zebra");
        // A Zebra manufacturer must select the TC25 type, the one that uses the EMDK listener.
        assertEquals(BarcodeActivity.TYPE_ZEBRA_TC25, activity.typeofdevice);

        // Varias coincidencias: se listan y el escáner vuelve a leer
        assertTrue(leer(activity, "84123450000"));
        // A partial code of 11 digits matches nine references, all listed. The next leer returning
        // true proves a new read was armed after this one.
        assertEquals(9, ((RecyclerView) activity.findViewById(R.id.listareferencias)).getAdapter().getItemCount());
        assertTrue(leer(activity, "8412345000024"));
        abierta(activity, "712346");

        // En el recuento, la lectura guarda la referencia abierta y abre la leída
        ((TextView) activity.findViewById(R.id.numberpicker)).setText("2");
        assertTrue(leer(activity, "8412345000055"));
        abierta(activity, "334455");
    }
}
