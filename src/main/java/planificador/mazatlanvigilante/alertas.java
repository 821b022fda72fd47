/*
 * Builds and shows at once a dialog with the given title and message and a single "ACEPTAR"
 * button; the context should be an Activity, since a dialog needs a window.
 */
package planificador.mazatlanvigilante;

import android.app.AlertDialog;
import android.content.Context;

public class alertas {

    public static void creaAlerta(Context context, String titulo, String mensaje) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titulo);
        builder.setMessage(mensaje);
        // A null listener still closes the dialog.
        builder.setPositiveButton("ACEPTAR", null);
        builder.create().show();
    }
}
