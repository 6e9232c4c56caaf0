/*
 * Inflates the paused-inventory layout. As the view is created, it makes the host MainActivity's
 * mFab floating button visible again, so the host must be a MainActivity.
 */
package zalleria.inventariadofarmacias.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import zalleria.inventariadofarmacias.MainActivity;
import zalleria.inventariadofarmacias.R;

/** Fragment para mostrar cuando el inventario se ha pausado
 */

public class InventariopausadoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((MainActivity) getActivity()).mFab.setVisibility(View.VISIBLE);
        View view = inflater.inflate(R.layout.fragment_inventariopausado, container, false);
        return view;
    }

}
