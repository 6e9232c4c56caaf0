/*
 * Simulates an external barcode reader that types like a keyboard. teclear turns the code into the
 * key events of the virtual keyboard map and puts a left shift press before each uppercase
 * key-down. It then adds ENTER down and up. pulsar sends each event through the activity's
 * dispatchKeyEvent, tagged with an input device that reports itself as external.
 */
package zalleria.inventariadofarmacias;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.util.ReflectionHelpers;

import zalleria.inventariadofarmacias.barcode.BarcodeActivity;

/** Un lector de códigos externo que teclea el código y un ENTER, como un teclado. */
public final class Escaner {

    private Escaner() {
    }

    public static void teclear(BarcodeActivity activity, String codigo) {
        InputDevice escaner = ShadowInputDevice.makeInputDeviceNamed("Barcode scanner");
        // The external flag has no public setter, so the private field is set by reflection.
        ReflectionHelpers.setField(escaner, "mIsExternal", true);
        for (KeyEvent tecla : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(codigo.toCharArray())) {
            // Como un teclado, cada mayúscula va tras la tecla de mayúsculas
            if (tecla.isShiftPressed() && tecla.getAction() == KeyEvent.ACTION_DOWN) {
                // Only the key-down of a shifted character gets the extra shift press, so each
                // uppercase letter produces one shift event before it.
                pulsar(activity, escaner, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.META_SHIFT_ON);
            }
            pulsar(activity, escaner, tecla.getAction(), tecla.getKeyCode(), tecla.getMetaState());
        }
        pulsar(activity, escaner, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0);
        pulsar(activity, escaner, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0);
    }

    private static void pulsar(BarcodeActivity activity, InputDevice escaner, int accion, int tecla, int meta) {
        long ahora = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, and the repeat count is 0.
        KeyEvent evento = new KeyEvent(ahora, ahora, accion, tecla, 0, meta);
        shadowOf(evento).setDevice(escaner);
        activity.dispatchKeyEvent(evento);
    }
}
