// Stand-in for what the phone's system sets up before the app starts (named as application= in
// robolectric.properties): the "AndroidKeyStore" provider.
package telefono;

import android.app.Application;

import java.security.Security;

public class AppTelefono extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // One provider for the process: the one a previous start installed is replaced.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new Llaves());
    }
}
