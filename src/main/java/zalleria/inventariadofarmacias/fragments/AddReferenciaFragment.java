/*
 * Lets the user create a new referencia. The code and description arrive as fragment arguments and
 * prefill two text fields. The EAN code arrives the same way but is never shown or edited. Cancel
 * and save are LinearLayouts made clickable. Both call back into the host activity, which must be
 * a MainActivity, and save first runs the checks below.
 */
package zalleria.inventariadofarmacias.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import zalleria.inventariadofarmacias.MainActivity;
import zalleria.inventariadofarmacias.R;

/**
 * Add a new referencia
 */

public class AddReferenciaFragment extends Fragment {

    private static final String ARG_CODIGO = "codnacional";
    private static final String ARG_DESCRIPCION = "descripcion";
    private static final String ARG_CODEAN = "codean";

    /**
     * Set from the arguments in onCreate. On save, mCodigo and mDescripcion are overwritten with
     * the field text, while mCodean keeps its argument value.
     */
    private String mCodigo;
    private String mDescripcion;
    private String mCodean;


    EditText mCodigoET;
    EditText mDescripcionET;

    /**
     * Values go into the arguments bundle so they are still there if the fragment is recreated.
     * The EAN code is stored under the "codean" key and passed through unchanged on save.
     */
    public static AddReferenciaFragment newInstance(String codigo, String descripcion, String codean) {
        AddReferenciaFragment fragment = new AddReferenciaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CODIGO, codigo);
        args.putString(ARG_DESCRIPCION, descripcion);
        args.putString(ARG_CODEAN,codean);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments all three stay null. The fields then start empty, and a save would
        // pass a null codean.
        if (getArguments() != null) {
            mCodigo = getArguments().getString(ARG_CODIGO);
            mDescripcion = getArguments().getString(ARG_DESCRIPCION);
            mCodean = getArguments().getString(ARG_CODEAN);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_referencia, container, false);

        mCodigoET = view.findViewById(R.id.codigo);
        mCodigoET.setText(mCodigo);
        mDescripcionET = view.findViewById(R.id.descripcion);
        mDescripcionET.setText(mDescripcion);

        LinearLayout mfabcancelar = view.findViewById(R.id.cancelar);
        mfabcancelar.setClickable(true);
        mfabcancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).cancelarAddreferencia();
            }
        });
        LinearLayout mfabguardar = view.findViewById(R.id.guardar);
        mfabguardar.setClickable(true);
        mfabguardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Field text is read again on every click, so edits made after the fragment opened
                // are what get checked and saved.
                mCodigo = mCodigoET.getText().toString();
                mDescripcion = mDescripcionET.getText().toString();
                // The code must be exactly six characters, so "12345" and "1234567" are both
                // rejected. It is checked before the description, so each click shows at most one
                // error toast.
                if (mCodigo.length()!=6) {
                    Toast.makeText(getActivity(),R.string.addreferencia_error_codigo,Toast.LENGTH_LONG).show();
                }
                else if (mDescripcion.isEmpty()){
                    Toast.makeText(getActivity(),R.string.addreferencia_error_descripcion,Toast.LENGTH_LONG).show();
                }
                else{
                    ((MainActivity) getActivity()).guardarNuevareferencia(mCodigo,mDescripcion,mCodean);
                }

            }
        });

        return view;
    }
}
