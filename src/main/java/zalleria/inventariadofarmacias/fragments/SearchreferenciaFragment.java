/*
 * Runs the reference search screen inside MainActivity. The search action of the text field, the
 * voice button and the barcode reader each get a list of JSON references from the activity.
 * mostrarReferencias then either opens the single match by its _id or hands the list to the
 * adapter. Reader handling depends on the device type: other devices register an activity callback
 * when the view is created, while the TC25 gets a new ZebraBarcodeListener on each onResume. The
 * scanner is enabled when the view is created and disabled in onDestroyView.
 */
package zalleria.inventariadofarmacias.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import zalleria.inventariadofarmacias.MainActivity;
import zalleria.inventariadofarmacias.R;
import zalleria.inventariadofarmacias.adapters.ReferenciasRecyclerViewAdapter;
import zalleria.inventariadofarmacias.barcode.BarcodeActivity;
import zalleria.inventariadofarmacias.barcode.ZebraBarcodeListener;

import org.json.JSONObject;

/**
 * Busca referencias por texto (código o descripción), por voz o por código de barras. Una única
 * coincidencia se abre directamente; varias se listan y se abren al pulsarlas.
 */
public class SearchreferenciaFragment extends Fragment {

    EditText mTextobuscar;
    ReferenciasRecyclerViewAdapter mAdapter;
    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // getActivity is cast without a check, so this fragment only works when MainActivity hosts
        // it.
        activity = (MainActivity) getActivity();
        // replaceFragment oculta el FAB, que es la única forma de pausar el inventario
        activity.mFab.setVisibility(View.VISIBLE);
        // Enabled here and switched off again in onDestroyView, so the scanner state follows this
        // fragment's view.
        activity.setEnableScanner(true);

        View view = inflater.inflate(R.layout.fragment_searchreferencia, container, false);

        mAdapter = new ReferenciasRecyclerViewAdapter(new ArrayList<JSONObject>(), activity);
        RecyclerView recyclerView = view.findViewById(R.id.listareferencias);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(mAdapter);

        mTextobuscar = view.findViewById(R.id.textobuscar);
        // Only the IME search action runs a query. Returning false for other actions leaves them
        // to the editor's default handling.
        mTextobuscar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mostrarReferencias(activity.buscarReferenciasportexto(mTextobuscar.getText().toString()));
                    return true;
                }
                return false;
            }
        });

        view.findViewById(R.id.voz).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts recognition through the activity; the dictated text arrives later through
                // updateEditText.
                activity.promptSpeechInput();
            }
        });

        // Igual que InventariarFragment: el TC25 registra su listener en onResume
        if (activity.typeofdevice != BarcodeActivity.TYPE_ZEBRA_TC25) {
            // The callback searches by EAN using the activity's barcodeText at the moment the read
            // is reported.
            activity.setOnReader(new BarcodeActivity.onReader() {
                @Override
                public void run() {
                    mostrarReferencias(activity.buscarReferenciasporean(activity.barcodeText));
                }
            });
        }
        return view;
    }

    /**
     * Pone el texto dictado en el campo de búsqueda y busca.
     */
    public void updateEditText(String texto) {
        mTextobuscar.setText(texto);
        mostrarReferencias(activity.buscarReferenciasportexto(texto));
    }

    private void mostrarReferencias(ArrayList<JSONObject> referencias) {
        // Exactly one match opens directly. Zero or several matches fall through to the adapter,
        // so an empty result empties the list. If the single match has no integer _id, the
        // exception is printed and that one row is listed instead.
        if (referencias.size() == 1) {
            try {
                activity.seleccionadaReferencia(referencias.get(0).getInt("_id"));
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mAdapter.setValues(referencias);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.setEnableScanner(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new listener is built on every resume and handed to initScan. Its result is posted
        // with runOnUiThread because mostrarReferencias updates views.
        if (activity.typeofdevice == BarcodeActivity.TYPE_ZEBRA_TC25) {
            final ZebraBarcodeListener zebraBarcodeListener = new ZebraBarcodeListener();
            zebraBarcodeListener.setOnReader(new ZebraBarcodeListener.onReader() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mostrarReferencias(activity.buscarReferenciasporean(zebraBarcodeListener.textResult));
                        }
                    });
                }
            });
            activity.initScan(zebraBarcodeListener);
        }
    }
}
