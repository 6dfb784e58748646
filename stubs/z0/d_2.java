// Stand-in for the obfuscated image-loader facade: it hands every call on to the app's own
// imageloader.ImageLoader singleton.
package z0;

import android.graphics.Bitmap;
import android.widget.ImageView;

import imageloader.ImageLoader;

public class d_2 {
    private static final d_2 instance = new d_2();

    public static d_2 f() {
        return instance;
    }

    /** Shows the image in the view. */
    public void c(String uri, ImageView view, c_2 options) {
        ImageLoader.getInstance().displayImage(uri, view, options.placeholder);
    }

    /** Loads the image and tells the listener. */
    public void i(String uri, c_2 options, final g1.a_2 listener) {
        ImageLoader.getInstance().loadImage(uri, new ImageLoader.Callback() {
            @Override
            public void onLoaded(String loadedUri, Bitmap bitmap) {
                listener.a(loadedUri, null, bitmap);
            }

            @Override
            public void onFailed(String failedUri, Exception cause) {
                listener.c(failedUri, null, new a1.b_2(cause));
            }
        });
    }
}
