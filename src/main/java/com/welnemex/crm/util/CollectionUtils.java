package com.welnemex.crm.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class CollectionUtils {

    public static Map asMap(Object... args) {

        Map map = new LinkedHashMap();

        for (int i = 0; i < args.length; i++) {
            // The inner i++ consumes the key and the loop's i++ skips the value, so asMap("a", 1,
            // "b", 2) gives {a=1, b=2} in argument order. An odd count throws
            // ArrayIndexOutOfBoundsException.
            map.put(args[i++], args[i]);
        }

        return map;

    }

    public static Object get(Map<String, Object> map, String... path) {

        if (path == null || path.length == 0) {
            throw new IllegalStateException("path not specified. ");
        }

        if (map == null) {
            return null;
        }

        if (path.length == 1) {
            return map.get(path[0]);
        }

        Object o = map.get(path[0]);

        if (o == null) {
            return null;
        }

        String[] newPath = new String[path.length - 1];

        for (int i = 1; i < path.length; i++) {
            newPath[i - 1] = path[i];
        }

        // Recurses on the rest of the path, so get(m, "a", "b") returns m.get("a").get("b"). A
        // missing level yields null, and a non-Map level throws ClassCastException.
        return get((Map) o, newPath);

    }

}
