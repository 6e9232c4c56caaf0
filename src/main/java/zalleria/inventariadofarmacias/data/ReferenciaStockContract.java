/*
 * Constants describing the referenciasstock table, with its codigo, stock and fecha columns, and
 * the content URIs and MIME types that ReferenciaProvider uses for it. It repeats the authority of
 * ReferenciaContract, so both tables are served under the same provider.
 */
package zalleria.inventariadofarmacias.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class ReferenciaStockContract {

    private ReferenciaStockContract() {
    }

    public static final String CONTENT_AUTHORITY = "zalleria.inventariofarmacias";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static final String PATH_REFERENCIASSTOCK = "referenciasstock";

    public static final class ReferenciaStockEntry implements BaseColumns {

        public final static String CONTENT_LIST_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_REFERENCIASSTOCK;

        public final static String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_REFERENCIASSTOCK;

        public final static Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, PATH_REFERENCIASSTOCK);

        public final static String TABLE_NAME = "referenciasstock";

        public final static String _ID = BaseColumns._ID;

        public final static String COLUMN_CODIGO = "codigo";

        public final static String COLUMN_STOCK = "stock";

        public final static String COLUMN_FECHA = "fecha";

        /**
         * All four columns; when this array is passed as a projection, its order sets the cursor
         * column indexes.
         */
        public final static String[] projection = new String[]{
                _ID,
                COLUMN_CODIGO,
                COLUMN_STOCK,
                COLUMN_FECHA
        };


    }


}
