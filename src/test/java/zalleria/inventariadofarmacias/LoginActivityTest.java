/*
 * Robolectric tests of LoginActivity against the backend from PruebaConBackend. A correct login
 * stores the token and credentials and opens ConfigActivity. A wrong password shows the
 * error_login toast and leaves the token unset. A token already stored skips the form.
 */
package zalleria.inventariadofarmacias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends PruebaConBackend {

    private LoginActivity entrar(String usuario, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.username)).setText(usuario);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // setupActivity has run the full lifecycle, so the form is showing when the fields are
        // filled and the button is tapped.
        activity.findViewById(R.id.entrar).performClick();
        return activity;
    }

    @Test
    public void loginCorrectoGuardaLaSesionYAbreConfig() {
        // Una contraseña con caracteres que en una URL separan o cambian valores
        LoginActivity activity = entrar("almacen", "stock&caja+1");
        // The login answers from a background task, so the checks wait until the activity is
        // finishing.
        esperar(activity::isFinishing);

        assertNotNull(prefs.get(app, "token"));
        assertEquals("almacen", prefs.get(app, "username"));
        // The login only succeeds if & and + reached the server encoded; the stored value is the
        // raw typed text.
        assertEquals("stock&caja+1", prefs.get(app, "password"));
        Intent siguiente = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), siguiente.getComponent().getClassName());
    }

    @Test
    public void passwordIncorrectaMuestraErrorYSeQueda() {
        LoginActivity activity = entrar("farmacia", "otra");
        esperar(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A rejected login writes nothing and the activity stays open on the form.
        assertNull(prefs.get(app, "token"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void conTokenGuardadoPasaDirectoAConfig() {
        prefs.set(app, "token", "guardado");
        // Only create is needed, because onCreate finishes and starts ConfigActivity before it
        // inflates the layout.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).create().get();

        assertTrue(activity.isFinishing());
        assertEquals(ConfigActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
