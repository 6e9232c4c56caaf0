/*
 * Content provider that routes URIs to two SQLite tables, referencias and referenciasstock, opened
 * through ReferenciasDbHelper. Each method matches the URI with sUriMatcher: a bare table path
 * works on the whole table with the caller's selection, while a path ending in a numeric id
 * replaces the selection with a match on _id. Queries register their cursor for notifications on
 * the requested URI, and insert, update and delete call notifyChange on that URI when a row was
 * written, so observing cursors reload. onCreate must run before the other methods because it
 * creates mDbHelper.
 */
package zalleria.inventariadofarmacias.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import zalleria.inventariadofarmacias.data.ReferenciaContract.ReferenciaEntry;
import zalleria.inventariadofarmacias.data.ReferenciaStockContract.ReferenciaStockEntry;

import static zalleria.inventariadofarmacias.data.ReferenciaContract.CONTENT_AUTHORITY;
import static zalleria.inventariadofarmacias.data.ReferenciaContract.PATH_REFERENCIAS;

public class ReferenciaProvider extends ContentProvider {

    public static final String LOG_TAG = ReferenciaProvider.class.getSimpleName();
    /**
     * Match codes returned by sUriMatcher and compared in every switch below; only their being
     * distinct matters.
     */
    private static final int REFERENCIAS = 100;
    private static final int REFERENCIA_ID = 101;
    private static final int REFERENCIASTOCK_ID = 200;
    private static final int REFERENCIASTOCK = 201;

    /**
     * NO_MATCH makes unknown URIs return -1, which reaches the default branch of each switch and
     * throws.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private ReferenciasDbHelper mDbHelper;

    static {
        sUriMatcher.addURI(CONTENT_AUTHORITY, PATH_REFERENCIAS, REFERENCIAS);
        // # matches only a numeric segment, so .../referencias/5 gives REFERENCIA_ID, while
        // .../referencias/abc matches nothing.
        sUriMatcher.addURI(CONTENT_AUTHORITY, PATH_REFERENCIAS + "/#", REFERENCIA_ID);
        // The stock table name doubles as its URI path and holds the same text as
        // PATH_REFERENCIASSTOCK.
        sUriMatcher.addURI(CONTENT_AUTHORITY, ReferenciaStockEntry.TABLE_NAME, REFERENCIASTOCK);
        sUriMatcher.addURI(CONTENT_AUTHORITY, ReferenciaStockEntry.TABLE_NAME + "/#", REFERENCIASTOCK_ID);

    }


    /**
     * Constructor vacío: la base de datos NO se inicializa aquí, sino en onCreate().
     */
    public ReferenciaProvider() {
    }


    /**
     * Crea una instancia de Database helper.
     */
    @Override
    public boolean onCreate() {

        // Only the helper is built here; SQLiteOpenHelper opens or creates the database file on
        // the first getReadableDatabase or getWritableDatabase call.
        mDbHelper = new ReferenciasDbHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteDatabase database = mDbHelper.getReadableDatabase();

        Cursor cursor;

        int match = sUriMatcher.match(uri);
        switch (match) {
            case REFERENCIAS:
                cursor = database.query(ReferenciaEntry.TABLE_NAME, projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case REFERENCIA_ID:
                selection = ReferenciaEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                cursor = database.query(ReferenciaEntry.TABLE_NAME, projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case REFERENCIASTOCK_ID:
                selection = ReferenciaStockEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                cursor = database.query(ReferenciaStockEntry.TABLE_NAME, projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case REFERENCIASTOCK:
                cursor = database.query(ReferenciaStockEntry.TABLE_NAME, projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }

        // Ties the cursor to this URI so that the notifyChange calls in insert, update and delete
        // make anything watching it requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // Only whole-table URIs accept inserts; an id URI throws, since SQLite assigns the row id.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case REFERENCIAS:
                return insertReferencia(uri, contentValues);
            case REFERENCIASTOCK:
                return insertReferenciaStock(uri, contentValues);
            default:
                throw new IllegalArgumentException("Insertion is not supported for " + uri);
        }
    }


    /**
     * Inserta una nueva referencia en la base de datos con los valores dados.
     *
     * @param uri    URI de inserción
     * @param values Valores de colúmna
     * @return El content URI para este registro específico o null en caso de fallo.
     */

    private Uri insertReferencia(Uri uri, ContentValues values) {

        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        // insert returns the new rowid, or -1 on failure; in that case null is returned and no
        // change is notified.
        long id = database.insert(ReferenciaEntry.TABLE_NAME, null, values);
        if (id == -1) {
            Log.e(LOG_TAG, "Failed to insert row for " + uri);
            return null;
        }

        getContext().getContentResolver().notifyChange(uri, null);


        // Appends the new id to the table URI; for example, rowid 12 gives .../referencias/12.
        return ContentUris.withAppendedId(uri, id);



    }

    /**
     * Same flow as insertReferencia, but for the stock table, whose _id is AUTOINCREMENT in
     * ReferenciasDbHelper.
     */
    private Uri insertReferenciaStock(Uri uri, ContentValues values) {

        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        long id = database.insert(ReferenciaStockEntry.TABLE_NAME, null, values);
        if (id == -1) {
            Log.e(LOG_TAG, "Failed to insert row for " + uri);
            return null;
        }

        getContext().getContentResolver().notifyChange(uri, null);


        return ContentUris.withAppendedId(uri, id);


    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {

        final int match = sUriMatcher.match(uri);
        switch (match) {
            case REFERENCIAS:
                return updateReferencia(uri, contentValues, selection, selectionArgs);
            case REFERENCIA_ID:
                // Same id rewrite as in query; the caller's selection is replaced, not combined.
                selection = ReferenciaEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                return updateReferencia(uri, contentValues, selection, selectionArgs);
            case REFERENCIASTOCK_ID:
                selection = ReferenciaStockEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                return updateReferenciaStock(uri, contentValues, selection, selectionArgs);
            case REFERENCIASTOCK:
                return updateReferenciaStock(uri, contentValues, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Update is not supported for " + uri);
        }
    }


    /**
     * Actualizar.
     */
    private int updateReferenciaStock(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {

        // En caso de que no tenga ningún valor que aplicar
        if (contentValues.size() == 0) {
            return 0;
        }

        /// Base de datos para escritura
        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        // update returns the number of rows changed; with a null selection every row of the stock
        // table is updated.
        int rowsUpdated = database.update(ReferenciaStockEntry.TABLE_NAME, contentValues, selection, selectionArgs);


        if (rowsUpdated != 0) {
            // Notificar a todos los listeners que se han producido cambios en la URI
            getContext().getContentResolver().notifyChange(uri, null);
        }

        // Return del número de filas actualizadas
        return rowsUpdated;
    }

    /**
     * Actualizar.
     */
    private int updateReferencia(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {

        // En caso de que no tenga ningún valor que aplicar
        if (contentValues.size() == 0) {
            return 0;
        }

        /// Base de datos para escritura
        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        // Mirrors updateReferenciaStock on the referencias table; a null selection updates every
        // row.
        int rowsUpdated = database.update(ReferenciaEntry.TABLE_NAME, contentValues, selection, selectionArgs);

        if (rowsUpdated != 0) {
            // Notificar a todos los listeners que se han producido cambios en la URI
            getContext().getContentResolver().notifyChange(uri, null);
        }

        // Return del número de filas actualizadas
        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        // Base de datos para escritura
        SQLiteDatabase database = mDbHelper.getWritableDatabase();

        int rowsDeleted;

        final int match = sUriMatcher.match(uri);
        switch (match) {
            case REFERENCIAS:
                // With a table URI and a null selection, every row of that table is deleted.
                rowsDeleted = database.delete(ReferenciaEntry.TABLE_NAME, selection, selectionArgs);
                break;
            case REFERENCIASTOCK:
                rowsDeleted = database.delete(ReferenciaStockEntry.TABLE_NAME, selection, selectionArgs);
                break;
            case REFERENCIA_ID:
                selection = ReferenciaEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = database.delete(ReferenciaEntry.TABLE_NAME, selection, selectionArgs);
                break;
            case REFERENCIASTOCK_ID:
                selection = ReferenciaStockEntry._ID + "=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = database.delete(ReferenciaStockEntry.TABLE_NAME, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Deletion is not supported for " + uri);
        }

        if (rowsDeleted != 0) {
            // Notificar a todos los listeners que se han producido cambios en la URI
            getContext().getContentResolver().notifyChange(uri, null);
        }


        // Number of rows removed; zero when nothing matched, in which case observers are not
        // notified.
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        // Maps each match code to a MIME type from the two contracts; unlike the other methods, an
        // unknown URI raises IllegalStateException instead of IllegalArgumentException.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case REFERENCIASTOCK:
                return ReferenciaStockEntry.CONTENT_LIST_TYPE;
            case REFERENCIAS:
                return ReferenciaEntry.CONTENT_LIST_TYPE;
            case REFERENCIASTOCK_ID:
                return ReferenciaStockEntry.CONTENT_ITEM_TYPE;
            case REFERENCIA_ID:
                return ReferenciaEntry.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
        }
    }
}
