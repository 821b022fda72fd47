/*
 * Drives the unidad screen against the Python stub server, which is started once for the whole
 * class. Each test fills MainActivity's fields, builds unidad from the intent that the click
 * produced, and then polls the main looper until the network reply has been applied. Expected
 * screen text comes from stubs/unidades.json. What unidad posted is read back from the stub's log,
 * where each line starting "/enviar_datos " carries one form. The server and its log are shared by
 * every test, so tests count the logged forms before acting. Two tests pause the stub with STOP
 * and CONT so that its replies arrive late.
 */
package planificador.mazatlanvigilante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Runs unidad against stubs/servidor.py, started on AppConfig's port for these tests. */
@RunWith(RobolectricTestRunner.class)
public class unidadTest {

    /**
     * The stub's output accumulates here for the whole class and is parsed by enviados.
     */
    static final File LOG = new File("target/servidor.log");
    static Process servidor;

    @BeforeClass
    public static void arrancarServidor() throws Exception {
        // The port is taken from URL_BASE, so the stub listens on 8765, where the app's URLs
        // point.
        int puerto = new URL(AppConfig.URL_BASE).getPort();
        // Stderr is merged into stdout and both go to LOG; redirecting to a File truncates it when
        // the process starts.
        servidor = new ProcessBuilder("python3", "stubs/servidor.py", String.valueOf(puerto))
                .redirectErrorStream(true).redirectOutput(LOG).start();
        // Makes up to 100 attempts 50 ms apart, about 5 seconds plus connect time, until a TCP
        // connect succeeds; try-with-resources closes each probe socket at once.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", puerto)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
        // Reached only if all 100 connects failed, which fails the whole class before any test
        // runs.
        throw new AssertionError("stubs/servidor.py did not start");
    }

    @AfterClass
    public static void pararServidor() {
        servidor.destroy();
    }

    /** Types both ids into MainActivity, clicks, and starts the unidad it asks for. */
    static unidad abrir(String adminId, String token1) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.id_usuario)).setText(adminId);
        ((EditText) main.findViewById(R.id.id_unidad)).setText(token1);
        main.findViewById(R.id.ver_unidad).performClick();
        // The recorded intent is passed to buildActivity so unidad starts with what MainActivity
        // sent; setup takes it through resume.
        return Robolectric.buildActivity(unidad.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Lets Volley's answer reach the main looper. */
    static void esperar(BooleanSupplier hecho) throws InterruptedException {
        // Runs up to 200 rounds of 50 ms, about 10 seconds. Sleeping lets the network thread
        // finish, and idling the main looper runs the callbacks it posted.
        for (int i = 0; i < 200 && !hecho.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the loop so that a timeout fails the test instead of returning
        // quietly.
        assertTrue(hecho.getAsBoolean());
    }

    static unidad abrirMostrada(String adminId, String token1) throws Exception {
        unidad a = abrir(adminId, token1);
        // A non-empty VIN field is taken as the sign that the unit's reply was shown.
        esperar(() -> texto(a, R.id.vin).length() > 0);
        return a;
    }

    /** Waits for the newest AlertDialog to be the one with this title (a ProgressDialog is one too). */
    static AlertDialog alerta(String titulo) throws InterruptedException {
        // String.valueOf turns a missing title into "null", so an untitled dialog never matches
        // and the wait goes on.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && titulo.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String texto(unidad a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static SharedPreferences preferencias(unidad a) {
        return a.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
    }

    static JSONObject delArchivo(String id) throws Exception {
        // Expected values are read from the fixture file instead of being copied into the tests;
        // ids are compared as strings.
        JSONArray unidades = new JSONArray(new String(Files.readAllBytes(new File("stubs/unidades.json").toPath()), "UTF-8"));
        for (int i = 0; i < unidades.length(); i++) {
            if (unidades.getJSONObject(i).getString("id").equals(id)) return unidades.getJSONObject(i);
        }
        // An id missing from the fixture fails with that id as the message.
        throw new AssertionError(id);
    }

    /** The forms that reached the stub's /enviar_datos, oldest first. */
    static List<String> enviados() {
        try {
            // Re-reads the whole log on each call, so repeated calls inside esperar see lines the
            // stub has just written; "/enviar_datos {...}" yields "{...}".
            return Files.readAllLines(LOG.toPath()).stream().filter(l -> l.startsWith("/enviar_datos "))
                    .map(l -> l.substring("/enviar_datos ".length())).collect(Collectors.toList());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Stops ("STOP") or resumes ("CONT") the stub, so that its answers are late. */
    static void senal(String senal) throws Exception {
        // waitFor makes the kill command finish before the test continues, so the stub is already
        // paused or resumed.
        new ProcessBuilder("kill", "-" + senal, String.valueOf(servidor.pid())).start().waitFor();
    }

    static int fondo(unidad a) {
        // Robolectric records which drawable resource created the background, so tests compare
        // resource ids instead of images.
        return shadowOf(a.findViewById(R.id.status).getBackground()).getCreatedFromResId();
    }

    @Test
    public void unidadConocidaLlenaLaPantalla() throws Exception {
        unidad a = abrirMostrada("7", "1");
        JSONObject u = delArchivo("1");
        assertEquals("VIN: " + u.getString("vin"), texto(a, R.id.vin));
        assertEquals("Serie Corta: " + u.getString("seriecorta"), texto(a, R.id.seriecorta));
        assertEquals("Tipo: " + u.getString("tipo"), texto(a, R.id.tipo));
        assertEquals("Año: " + u.getString("year"), texto(a, R.id.year));
        assertEquals("Color: " + u.getString("color"), texto(a, R.id.color));
        assertEquals("Disponible demo: " + u.getString("disponible_demo"), texto(a, R.id.disponible_demo));
        assertEquals("Aprobo: " + u.getString("id_aprobo"), texto(a, R.id.aprobo));
        assertEquals("Estatus: " + u.getString("estatus_demo"), texto(a, R.id.status));
        assertEquals("Solicito: " + u.getString("usuarioid"), texto(a, R.id.solicito));
        assertEquals("Kilometraje Actual: " + u.getString("kilometraje"), texto(a, R.id.kilometraje_actual));
        assertEquals(R.drawable.demo_aceptado, fondo(a));

        SharedPreferences settings = preferencias(a);
        assertEquals("1", settings.getString("id_unidad", null));
        assertEquals(u.getString("kilometraje"), settings.getString("kilometraje", null));
        // The newest dialog, the one shown while loading, must no longer be showing once the
        // fields are filled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unidadRechazadaLlevaFondoEstatus() throws Exception {
        // Guards the fixture: unit "2" must have status "rechazado" for the background check to
        // test the rejected case.
        assertEquals("rechazado", delArchivo("2").getString("status"));
        assertEquals(R.drawable.estatus, fondo(abrirMostrada("7", "2")));
    }

    @Test
    public void unidadDesconocidaMuestraErrorYAceptarCierra() throws Exception {
        unidad a = abrir("7", "99");
        AlertDialog dialogo = alerta("Error");
        assertEquals("Intente de nuevo", shadowOf(dialogo).getMessage().toString());
        // The error dialog alone must not close the screen; only pressing ACEPTAR finishes unidad,
        // seen once the looper has run the click.
        assertFalse(a.isFinishing());
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void spinnerGuardaSalida() throws Exception {
        unidad a = abrirMostrada("7", "1");
        ((Spinner) a.findViewById(R.id.entrada_salida)).setSelection(1);
        // Idling runs the selection listener; position 1 is expected to be "Salida".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Salida", preferencias(a).getString("entrada_salida", null));
    }

    @Test
    public void enviarDatosPublicaYVuelveAlInicio() throws Exception {
        // User "5" and unit "3" differ from the ids used elsewhere, so the posted form can be told
        // apart.
        unidad a = abrirMostrada("5", "3");
        ((Spinner) a.findViewById(R.id.entrada_salida)).setSelection(1);
        ((EditText) a.findViewById(R.id.kilometraje)).setText("2048");
        ((EditText) a.findViewById(R.id.comentario)).setText("Sale a prueba");
        a.findViewById(R.id.solicitar_demo).performClick();
        // MainActivity being started again is the sign that the reply to the post was handled.
        esperar(() -> shadowOf(a).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        List<String> enviados = enviados();
        // Takes the last logged form, the one just sent, because the log keeps forms from earlier
        // tests.
        JSONObject enviado = new JSONObject(enviados.get(enviados.size() - 1));
        assertEquals("3", enviado.getString("id_unidad"));
        assertEquals("Salida", enviado.getString("estatus"));
        assertEquals("Sale a prueba", enviado.getString("comentario"));
        assertEquals("2048", enviado.getString("kilometraje"));
        assertEquals("5", enviado.getString("id_usuario"));
    }

    @Test
    public void kilometrajeVacioMuestraAlertaYSigueAbierta() throws Exception {
        unidad a = abrirMostrada("7", "1");
        // No kilometraje was typed, so the send must be refused: a lowercase "error" alert, no
        // finish and no new activity.
        a.findViewById(R.id.solicitar_demo).performClick();
        assertEquals("Intente de nuevo", shadowOf(alerta("error")).getMessage().toString());
        assertFalse(a.isFinishing());
        assertEquals(null, shadowOf(a).peekNextStartedActivity());
    }

    @Test
    public void envioAntesDeCargarNoUsaLaUnidadAnterior() throws Exception {
        abrirMostrada("5", "1");
        // With the stub stopped, unit 3's load cannot answer, so the send is made while the screen
        // may still hold nothing or the earlier unit.
        senal("STOP");
        unidad a = abrir("5", "3");
        ((EditText) a.findViewById(R.id.kilometraje)).setText("100");
        int antes = enviados().size();
        a.findViewById(R.id.solicitar_demo).performClick();
        // Gives the click time to queue its request at the stopped stub before it resumes.
        Thread.sleep(500);
        senal("CONT");
        esperar(() -> enviados().size() > antes);
        // The first form logged after resuming must not carry the earlier unit's id "1".
        assertNotEquals("1", new JSONObject(enviados().get(antes)).getString("id_unidad"));
    }

    @Test
    public void envioLentoSeMandaUnaSolaVez() throws Exception {
        unidad a = abrirMostrada("5", "3");
        ((EditText) a.findViewById(R.id.kilometraje)).setText("300");
        int antes = enviados().size();
        senal("STOP");
        a.findViewById(R.id.solicitar_demo).performClick();
        // 3.5 seconds is longer than Volley's default 2.5 second timeout, so any resend under the
        // retry policy would happen during this pause.
        Thread.sleep(3500);
        senal("CONT");
        esperar(() -> shadowOf(a).peekNextStartedActivity() != null);
        // Leaves time for a late duplicate to reach the log before the count must equal exactly
        // one more.
        Thread.sleep(200);
        assertEquals(antes + 1, enviados().size());
    }
}
