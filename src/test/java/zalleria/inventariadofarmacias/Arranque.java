/*
 * Runs the app's launch under Robolectric as a JUnit method rather than as a check. It points the
 * production REST and socket base addresses at the system properties api and socket. It then
 * starts whichever activity the manifest marks as launcher, prints its class and every visible
 * text view, and writes a PNG of the screen. It makes no assertions, so it fails only when
 * something throws.
 */
package zalleria.inventariadofarmacias;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import zalleria.inventariadofarmacias.utils.RestClient;
import zalleria.inventariadofarmacias.utils.Socketclient;

/**
 * Not a test: the start of the app under Robolectric (start.sh), against the backend whose
 * addresses come in -Dapi and -Dsocket. Opens the manifest's launcher activity and prints what
 * it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        // Set before any activity is built. A property that is not given leaves the field null,
        // because System.getProperty returns null for an unknown key.
        RestClient.BASEULR_PRODUCTIVO = System.getProperty("api");
        Socketclient.BASEULR_PRODUCTIVO = System.getProperty("socket");
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Taking the class from the launch intent makes the run follow the manifest instead of
        // naming an activity. setup drives the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName())
                .asSubclass(Activity.class), main).setup().get();

        System.out.println("Pantalla: " + activity.getClass().getSimpleName());
        imprimir(activity.getWindow().getDecorView());
        View raiz = activity.getWindow().getDecorView();
        // NATIVE graphics mode lets the views really draw into this bitmap. A decor view with zero
        // width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target must already exist when the
        // image is written.
        try (FileOutputStream png = new FileOutputStream("target/arranque.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static void imprimir(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView texto = (TextView) view;
            // An empty field prints its hint in brackets instead, so an empty input still shows
            // what it asks for.
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (texto.getText().length() > 0 ? texto.getText() : "[" + texto.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimir(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
