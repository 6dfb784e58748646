// Stand-in for the VK SDK's request parameters: ordered key/value pairs.
package com.vk.sdk.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class VKParameters extends LinkedHashMap<String, Object> {
    public VKParameters(Map<String, Object> from) {
        super(from);
    }
}
