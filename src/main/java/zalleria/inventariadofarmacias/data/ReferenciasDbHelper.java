package zalleria.inventariadofarmacias.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import zalleria.inventariadofarmacias.data.ReferenciaContract.ReferenciaEntry;
import zalleria.inventariadofarmacias.data.ReferenciaStockContract.ReferenciaStockEntry;
import zalleria.inventariadofarmacias.utils.AppPreferences;

public class ReferenciasDbHelper extends SQLiteOpenHelper{

    /** Identificador TAG para mensajes relativos a logs de Android Studio */
    public static final String LOG_TAG = ReferenciasDbHelper.class.getSimpleName();

    /**
     * Nombre de la BBDD.
     */
    private static final String DATABASE_NAME = "invfar.db";

    /**
     * Versión de la base de datos. Todo lo que se cambie con respecto a las estructuras de tablas
     * será necesario cambiar el número de la versión.
     */
    private static final int DATABASE_VERSION = 7;

    /** Variable que contiene el contexto de la app */
    private Context mContext;

    /**
     * Contructor del helper.
     *
     * @param context Contexto de la clase
     */
    public ReferenciasDbHelper(Context context) {
        // Raising DATABASE_VERSION makes the next open run onUpgrade, which discards all local
        // data.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Kept only so onUpgrade can write the preference.
        mContext = context;
    }

    /**
     * Se ejecuta cuando se necesita crear la base de datos por primera vez y se usa
     * SQLiteDatabase ya construido como parámetro.
     *
     * @param sqLiteDatabase construido para crear todo lo necesario de la BBDD
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // SQLiteOpenHelper runs this inside a transaction, so a failure in either CREATE leaves
        // neither table behind.
        createTableReferencias(sqLiteDatabase);
        createTableReferenciasstock(sqLiteDatabase);

    }

    /**
     * Crear la tabla de Referencias.
     * @param database Base de datos.
     */
    private void createTableReferencias(SQLiteDatabase database) {
        // _ID is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse the id of a
        // deleted highest row. Columns are listed in a different order from
        // ReferenciaEntry.projection, which does not matter because cursors follow the projection.
        String CREATE_TABLE = "CREATE TABLE " + ReferenciaEntry.TABLE_NAME + " ("
                + ReferenciaEntry._ID + " INTEGER PRIMARY KEY, "
                + ReferenciaEntry.COLUMN_CODIGO + " TEXT, "
                + ReferenciaEntry.COLUMN_EAN + " TEXT, "
                + ReferenciaEntry.COLUMN_DESCRIPCION + " TEXT, "
                + ReferenciaEntry.COLUMN_CATEGORIA + " TEXT, "
                + ReferenciaEntry.COLUMN_LABORATORIO + " TEXT, "
                + ReferenciaEntry.COLUMN_STOCKESPERADO + " INTEGER, "
                + ReferenciaEntry.COLUMN_STOCKREAL + " INTEGER, "
                + ReferenciaEntry.COLUMN_ESTADO + " INTEGER, "
                + ReferenciaEntry.COLUMN_FECHACADUCIDAD + " TEXT, "
                + ReferenciaEntry.COLUMN_FECHACADUCIDAD_MODIFICADA + " TEXT " + ");";


        // Ejecutar la orden SQL anterior
        database.execSQL(CREATE_TABLE);

    }

    /**
     * Crear la tabla de stock de Referencias.
     * @param database Base de datos.
     */
    private void createTableReferenciasstock(SQLiteDatabase database) {
        // AUTOINCREMENT makes sure ids are never reused, even after deletes.
        String SQL_CREATE_REFEREMCIASSTOCK_TABLE = "CREATE TABLE " + ReferenciaStockEntry.TABLE_NAME + " ("
                + ReferenciaStockEntry._ID + "  INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ReferenciaStockEntry.COLUMN_CODIGO + " TEXT, "
                + ReferenciaStockEntry.COLUMN_FECHA + " TEXT, "
                + ReferenciaStockEntry.COLUMN_STOCK + " INTEGER " + ");";

        // Ejecutar la orden SQL anterior
        database.execSQL(SQL_CREATE_REFEREMCIASSTOCK_TABLE);

    }

    /**
     * Callback que sirve para definir accciones a realizar en un upgrade.
     *
     * @param sqLiteDatabase Instancia de la BBDD
     * @param oldVersion     Number Versión antigua
     * @param newVersion     Number Versión nueva
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Upgrading from any older version drops both tables, so every local row is lost whatever
        // the old and new versions are. The tables are dropped before being recreated because the
        // CREATE statements have no IF NOT EXISTS. onDowngrade is not overridden, so lowering the
        // version uses the SQLiteOpenHelper default.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + ReferenciaEntry.TABLE_NAME);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + ReferenciaStockEntry.TABLE_NAME);
        // Sets "desconexiontime" to null at the same moment the tables are emptied.
        new AppPreferences().set(mContext, "desconexiontime", null);
        // Uses the same methods as onCreate, so fresh installs and upgrades end with the same
        // schema.
        createTableReferencias(sqLiteDatabase);
        createTableReferenciasstock(sqLiteDatabase);
    }
}
