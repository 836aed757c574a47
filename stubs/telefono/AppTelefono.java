// Stand-in for what the phone's system sets up before the app starts (named as application= in
// robolectric.properties): the "AndroidKeyStore" provider, and the MIME types a phone knows,
// taken from the JDK's table.
package telefono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.MimeTypeMap;

import java.net.URLConnection;
import java.security.Security;

public class AppTelefono extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // One provider for the process: the one a previous start installed is replaced.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new Llaves());
        for (String ext : new String[] {"pdf", "txt", "html", "xml", "jpg", "png", "gif", "zip"}) {
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(ext,
                    URLConnection.guessContentTypeFromName("f." + ext));
        }
    }
}
