package cfp.upv.myapplication.pojo;

/**
 * Usuario identificado en la aplicación (se rellena al arrancar el tablón)
 */
public class Usuario {
    public static String id;
    public static String nombre;
    public static String email;

    public static String getId() {
        return id;
    }
}
