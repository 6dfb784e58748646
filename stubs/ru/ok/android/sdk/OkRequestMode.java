// Stand-in for the OK SDK's request modes; DEFAULT is the default set.
package ru.ok.android.sdk;

import java.util.EnumSet;

public enum OkRequestMode {
    SIGNED, UNSIGNED, SDK_SESSION;

    public static final EnumSet<OkRequestMode> DEFAULT = EnumSet.of(SIGNED);
}
