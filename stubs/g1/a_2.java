// Stand-in for the obfuscated image loading listener: a = loaded, c = failed; b and d are the
// start and cancel notices, which the stand-in does not send.
package g1;

import android.graphics.Bitmap;
import android.view.View;

public interface a_2 {
    void a(String uri, View view, Bitmap bitmap);

    void b(String uri, View view);

    void c(String uri, View view, a1.b_2 reason);

    void d(String uri, View view);
}
