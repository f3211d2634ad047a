package app.channel;

import java.util.HashMap;
import java.util.Map;

import wf.g0_2;

/**
 * Mapper helpers for SQL.
 */
public class SqlMapper {
    /**
     * Returns null, not an empty map, when the call has no SQL operation.
     */
    public static Map<String, Object> toSqlMap(DatabaseMethodCall call) {
        Map<String, Object> map = null;
        g0_2 operation = call.getSqlOperation();
        if (null != operation) {
            map = new HashMap<>();
            map.put("sql", operation.c());
            map.put("arguments", operation.b());
        }
        return map;
    }
}
