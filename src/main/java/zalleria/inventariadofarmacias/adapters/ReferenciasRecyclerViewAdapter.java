/*
 * Shows JSON reference records as rows of code plus description, and tells the owning MainActivity
 * which record's "_id" was tapped. The list passed to the constructor is kept and refilled in
 * place by setValues, so the adapter and its caller share the same ArrayList.
 */
package zalleria.inventariadofarmacias.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import zalleria.inventariadofarmacias.MainActivity;
import zalleria.inventariadofarmacias.R;

import org.json.JSONObject;

public class ReferenciasRecyclerViewAdapter extends RecyclerView.Adapter<ReferenciasRecyclerViewAdapter.ViewHolder> {

    private MainActivity mActivity;
    /**
     * Rows come straight from this list; each entry is read by the keys "codigo", "descripcion"
     * and "_id".
     */
    private ArrayList<JSONObject> mValues;


    public ReferenciasRecyclerViewAdapter(ArrayList<JSONObject> items, MainActivity activity) {
        mValues = items;
        mActivity = activity;
    }

    public void setValues(ArrayList<JSONObject> items){
        // Removal is announced with the old size before clearing, and insertion with the new size
        // after filling. Example: replacing 5 records with 3 reports positions 0–4 removed and 0–2
        // inserted.
        notifyItemRangeRemoved(0,mValues.size());
        mValues.clear();
        mValues.addAll(items);
        notifyItemRangeInserted(0,mValues.size());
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
            // mItem is set before the JSON reads. A record missing a key keeps this item but shows
            // the row's earlier text, and the exception is only printed.
            holder.mItem = mValues.get(position);
            String textReferencia = holder.mItem.getString("codigo") + " " + holder.mItem.getString("descripcion");
            holder.mNombreView.setText(textReferencia);
            // The record is captured at bind time, so a tap reports the record this row showed
            // when it was bound.
            final JSONObject referencia = holder.mItem;
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tell the activity which reference has been selected
                    try {
                        mActivity.seleccionadaReferencia(referencia.getInt("_id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public int getItemCount() {
        // Logs on every call, and RecyclerView calls this often.
        Log.d("ReferenciasAdapter", "Num referencias en la lista" + mValues.size());
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNombreView;
        public JSONObject mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNombreView = view.findViewById(R.id.text);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mNombreView.getText() + "'";
        }
    }
}
