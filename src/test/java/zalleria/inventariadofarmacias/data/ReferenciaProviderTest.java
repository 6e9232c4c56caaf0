/*
 * Robolectric tests of the app's content provider, driven only through ContentResolver. The
 * references and stock tables accept insert, query, update and delete both on the table URI and on
 * a row URI, and getType answers per table and per row. A second test checks that an unknown path,
 * or an insert on a row URI, fails with IllegalArgumentException, while getType on an unknown path
 * throws IllegalStateException.
 */
package zalleria.inventariadofarmacias.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zalleria.inventariadofarmacias.data.ReferenciaContract.ReferenciaEntry;
import zalleria.inventariadofarmacias.data.ReferenciaStockContract.ReferenciaStockEntry;

@RunWith(RobolectricTestRunner.class)
public class ReferenciaProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Pairs alternate arguments as key then value and stores every value as its String form, so 7
     * becomes "7". An odd count of arguments throws ArrayIndexOutOfBoundsException on the last
     * key.
     */
    private static ContentValues valores(Object... claveValor) {
        ContentValues valores = new ContentValues();
        for (int i = 0; i < claveValor.length; i += 2) {
            valores.put((String) claveValor[i], String.valueOf(claveValor[i + 1]));
        }
        return valores;
    }

    /**
     * Counts the rows of a plain query on the URI and closes the cursor in any case.
     */
    private int filas(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void cadaTablaSeLeeEscribeYBorraPorTablaYPorId() {
        // The explicit _id of 7 fixes the returned URI, which is compared next with CONTENT_URI
        // plus 7.
        Uri referencia = resolver.insert(ReferenciaEntry.CONTENT_URI, valores("_id", 7, "codigo", "712345", "estado", 1));
        resolver.insert(ReferenciaEntry.CONTENT_URI, valores("_id", 8, "codigo", "712346", "estado", 1));
        assertEquals(ContentUris.withAppendedId(ReferenciaEntry.CONTENT_URI, 7), referencia);
        assertEquals(1, resolver.update(referencia, valores("estado", 2), null, null));
        // The row URI of 7 is queried with a selection for _id 8 and still yields one row with
        // code 712345. So on a row URI the id in the path decides the row. In this projection
        // column 1 is codigo and column 8 is estado, now 2.
        try (Cursor cursor = resolver.query(referencia, ReferenciaEntry.projection, "_id = ?", new String[]{"8"}, null)) {
            cursor.moveToFirst();
            assertEquals(1, cursor.getCount());
            assertEquals("712345", cursor.getString(1));
            assertEquals(2, cursor.getInt(8));
        }
        // An update with no values reports 0 rows changed.
        assertEquals(0, resolver.update(referencia, new ContentValues(), null, null));

        // The stock row gets no _id and an empty fecha; the URI returned for it is then used
        // directly to query and delete that row.
        Uri stock = resolver.insert(ReferenciaStockEntry.CONTENT_URI, valores("codigo", 7, "stock", 3, "fecha", ""));
        assertEquals(1, filas(stock));
        assertEquals(1, resolver.delete(stock, null, null));
        assertEquals(0, filas(ReferenciaStockEntry.CONTENT_URI));

        // An empty selection with no arguments deletes every row of the table, here the two
        // references inserted above.
        assertEquals(2, resolver.delete(ReferenciaEntry.CONTENT_URI, "", new String[]{}));
        assertEquals(ReferenciaStockEntry.CONTENT_LIST_TYPE, resolver.getType(ReferenciaStockEntry.CONTENT_URI));
        assertEquals(ReferenciaEntry.CONTENT_ITEM_TYPE, resolver.getType(referencia));
    }

    @Test
    public void unaUriDesconocidaSeRechaza() {
        // A path under the base URI that the provider does not match.
        Uri otra = Uri.withAppendedPath(ReferenciaContract.BASE_CONTENT_URI, "inventarios");
        Uri porId = ContentUris.withAppendedId(ReferenciaEntry.CONTENT_URI, 1);
        assertThrows(IllegalArgumentException.class, () -> resolver.query(otra, null, null, null, null));
        // The table is known, yet inserting on a row URI is still rejected.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(porId, valores("codigo", "1")));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(otra, valores("codigo", "1"), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(otra, null, null));
        // getType signals the unknown path with IllegalStateException, unlike the other four
        // calls.
        assertThrows(IllegalStateException.class, () -> resolver.getType(otra));
    }
}
