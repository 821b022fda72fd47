package planificador.mazatlanvigilante;

/** Addresses of the web server; stubs/servidor.py answers them on this machine. */
public class AppConfig {
    public static final String URL_BASE = "http://localhost:8765/";
    public static final String URL_VER_UNIDAD = URL_BASE + "ver_unidad";
    public static final String URL_ENVIAR_DATOS = URL_BASE + "enviar_datos";
}
