/*
 * Turns a call's SqlOperation into a new map with "sql" and "arguments" entries, or returns null
 * when the call has no operation.
 */
package app.channel;

import java.util.HashMap;
import java.util.Map;

/**
 * Mapper helpers for SQL.
 */
public class SqlMapper {
    public static Map<String, Object> toSqlMap(DatabaseMethodCall call) {
        Map<String, Object> map = null;
        SqlOperation operation = call.getSqlOperation();
        if (null != operation) {
            map = new HashMap<>();
            map.put("sql", operation.getSql());
            map.put("arguments", operation.getArguments());
        }
        return map;
    }
}
