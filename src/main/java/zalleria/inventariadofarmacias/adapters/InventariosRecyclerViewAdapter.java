/*
 * Shows each object of a JSON array as one row with its nombre, and reports a tapped row through
 * seleccionar. Subclasses override seleccionar to send the same rows to a different ConfigActivity
 * callback. The array is read by position on every bind and its length is the item count, so the
 * rows follow whatever the array holds when the list is laid out.
 */
package zalleria.inventariadofarmacias.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import zalleria.inventariadofarmacias.ConfigActivity;
import zalleria.inventariadofarmacias.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lista los inventarios del usuario por su "nombre"; al pulsar uno se lo pasa a ConfigActivity.
 */
public class InventariosRecyclerViewAdapter extends RecyclerView.Adapter<InventariosRecyclerViewAdapter.ViewHolder> {

    protected final ConfigActivity mActivity;
    private final JSONArray mValues;

    public InventariosRecyclerViewAdapter(JSONArray items, ConfigActivity activity) {
        mValues = items;
        mActivity = activity;
    }

    /**
     * Avisa a la actividad del elemento seleccionado.
     */
    protected void seleccionar(JSONObject item) {
        mActivity.seleccionadoInventario(item);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.referencias_itemlist, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            // If the element is not an object or has no nombre, the exception is only printed and
            // this bind sets no click listener on the row.
            final JSONObject item = mValues.getJSONObject(position);
            holder.mNombreView.setText(item.getString("nombre"));
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // seleccionar is dispatched at click time, so a row in
                    // DivisionesRecyclerViewAdapter calls seleccionadaDivision instead.
                    seleccionar(item);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mValues.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNombreView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNombreView = view.findViewById(R.id.text);
        }
    }
}
