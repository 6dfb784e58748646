package params;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ordered request parameters built from key/value pairs.
 */
public class ParameterSet extends LinkedHashMap<String, Object> {
    public ParameterSet(Map<String, Object> from) {
        super(from);
    }
}
