package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** L2 batch operation. */
public class MapMethodCallTest {
  @Test
  public void recordsTheAnswerAndTurnsItIntoResultMaps() {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("method", "insert");
    arguments.put("sql", "INSERT INTO photo(day) VALUES (?)");
    arguments.put("arguments", Arrays.asList("2026-12-15"));
    MapMethodCall call = new MapMethodCall(arguments, false);
    assertEquals("insert", call.getMethod());
    assertEquals("INSERT INTO photo(day) VALUES (?)", SqlMapper.toSqlMap(call).get("sql"));

    call.success(12L);
    call.error("sqlite_error", "constraint failed", null);
    List<Map<String, Object>> results = new ArrayList<>();
    call.addSuccessIfUnhandled(results);
    call.addErrorIfUnhandled(results);
    Map<String, Object> error = new HashMap<>();
    error.put("code", "sqlite_error");
    error.put("message", "constraint failed");
    error.put("data", null);
    assertEquals(Arrays.asList(Map.of("result", 12L), Map.of("error", error)), results);

    List<Object> replayed = new ArrayList<>();
    call.sendError(new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        replayed.add(result);
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        replayed.addAll(Arrays.asList(errorCode, errorMessage, errorDetails));
      }
    });
    assertEquals(Arrays.asList("sqlite_error", "constraint failed", null), replayed);
  }

  @Test
  public void aHandledCallAddsNothing() {
    MapMethodCall call = new MapMethodCall(new HashMap<>(), true);
    call.success(1);
    List<Map<String, Object>> results = new ArrayList<>();
    call.addSuccessIfUnhandled(results);
    call.addErrorIfUnhandled(results);
    assertTrue(results.isEmpty());
  }
}
