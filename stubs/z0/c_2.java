// Stand-in for the obfuscated image display options; it keeps what is set. The placeholder is
// shown while an image loads and when it fails; caching follows the loader's configuration.
package z0;

public class c_2 {
    int placeholder;
    int failImage;
    boolean memoryCache;
    boolean diskCache;
    a1.d_2 scaleType;
    d1.b_2 displayer;

    /** Options builder. */
    public static class b_2 {
        private final c_2 options = new c_2();

        public b_2 A(int resId) { options.placeholder = resId; return this; }

        public b_2 z(int resId) { options.failImage = resId; return this; }

        public b_2 u(boolean cache) { options.memoryCache = cache; return this; }

        public b_2 v(boolean cache) { options.diskCache = cache; return this; }

        public b_2 y(a1.d_2 type) { options.scaleType = type; return this; }

        public b_2 x(d1.b_2 displayer) { options.displayer = displayer; return this; }

        public c_2 t() { return options; }
    }
}
