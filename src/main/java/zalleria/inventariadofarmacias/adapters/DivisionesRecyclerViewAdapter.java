package zalleria.inventariadofarmacias.adapters;

import zalleria.inventariadofarmacias.ConfigActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lista las divisiones del inventario elegido por su "nombre"; al pulsar una se la pasa a
 * ConfigActivity.
 */
public class DivisionesRecyclerViewAdapter extends InventariosRecyclerViewAdapter {

    public DivisionesRecyclerViewAdapter(JSONArray items, ConfigActivity activity) {
        super(items, activity);
    }

    @Override
    protected void seleccionar(JSONObject item) {
        mActivity.seleccionadaDivision(item);
    }
}
