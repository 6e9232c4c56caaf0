package zalleria.inventariadofarmacias;

import android.content.Context;
import android.util.Log;

/**
 * Application de la app. Indica el entorno (productivo o de desarrollo) al que se conectan
 * RestClient y Socketclient, y la versión que se envía al hacer login.
 */
public class Application extends android.app.Application {

    public static final int PRODUCTIVO = 1;
    public static final int DESARROLLO = 2;

    /**
     * Una build de depuración trabaja contra desarrollo; la release, contra productivo.
     */
    public int getEntorno() {
        return BuildConfig.DEBUG ? DESARROLLO : PRODUCTIVO;
    }

    /**
     * versionName del manifest, o "" si no se puede leer.
     */
    public static String getAppVersionname(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.d("Application", "getAppVersionname " + e.getMessage());
            return "";
        }
    }
}
