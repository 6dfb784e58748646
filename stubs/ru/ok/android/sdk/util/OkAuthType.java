// Stand-in for the OK SDK's authorization types.
package ru.ok.android.sdk.util;

public enum OkAuthType {
    /**
     * Only ANY exists here, while the real enum has more types.
     */
    ANY
}
