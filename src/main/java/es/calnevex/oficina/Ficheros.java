/*
 * Serves files from the "descargas" folder in the app cache to other apps through a read-only
 * content provider. Each file lookup goes through fichero(), which canonicalizes the URI's last
 * path segment and accepts only an existing direct child of that folder. openFile returns a
 * read-only descriptor for it, and query reports its name and size. getType looks only at the
 * extension and never touches the file. The folder comes from carpeta(), which creates it on
 * demand, so onCreate does no setup, and insert, delete and update change nothing.
 */
package es.calnevex.oficina;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Ficheros sirve los ficheros de la carpeta "descargas" de la caché.
public class Ficheros extends ContentProvider {

    @Override public boolean onCreate() { return true; }

    /**
     * Creates the folder on each call if it is missing, so callers can write into it without
     * checking first.
     */
    static File carpeta(Context ctx) {
        File carpeta = new File(ctx.getCacheDir(), "descargas");
        carpeta.mkdirs();
        return carpeta;
    }

    private File fichero(Uri uri) throws FileNotFoundException {
        String nombre = uri.getLastPathSegment();
        if (nombre == null) throw new FileNotFoundException();
        try {
            File base = carpeta(getContext()).getCanonicalFile();
            // Canonicalizing resolves ".." and links, so a decoded segment such as "../x" becomes
            // the cache folder's x; its parent is not base, so it is rejected, as is "sub/a",
            // whose parent is base/sub.
            File f = new File(base, nombre).getCanonicalFile();
            // Ruta exacta de un hijo directo de la carpeta, ni solo la raíz,
            // ni subrutas, ni `..`.
            if (!base.equals(f.getParentFile()) || !f.exists()) {
                throw new FileNotFoundException();
            }
            return f;
        } catch (IOException e) {
            // I/O errors during canonicalization are turned into not found, the only checked
            // exception openFile declares.
            throw new FileNotFoundException();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fichero(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        try {
            // Columnas estándar de OpenableColumns, en ESTA orden.
            File f = fichero(uri);
            MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
            c.addRow(new Object[] { f.getName(), f.length() });
            return c;
        } catch (FileNotFoundException e) {
            // A missing or rejected file yields null rather than an empty cursor.
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // El tipo se deriva de la extensión del nombre.
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.getLastPathSegment());
        // For example, "Informe.PDF" gives "PDF", which is lowercased to "pdf" before the lookup;
        // an extension the map does not know falls back to octet-stream.
        String tipo = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return tipo != null ? tipo : "application/octet-stream";
    }

    /**
     * Writes are refused: insert returns no URI, and delete and update report zero rows.
     */
    @Override public Uri insert(Uri uri, ContentValues v)            { return null; }
    @Override public int delete(Uri uri, String sel, String[] args)  { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
        return 0;
    }
}
