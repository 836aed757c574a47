/*
 * Checks, without an office server, the helpers the app's flows rest on: Llavero's encryption,
 * MainActivity.nombreEquipo, the private textoError reached through reflection, and the content
 * provider at es.calnevex.oficina.ficheros through the app's ContentResolver. Each check feeds
 * fixed inputs and compares exact outputs.
 */
package es.calnevex.oficina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rules the jobs rest on: the key, the names, the error texts and the file provider. */
@RunWith(RobolectricTestRunner.class)
public class ReglasTest {

    @Test
    public void llavero() throws Exception {
        String cifrado = Llavero.cifrar("semilla");
        // The length is fixed for this input, and two encryptions of one text differ, so each call
        // is randomised yet still decrypts.
        assertEquals(44, Llavero.cifrar("12345").length());
        assertNotEquals(cifrado, Llavero.cifrar("semilla"));
        assertEquals("semilla", Llavero.descifrar(cifrado));
        Llavero.borrar();
        // borrar removes the key, so text encrypted before it can no longer be read.
        assertThrows(Exception.class, () -> Llavero.descifrar(cifrado));
    }

    @Test
    public void nombreEquipo() {
        // Trimmed, lower-cased, accents dropped, spaces to hyphens and other signs removed: «
        // Móvil de ÁNGELES! » gives movil-de-angeles after the azapp- prefix.
        assertEquals("azapp-movil-de-angeles", MainActivity.nombreEquipo("  Móvil de ÁNGELES! "));
        // When nothing is left, movil takes its place.
        assertEquals("azapp-movil", MainActivity.nombreEquipo("¿?"));
        // The part after the prefix is cut to 40 characters: 50 a's become 40.
        assertEquals("azapp-" + "a".repeat(40), MainActivity.nombreEquipo("a".repeat(50)));
    }

    private static String textoError(String res) throws Exception {
        // textoError is private and static, hence the reflective call; «No se pudo.» is the
        // fallback text.
        return ReflectionHelpers.callStaticMethod(MainActivity.class, "textoError",
                ClassParameter.from(JSONObject.class, new JSONObject(res)),
                ClassParameter.from(String.class, "No se pudo."));
    }

    @Test
    public void textoError() throws Exception {
        // org.json accepts these unquoted keys and single quotes. A non-empty message is returned
        // as is; estado 0 with texto means no connection; otherwise the fallback gets the status
        // in brackets, as with 502.
        assertEquals("PIN mal", textoError("{estado:0,json:{message:'PIN mal'}}"));
        assertEquals("Sin conexión con la oficina: refused", textoError("{estado:0,texto:refused,json:{}}"));
        assertEquals("No se pudo. (502)", textoError("{estado:502,json:{message:''}}"));
    }

    @Test
    public void ficheros() throws Exception {
        Files.writeString(new File(Ficheros.carpeta(RuntimeEnvironment.getApplication()), "acta.pdf").toPath(), "acta");
        Files.writeString(new File(Ficheros.carpeta(RuntimeEnvironment.getApplication()), "datos.abcd").toPath(), "x");
        // Written to the cache folder; the last loop asks for it through ..%2F.
        Files.writeString(new File(RuntimeEnvironment.getApplication().getCacheDir(), "secreto.txt").toPath(), "x");
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Uri acta = Uri.parse("content://es.calnevex.oficina.ficheros/acta.pdf");
        try (Cursor c = cr.query(acta, null, null, null, null)) {
            c.moveToFirst();
            // The cursor has _display_name first and the size second; acta.pdf holds 4 bytes.
            assertEquals("_display_name", c.getColumnName(0));
            assertEquals("acta.pdf", c.getString(0));
            assertEquals(4, c.getLong(1));
        }
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(cr.openFileDescriptor(acta, "rw"))) {
            // Even opened with rw, the descriptor only reads, so a write fails.
            assertThrows(IOException.class, () -> out.write(1));
        }
        assertEquals("acta", new String(cr.openInputStream(acta).readAllBytes()));
        assertEquals("application/pdf", cr.getType(acta));
        // The type follows the extension; an unknown one gives application/octet-stream.
        assertEquals("application/octet-stream", cr.getType(Uri.parse("content://es.calnevex.oficina.ficheros/datos.abcd")));
        // A bare .., a name with no file and an encoded ../ each get a null cursor and
        // FileNotFoundException.
        for (String fuera : new String[] {"..", "otro.pdf", "..%2Fsecreto.txt"}) {
            Uri u = Uri.parse("content://es.calnevex.oficina.ficheros/" + fuera);
            assertNull(cr.query(u, null, null, null, null));
            assertThrows(FileNotFoundException.class, () -> cr.openInputStream(u));
        }
    }
}
