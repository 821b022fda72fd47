/*
 * Checks the start screen under Robolectric: after ids "7" and "2" are typed and the button is
 * clicked, both ids are stored under their keys and the next started intent targets unidad.
 */
package planificador.mazatlanvigilante;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void savesBothIdsAndOpensUnidad() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.id_usuario)).setText("7");
        ((EditText) main.findViewById(R.id.id_unidad)).setText("2");
        // performClick runs the listener synchronously, so the preferences are already written
        // when the assertions run.
        main.findViewById(R.id.ver_unidad).performClick();

        SharedPreferences settings = main.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        assertEquals("7", settings.getString("adminId", null));
        assertEquals("2", settings.getString("token1", null));
        // getNextStartedActivity returns the intent Robolectric recorded rather than launching it,
        // so unidad itself never runs in this test.
        assertEquals(unidad.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
