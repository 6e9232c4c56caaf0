/*
 * Constants naming the SQLite table referencias, its columns, and the content URIs and MIME types
 * through which ReferenciaProvider exposes it. The private constructor keeps the class from being
 * instantiated, so everything is used statically.
 */
package zalleria.inventariadofarmacias.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class ReferenciaContract {

    private ReferenciaContract() {
    }

    public static final String CONTENT_AUTHORITY = "zalleria.inventariofarmacias";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String PATH_REFERENCIAS = "referencias";

    public static final class ReferenciaEntry implements BaseColumns {

        /**
         * Built from ContentResolver's dir base type plus authority and path, and returned by
         * getType for the whole-table URI; CONTENT_ITEM_TYPE is returned for single-row URIs
         * ending in a numeric id.
         */
        public final static String CONTENT_LIST_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_REFERENCIAS;

        public final static String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_REFERENCIAS;

        public final static Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, PATH_REFERENCIAS);

        public final static String TABLE_NAME = "referencias";

        public final static String _ID = BaseColumns._ID;


        public final static String COLUMN_CODIGO = "codigo";

        public final static String COLUMN_EAN = "ean";

        public final static String COLUMN_DESCRIPCION = "descripcion";

        public final static String COLUMN_LABORATORIO = "laboratorio";

        public final static String COLUMN_CATEGORIA = "categoria";

        public final static String COLUMN_STOCKESPERADO = "stockesperado";

        public final static String COLUMN_STOCKREAL = "stockreal";

        public final static String COLUMN_ESTADO = "estado";

        public final static String COLUMN_FECHACADUCIDAD = "caducidad";

        public final static String COLUMN_FECHACADUCIDAD_MODIFICADA = "caducidadmodificada";

        /**
         * Every column of the table, for use as a query projection; when it is passed that way,
         * the order here decides the cursor's column indexes, not the order used in CREATE TABLE.
         */
        public final static String[] projection = new String[]{
                _ID,
                COLUMN_CODIGO,
                COLUMN_EAN,
                COLUMN_DESCRIPCION,
                COLUMN_LABORATORIO,
                COLUMN_CATEGORIA,
                COLUMN_STOCKESPERADO,
                COLUMN_STOCKREAL,
                COLUMN_ESTADO,
                COLUMN_FECHACADUCIDAD,
                COLUMN_FECHACADUCIDAD_MODIFICADA
        };

        public static final int ESTADO_PENDIENTE = 1;
        public static final int ESTADO_INVENTARIADO = 2;
        public static final int ESTADO_PENDIENTEREVISION = 3;
        public static final int ESTADO_FINALIZADO = 4;
        public final static int ENVIADO_SI = 1;
        public final static int ENVIADO_NO = 2;



    }


}
