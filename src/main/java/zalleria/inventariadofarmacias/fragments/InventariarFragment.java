/*
 * Shows one referencia for counting and saves the count. onCreate loads the referencia by _id from
 * the content provider into a JSON object and totals its stock rows. onCreateView fills the labels
 * and wires the units field, the expiry date field and the buttons. A save hands the referencia,
 * the units and any changed expiry date to MainActivity. A barcode scan also saves, through a
 * ZebraBarcodeListener registered in onResume on Zebra TC25 devices and through MainActivity's
 * onReader callback otherwise. The host is cast both to MainActivity and to BarcodeActivity.
 */
package zalleria.inventariadofarmacias.fragments;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.regex.Pattern;

import zalleria.inventariadofarmacias.MainActivity;
import zalleria.inventariadofarmacias.R;
import zalleria.inventariadofarmacias.barcode.BarcodeActivity;
import zalleria.inventariadofarmacias.barcode.ZebraBarcodeListener;
import zalleria.inventariadofarmacias.data.ReferenciaContract;
import zalleria.inventariadofarmacias.data.ReferenciaStockContract;
import zalleria.inventariadofarmacias.utils.SimpleDatePickerDialog;

import org.json.JSONObject;

public class InventariarFragment extends Fragment implements SimpleDatePickerDialog.OnDateSetListener{

    private static final String LOGTAG = "InventariarFragment";
    /**
     * Matches year-month text such as "2025-07" or "2025-7" for years 1900 to 2099. The second
     * group also accepts 13 to 31, so validateFechacaducidad rejects months above 12 before
     * applying it.
     */
    private static final String DATE_CADUCIDAD_PATTERN = "((19|20)\\d\\d)[/.-](0?[1-9]|[12][0-9]|3[01])";

    private static final String ARG_REFERENCIA = "referenciaparam";

    /**
     * stockreal of the referencia plus the stock of every matching ReferenciaStock row. It is
     * shown only when the referencia is already inventoried.
     */
    int mStockactual;

    TextView mCategoriaTextView;
    TextView mLaboratorioTextView;
    TextView mCodigoTextView;
    TextView mDescripcionTextView;
    TextView mStockesperado;
    TextView mReferenciainventariadaTextView;

    EditText mStockNumberpicker;
    EditText mFechacaducidad;
    LinearLayout mFechacaducidadContanier;
    ImageView mFechacaducidadBtn;
    /**
     * Stored expiry as year-month. It is caducidadmodificada when that is non-empty, otherwise
     * caducidad, and onDateSet replaces it.
     */
    String mFechacaducidadvalue;
    /**
     * Empty until a typed date is validated as different or a date is picked. This value, not
     * mFechacaducidadvalue, is what every save passes on.
     */
    String mFechacaducidadvaluemodificada;
     
    LinearLayout mFabguardar;
    LinearLayout mFabcancelar;

    JSONObject mReferencia;
    private BarcodeActivity activity;
    
    public static InventariarFragment newInstance(int referenciaid) {
        InventariarFragment fragment = new InventariarFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_REFERENCIA, referenciaid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            try{
                int referenciaId = getArguments().getInt(ARG_REFERENCIA);

                Cursor cursor = getActivity().getContentResolver().query(
                        ContentUris.withAppendedId(ReferenciaContract.ReferenciaEntry.CONTENT_URI, referenciaId),
                        ReferenciaContract.ReferenciaEntry.projection,
                        null, null, null);
                // With no row, mReferencia stays null. The getInt below then throws and is caught,
                // so mStockactual stays 0.
                if ( cursor.moveToFirst()){
                    mReferencia = MainActivity.cursorToReferenciaJSON(cursor);
                }
                cursor.close();
                // Stock rows are filtered on their codigo column using the referencia _id as text,
                // so id 42 becomes the argument "42".
                String referenciaparam[] = {""+referenciaId};
                Cursor cursorstock = getActivity().getContentResolver().query(
                        ReferenciaStockContract.ReferenciaStockEntry.CONTENT_URI,
                        ReferenciaStockContract.ReferenciaStockEntry.projection,
                        "codigo = ?",referenciaparam, null);

                mStockactual = 0;
                try {
                    // Example: stockreal 5 and two stock rows of 2 and 3 give mStockactual 10.
                    mStockactual = mReferencia.getInt("stockreal");
                    if ( cursorstock.moveToFirst()){
                        do{
                            // Suma el stock que hay q mostrar en PDA
                            mStockactual+=cursorstock.getInt(cursorstock.getColumnIndex("stock"));
                        }while (cursorstock.moveToNext());
                    }
                    // Closed on both the success and the failure path, so the stock cursor never
                    // stays open.
                    cursorstock.close();
                }catch (Exception e){
                    cursorstock.close();
                    e.printStackTrace();
                }
                // Starts empty so nothing counts as modified until the date is validated or
                // picked.
                mFechacaducidadvaluemodificada = "";
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_inventariar, container, false);

        activity = (BarcodeActivity) getActivity();
        // The scanner stays enabled while this view exists and is switched off again in
        // onDestroyView.
        activity.setEnableScanner(true);

        mCodigoTextView = view.findViewById(R.id.codigo);
        mDescripcionTextView = view.findViewById(R.id.descripcion);
        mCategoriaTextView = view.findViewById(R.id.categoria);
        mLaboratorioTextView = view.findViewById(R.id.laboratorio);
        mStockesperado = view.findViewById(R.id.stockesperado);
        mFechacaducidad = view.findViewById(R.id.fechacaducidad);
        mFechacaducidadContanier = view.findViewById(R.id.containerfechacaducidad);
        mFechacaducidadBtn = view.findViewById(R.id.editarfechacaducidad);
        mFechacaducidadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFechacaducidad.setEnabled(true);
                mFechacaducidad.requestFocus();
            }
        });
        mReferenciainventariadaTextView = view.findViewById(R.id.referenciainventariada);

        mFabguardar = view.findViewById(R.id.guardar);
        mFabguardar.setClickable(true);
        mFabguardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The date is checked first, and that check records a changed date in
                // mFechacaducidadvaluemodificada before the save reads it. A units field that
                // holds no number stops the save after the date passes.
                if (validateFechacaducidad()) {
                    Log.d(LOGTAG,"Guardar inventario "+mStockNumberpicker.getText().toString());
                    Integer unidades = leerUnidades();
                    if (unidades == null) return;
                    ((MainActivity) getActivity()).guardarInventariarreferencia(mReferencia, unidades, mFechacaducidadvaluemodificada);
                }
                else{
                    // An invalid date is never saved. The user gets a toast and focus returns to
                    // the date field.
                    Toast.makeText(getActivity(),R.string.error_fecha,Toast.LENGTH_LONG).show();
                    mFechacaducidad.requestFocus();
                }
            }
        });

        mFabcancelar = view.findViewById(R.id.cancelar);
        mFabcancelar.setClickable(true);
        mFabcancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).cancelarInventariarreferencia();
            }
        });



        mStockNumberpicker = view.findViewById(R.id.numberpicker);
        mStockNumberpicker.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Empty or non-numeric text throws here and is caught below, so no dialog
                    // appears. A value above 100, such as 150, needs confirmation: "yes" keeps it,
                    // "no" resets it to 1. setCancelable(false) forces one of the two.
                    int unidades = Integer.parseInt(editable.toString());
                    if (unidades>100){
                        ((MainActivity) getActivity()).mAlertDialog =  new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.numunidades_title)
                                .setMessage(getResources().getString(R.string.numunidades_msg,unidades))
                                .setPositiveButton(R.string.si, null)
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Setting "1" fires afterTextChanged again. Since 1 is
                                            // not above 100, no second dialog opens.
                                            mStockNumberpicker.setText("1");
                                        }
                                        catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ImageButton btnminus = view.findViewById(R.id.btnmenos);
        // Initial focus goes to the minus button rather than to the units or date fields.
        btnminus.requestFocus();
        btnminus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field counts as 0, so minus gives "-1" and plus gives "1". There is no
                // lower bound, so counts can go negative, and a plus from 100 to 101 triggers the
                // confirmation dialog.
                if (!mStockNumberpicker.getText().toString().equalsIgnoreCase("")){
                    mStockNumberpicker.setText(Integer.parseInt(mStockNumberpicker.getText().toString())-1+"");
                }
                else {
                    mStockNumberpicker.setText("-1");
                }
            }
        });
        view.findViewById(R.id.btnmas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mStockNumberpicker.getText().toString().equalsIgnoreCase("")){
                    mStockNumberpicker.setText("1");
                }
                else{
                    mStockNumberpicker.setText(Integer.parseInt(mStockNumberpicker.getText().toString())+1+"");
                }
            }
        });
        try {
            mCodigoTextView.setText(mReferencia.getString("codigo"));
            mDescripcionTextView.setText(mReferencia.getString("descripcion"));
            // Category and laboratory are hidden when empty or when they hold the literal text
            // "null".
            if ((mReferencia.getString("categoria").equalsIgnoreCase(""))||
                    (mReferencia.getString("categoria").equalsIgnoreCase("null"))) {
                mCategoriaTextView.setVisibility(View.GONE);
            }
            else{
                mCategoriaTextView.setText(mReferencia.getString("categoria"));
                mCategoriaTextView.setVisibility(View.VISIBLE);
            }
            if ((mReferencia.getString("laboratorio").equalsIgnoreCase(""))||
                    (mReferencia.getString("laboratorio").equalsIgnoreCase("null"))) {
                mLaboratorioTextView.setVisibility(View.GONE);
            }
            else {
                mLaboratorioTextView.setText(mReferencia.getString("laboratorio"));
                mLaboratorioTextView.setVisibility(View.VISIBLE);
            }
            // Expected stock is shown only when MainActivity.mostrarStock() returns true.
            if (((MainActivity) getActivity()).mostrarStock()){
                mStockesperado.setText("Stock: "+mReferencia.getString("stockesperado"));
                mStockesperado.setVisibility(View.VISIBLE);
            }
            else{
                mStockesperado.setVisibility(View.GONE);
            }
            // A non-empty caducidadmodificada overrides caducidad. A stored "2025-07" is shown
            // reversed as "07-2025".
            mFechacaducidadvalue = mReferencia.getString("caducidad");
            if (! mReferencia.getString("caducidadmodificada").equalsIgnoreCase("")) {
                mFechacaducidadvalue = mReferencia.getString("caducidadmodificada");
            }
            if (mFechacaducidadvalue.length()>0) {
                // A value with no "-" makes fec[1] throw. The catch below then skips the remaining
                // steps, including the inventoried label.
                String fec[] = mFechacaducidadvalue.split("-");
                mFechacaducidad.setText(fec[1]+"-"+fec[0]);
            }

            // For an inventoried referencia the label shows mStockactual, the stockreal-plus-rows
            // total worked out in onCreate.
            if (mReferencia.getInt("estado")==ReferenciaContract.ReferenciaEntry.ESTADO_INVENTARIADO){
                mReferenciainventariadaTextView.setText("Referencia inventariada, unidades: "+mStockactual);
                mReferenciainventariadaTextView.setVisibility(View.VISIBLE);
            }
            else{
                mReferenciainventariadaTextView.setVisibility(View.GONE);
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }

        // On other devices MainActivity runs this callback after a read, with the text in its
        // barcodeText field. Zebra TC25 scans are wired in onResume instead.
        if (((MainActivity) getActivity()).typeofdevice!= BarcodeActivity.TYPE_ZEBRA_TC25)
        {
            ((MainActivity) getActivity()).setOnReader(new BarcodeActivity.onReader() {
                @Override
                public void run() {
                    String barcodetext = ((MainActivity) getActivity()).barcodeText;
                    Log.d(LOGTAG,"barcodeText "+barcodetext);
                    buscarReferencia(barcodetext);
                }
            });
        }
        return view;
    }

    /**
     * A scan saves the current entry with the units in the field. When exactly one referencia
     * matches the scanned code, its _id is passed as well. With none, several, or an unreadable
     * _id, the entry is saved without it. With no units in the field, nothing is saved.
     */
    private void buscarReferencia(String barcode){
        // Units are read before the lookup. With an empty or non-numeric field, a scan neither
        // searches nor saves.
        Integer unidades = leerUnidades();
        if (unidades == null) return;
        ArrayList<JSONObject> referenciaslist = ((MainActivity) getActivity()).buscarReferenciasporean(barcode);

        if (referenciaslist.size()==1){
            try{
                JSONObject js = referenciaslist.get(0);
                int referencia_id = js.getInt("_id");
                ((MainActivity) getActivity()).guardarInventariarreferencia(mReferencia, unidades, mFechacaducidadvaluemodificada,referencia_id);
                // Returning here keeps the three-argument save below from running a second time
                // after a successful four-argument save.
                return;
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        ((MainActivity) getActivity()).guardarInventariarreferencia(mReferencia, unidades, mFechacaducidadvaluemodificada);
    }

    /**
     * The units in the field, or null, with the field marked, when it holds no number: without
     * units nothing is saved.
     */
    private Integer leerUnidades() {
        try {
            // Accepts negatives such as "-1" from the minus button. Empty text or text like "abc"
            // goes to the catch.
            return Integer.parseInt(mStockNumberpicker.getText().toString());
        } catch (NumberFormatException e) {
            mStockNumberpicker.setError(getString(R.string.unidades));
            return null;
        }
    }

    /**
     * Typed dates are month-year. Example: "7-2025" gives month "7", which is within 12 and
     * inverts to "2025-7". That matches the pattern, and since it differs as text from a stored
     * "2025-07", it is recorded as the modified date. An empty field is valid and leaves any
     * earlier modified date unchanged.
     */
    private boolean validateFechacaducidad(){

        String datevalue = mFechacaducidad.getText().toString();
        Log.d(LOGTAG,"InventariarFragment Fecha "+datevalue);
        if (datevalue.length()==0){
            return true;
        }else {
            String fechaparts[] = datevalue.split("-");
            Log.d(LOGTAG,"InventariarFragment Fecha "+fechaparts.length);
            if (fechaparts.length==2){
                String fechainvertida = fechaparts[1]+"-"+fechaparts[0];
                // Checking for one or two digits first guarantees that the parseInt below cannot
                // throw. A month of "0" or "00" passes here but fails the pattern.
                if (!fechaparts[0].matches("\\d{1,2}")) return false;
                int mes = Integer.parseInt(fechaparts[0]);
                if (mes>12) return false;
                Log.d(LOGTAG,"InventariarFragment Fecha "+fechainvertida);
                Pattern fechacaducidadPattern =  Pattern.compile(DATE_CADUCIDAD_PATTERN);
                if(fechacaducidadPattern.matcher(fechainvertida).matches()){
                    // This is a plain text comparison. "07-2025" equals a stored "2025-07" and
                    // changes nothing, while "7-2025" counts as a change.
                    if (mFechacaducidadvalue.equalsIgnoreCase(fechainvertida)){
                        return true;
                    }
                    else{
                        mFechacaducidadvaluemodificada = fechainvertida;
                        return true;
                    }
                }
            }
        }
        return false;
    }
    @Override
    public void onDateSet(int year, int month) {
        // variable month = 0 January
        month+=1;
        Log.d(LOGTAG, "YEAR: " + year + " MONTH: " + month);

        // The picker month is 0-based, so year 2025, month 6 becomes 7. That gives "2025-07",
        // shown as "07-2025".
        mFechacaducidadvalue = year + "-" + ((month < 10) ? ("0" + month) : month);
        // Shown as month-year, as validateFechacaducidad expects
        mFechacaducidad.setText(mFechacaducidadvalue.substring(5) + "-" + year);
        // Both values are set, so a later validateFechacaducidad finds the text equal to the
        // stored value and keeps this modified date.
        mFechacaducidadvaluemodificada = mFechacaducidadvalue;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.setEnableScanner(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new listener is registered each time the fragment resumes. Its result is posted to the
        // UI thread because buscarReferencia reads and updates views.
        if (((MainActivity) getActivity()).typeofdevice == BarcodeActivity.TYPE_ZEBRA_TC25){
            ZebraBarcodeListener zebraBarcodeListener = new ZebraBarcodeListener();
            zebraBarcodeListener.setOnReader(new ZebraBarcodeListener.onReader() {
                @Override
                public void run() {
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                buscarReferencia(zebraBarcodeListener.textResult);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            ((MainActivity) getActivity()).initScan(zebraBarcodeListener);
        }
    }
}
