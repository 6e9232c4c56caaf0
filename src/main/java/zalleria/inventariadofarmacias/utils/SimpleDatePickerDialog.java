package zalleria.inventariadofarmacias.utils;

/**
 * Selector de mes y año para la fecha de caducidad. Quien lo usa recibe el resultado por
 * OnDateSetListener.
 */
public class SimpleDatePickerDialog {

    public interface OnDateSetListener {
        /**
         * @param year  año elegido
         * @param month mes elegido, 0 es enero
         */
        void onDateSet(int year, int month);
    }
}
