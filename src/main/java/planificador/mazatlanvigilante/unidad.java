/*
 * Loads one unit's details from a server and lets the user post an entry or exit record for it,
 * with mileage and a comment. On creation it reads the unit key stored under "token1", clears any
 * stored "id_unidad" and calls ver_unidad. The reply to ver_unidad's POST fills the text views and
 * saves the unit's fields in the "MisPreferencias" preferences. The spinner writes its choice to
 * the same preferences. The button calls enviar_datos, which builds its POST from those
 * preferences and the two text fields, and returns to MainActivity on success. Both requests go
 * through one Volley queue that lives as long as the activity.
 */
package planificador.mazatlanvigilante;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class unidad extends Activity {

    // One queue for this screen's requests, stopped when the screen is destroyed.
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unidad);

        // Variable de preferencias
        SharedPreferences settings = getSharedPreferences("MisPreferencias",MODE_PRIVATE);
        // The value stored under "token1" is used as the unit key for ver_unidad; if nothing is
        // stored, the empty default is posted as it is.
        final String id_unidad = settings.getString("token1","");
        Toast.makeText(getApplicationContext(), "TOKEN: " +id_unidad , Toast.LENGTH_LONG).show();
        // An earlier screen's unit is forgotten, so enviar_datos never posts it for this one.
        settings.edit().remove("id_unidad").commit();
        // The queue must exist before ver_unidad runs, because ver_unidad adds its request to it
        // straight away.
        requestQueue = Volley.newRequestQueue(this);

        //Llamamos al metodo ver unidad
        ver_unidad(id_unidad);

        ((Spinner) findViewById(R.id.entrada_salida)).setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    // A Spinner also fires this when it first lays out its initial item, so
                    // "entrada_salida" holds the first entry even if the user never touches the
                    // spinner. The cast needs the adapter to hold String items.
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int pos, long id) {

                        String selectedItem = (String) parent.getItemAtPosition(pos);
                        Toast.makeText(getApplicationContext(), "Selected : " + selectedItem, Toast.LENGTH_SHORT).show();

                        SharedPreferences settings = getSharedPreferences("MisPreferencias",MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("entrada_salida",selectedItem);
                        editor.commit();
                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        // BOTON DEL KILOMETRAJE
        final Button solicitar_demo = findViewById(R.id.solicitar_demo);
        solicitar_demo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Can run before ver_unidad has answered; the request then posts "" as
                // "id_unidad".
                enviar_datos();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue ends the dispatcher threads that Volley.newRequestQueue started, so
        // they do not outlive the activity.
        requestQueue.stop();
        super.onDestroy();
    }


    /**
     * Posts the unit key. A reply with success true copies the unit's fields into preferences and
     * the view. A reply with success false shows an alert whose button closes the screen.
     */
    private void ver_unidad(final String id_unidad) {
        // The dialog cannot be cancelled, so only the two listeners below close it. Each closes it
        // before doing anything else, so a parse error or an unmatched error type still clears it.
        final ProgressDialog loading = ProgressDialog.show(this,"Conectando...","Espere por favor...",false,false);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_VER_UNIDAD, new Response.Listener<String>() {

            public static final String TAG = "";

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "" + response.toString());
                loading.dismiss();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws if "success" is missing or is not boolean-like, and
                    // control goes to the catch below with nothing shown or saved.
                    boolean success = jObj.getBoolean("success");

                    // Check success flag in json
                    if (success) {
                        /*----CREAR VARIABLES DEL JSON----*/
                        JSONObject returns = new JSONObject(jObj.getString("data"));
                        // "data" may come as a nested object or as a string that holds one,
                        // because getString turns an object into its JSON text for reparsing. Any
                        // key missing below throws before preferences or views change.
                        final String id = returns.getString("id");
                        final String vin = returns.getString("vin");
                        final String seriecorta = returns.getString("seriecorta");
                        final String tipo = returns.getString("tipo");
                        final String year = returns.getString("year");
                        final String color = returns.getString("color");
                        final String qr = returns.getString("qr");
                        final String status = returns.getString("status");
                        final String disponible_demo = returns.getString("disponible_demo");
                        final String kilometraje = returns.getString("kilometraje");
                        final String estatus_demo = returns.getString("estatus_demo");
                        final String id_aprobo = returns.getString("id_aprobo");
                        final String usuarioid = returns.getString("usuarioid");

                        /*-----Preferencias----*/
                        SharedPreferences settings = getSharedPreferences("MisPreferencias",MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();

                        // Only these ten fields are stored. "id" becomes "id_unidad", the value
                        // enviar_datos later posts. id_aprobo, usuarioid and estatus_demo are only
                        // shown.
                        editor.putString("id_unidad",id);
                        editor.putString("vin",vin);
                        editor.putString("seriecorta",seriecorta);
                        editor.putString("tipo",tipo);
                        editor.putString("year",year);
                        editor.putString("color",color);
                        editor.putString("qr",qr);
                        editor.putString("status",status);
                        editor.putString("disponible_demo",disponible_demo);
                        editor.putString("kilometraje",kilometraje);
                        editor.commit();

                        /****** ASIGNAR VALORES ********/
                        TextView vin_text = findViewById(R.id.vin);
                        TextView seriecorta_text = findViewById(R.id.seriecorta);
                        TextView tipo_text = findViewById(R.id.tipo);
                        TextView year_text = findViewById(R.id.year);
                        TextView color_text = findViewById(R.id.color);
                        TextView disponible_demo_text = findViewById(R.id.disponible_demo);
                        TextView aprobo_text = findViewById(R.id.aprobo);
                        TextView status_text = findViewById(R.id.status);
                        TextView solicito_text = findViewById(R.id.solicito);
                        TextView kilome_text = findViewById(R.id.kilometraje_actual);


                        vin_text.setText("VIN: " + vin);
                        seriecorta_text.setText("Serie Corta: " + seriecorta);
                        tipo_text.setText("Tipo: " + tipo);
                        year_text.setText("Año: " + year);
                        color_text.setText("Color: " + color);
                        disponible_demo_text.setText("Disponible demo: " +disponible_demo);
                        aprobo_text.setText("Aprobo: " + id_aprobo);
                        solicito_text.setText("Solicito: " + usuarioid);
                        status_text.setText("Estatus: "+ estatus_demo);

                        // The background depends on the "status" field, while the text shows
                        // estatus_demo. Only the exact, case-sensitive value "rechazado" gets the
                        // estatus drawable; any other value, even an empty one, gets
                        // demo_aceptado.
                        if(status.equals("rechazado")){
                            status_text.setBackgroundResource(R.drawable.estatus);
                        }
                        else{
                            status_text.setBackgroundResource(R.drawable.demo_aceptado);
                        }

                        kilome_text.setText("Kilometraje Actual: "+ kilometraje);

                    } else if(!success){
                        alertas.creaAlerta(unidad.this,"error","Intente de nuevo");
                        AlertDialog.Builder builder = new AlertDialog.Builder(unidad.this);
                        builder.setTitle("Error");
                        builder.setMessage("Intente de nuevo");
                        builder.setIcon(getResources().getDrawable(R.drawable.noti));
                        builder.setPositiveButton("ACEPTAR", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With no unit loaded the screen has nothing to send, so accepting
                                // the error closes it.
                                finish();
                            }

                        });
                        final AlertDialog dialog = builder.create();
                        dialog.show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "ERROR " + e.getMessage());
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.dismiss();
                // In Volley NoConnectionError extends NetworkError, so it is tested first to get
                // the timeout message. An error of any type not listed here shows no toast at all.
                if((error instanceof TimeoutError)||(error instanceof NoConnectionError)){
                    Toast.makeText(unidad.this,"Tiempo de espera agotado, intente de nuevo",Toast.LENGTH_LONG).show();
                }else if(error instanceof AuthFailureError){
                    Toast.makeText(unidad.this,"Intente de nuevo",Toast.LENGTH_LONG).show();
                }else if(error instanceof ServerError){
                    Toast.makeText(unidad.this,"Intente de nuevo",Toast.LENGTH_LONG).show();
                }else if(error instanceof NetworkError){
                    Toast.makeText(unidad.this,"Intente de nuevo",Toast.LENGTH_LONG).show();
                }else if(error instanceof ParseError){
                    Toast.makeText(unidad.this,"Intente de nuevo",Toast.LENGTH_LONG).show();
                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters
                Map<String, String> params = new Hashtable<String, String>();
                // This is the only parameter; the server picks the unit from this key alone.
                params.put("id_unidad", id_unidad);
                return params;
            }
        };

        // This allows up to four attempts. With the default 2500 ms timeout and a multiplier of 1,
        // each retry doubles the wait: 2.5 s, 5 s, 10 s, then 20 s.
        strReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                3,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        requestQueue.add(strReq);

    }

    /***************METODO ENVIAR DATOS**********************************/

    private void enviar_datos() {
        // As in ver_unidad, the modal, non-cancellable dialog blocks a second press of the button
        // until a reply or an error closes it.
        final ProgressDialog loading = ProgressDialog.show(this,"Conectando...","Espere por favor...",false,false);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_ENVIAR_DATOS, new Response.Listener<String>() {

            public static final String TAG = "";

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "" + response.toString());
                loading.dismiss();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing or non-boolean "success" throws here, the screen stays open, and
                    // the JSON message is shown as a toast.
                    boolean success = jObj.getBoolean("success");

                    // Check success flag in json
                    if (success) {
                        //*******ABRIMOS PAGINA PRINCIPAL ****///
                        Intent in = new Intent(unidad.this, MainActivity.class);
                        // finish() after startActivity takes this screen off the back stack, so
                        // Back from MainActivity does not return to a unit that has already been
                        // recorded.
                        startActivity(in);
                        finish();


                    } else if(!success){
                        // The screen stays open with the entered text in place, so the user can
                        // press the button again to resend.
                        alertas.creaAlerta(unidad.this,"error","Intente de nuevo");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "ERROR " + e.getMessage());
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.dismiss();
                // These are the same error messages, in the same order, as in ver_unidad. No retry
                // follows, whatever the error type.
                if((error instanceof TimeoutError)||(error instanceof NoConnectionError)){
                    Toast.makeText(unidad.this,"Tiempo de espera agotado, intente de nuevo",Toast.LENGTH_LONG).show();
                }else if(error instanceof AuthFailureError){
                    Toast.makeText(unidad.this,"Intente de nuevo",Toast.LENGTH_LONG).show();
                }else if(error instanceof ServerError){
                    Toast.makeText(unidad.this,"Intente de nuevo",Toast.LENGTH_LONG).show();
                }else if(error instanceof NetworkError){
                    Toast.makeText(unidad.this,"Intente de nuevo",Toast.LENGTH_LONG).show();
                }else if(error instanceof ParseError){
                    Toast.makeText(unidad.this,"Intente de nuevo",Toast.LENGTH_LONG).show();
                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Posting parameters
                Map<String, String> params = new Hashtable<String, String>();
                // getParams runs when Volley builds the request body, so the spinner choice and
                // both text fields are read as they are at send time, not at the press. A missing
                // preference is posted as "".
                SharedPreferences settings = getSharedPreferences("MisPreferencias",MODE_PRIVATE);
                final String id_unidad = settings.getString("id_unidad","");
                // "adminId" is read here as the user id, and nothing in this class writes it.
                final String admin = settings.getString("adminId","");
                final String entrada_salida = settings.getString("entrada_salida","");
                // The mileage is only trimmed, not checked, so empty or non-numeric text is posted
                // as typed. For example, " 1200 " is sent as "1200".
                final String kilometraje = ((EditText)findViewById(R.id.kilometraje)).getText().toString().trim();
                final String comentario = ((EditText)findViewById(R.id.comentario)).getText().toString().trim();

                params.put("id_unidad", id_unidad);
                // The spinner's stored text is sent under "estatus", not under its preference key.
                params.put("estatus", entrada_salida);
                params.put("comentario", comentario);
                params.put("kilometraje", kilometraje);
                params.put("id_usuario",admin);

                return params;
            }
        };


        // One attempt only, as a timed-out POST may have been stored: it waits the 37.5 s that
        // ver_unidad's retries add up to, and is not sent again.
        strReq.setRetryPolicy(new DefaultRetryPolicy(37500,
                0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        requestQueue.add(strReq);
    }





    public void ver_foto(View v){

    }
}
