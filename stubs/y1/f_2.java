// Stand-in for the OK SDK's request modes; e is the default set.
package y1;

import java.util.EnumSet;

public enum f_2 {
    SIGNED, UNSIGNED, SDK_SESSION;

    public static final EnumSet<f_2> e = EnumSet.of(SIGNED);
}
