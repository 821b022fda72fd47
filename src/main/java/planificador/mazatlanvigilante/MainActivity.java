/*
 * Stores the two ids typed on the start screen in the private "MisPreferencias" preferences under
 * "adminId" and "token1", then starts the unidad activity. The click listener is the only path, so
 * nothing is saved until the button is pressed.
 */
package planificador.mazatlanvigilante;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/** Start screen: saves the guard's user id and the unit's id, then opens unidad. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        findViewById(R.id.ver_unidad).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences settings = getSharedPreferences("MisPreferencias",MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Both values are trimmed, so " 7 " is stored as "7", and an empty field stores an
                // empty string rather than nothing.
                editor.putString("adminId",((EditText)findViewById(R.id.id_usuario)).getText().toString().trim());
                editor.putString("token1",((EditText)findViewById(R.id.id_unidad)).getText().toString().trim());
                // commit writes synchronously, so the values are stored before unidad starts.
                editor.commit();
                startActivity(new Intent(MainActivity.this, unidad.class));
            }
        });
    }
}
