// Stand-in for the part of the phone's WebView (its renderer, not here under Robolectric) that
// reads a file picker's result for the page: a Robolectric shadow named in robolectric.properties.
package telefono;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowElegirFichero {

    /** The chosen file, or null when the picker was cancelled or chose nothing. */
    @Implementation
    protected static Uri[] parseResult(int resultado, Intent datos) {
        if (resultado != Activity.RESULT_OK || datos == null || datos.getData() == null) return null;
        return new Uri[] {datos.getData()};
    }
}
