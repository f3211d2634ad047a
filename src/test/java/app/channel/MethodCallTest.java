/*
 * Checks the channel side of database calls. ChannelMethodCall reads SQL, flags and batch id from
 * a Flutter MethodCall's argument map and forwards success and error to a MethodChannel.Result.
 * SqlMapper turns a call into an sql/arguments map. MapMethodCall keeps its answers, then copies
 * them into batch result maps or sends its error on. One recording Result collects every answer in
 * a single list, so each test checks both what came back and in what order.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** L1 channel call, L2 batch operation and L3 SQL map. */
public class MethodCallTest {
  /**
   * Both callbacks append here in call order, and error adds its three parts flat, so one success
   * followed by one error yields four entries.
   */
  final List<Object> answers = new ArrayList<>();
  final MethodChannel.Result channel = new MethodChannel.Result() {
    @Override
    public void success(Object result) {
      answers.add(result);
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      answers.addAll(Arrays.asList(errorCode, errorMessage, errorDetails));
    }
  };

  @Test
  public void readsTheOperationFromTheCallAndAnswersTheChannel() {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("sql", "SELECT * FROM photo WHERE day = ?");
    arguments.put("arguments", Arrays.asList("2026-12-15"));
    arguments.put("inTransaction", false);
    arguments.put("continueOnError", true);
    arguments.put("batchId", 7);
    ChannelMethodCall call = new ChannelMethodCall(new MethodCall("query", arguments), channel);

    assertEquals("query", call.getMethod());
    assertEquals("SELECT * FROM photo WHERE day = ?", call.getSqlOperation().getSql());
    assertEquals(Arrays.asList("2026-12-15"), call.getSqlOperation().getArguments());
    assertEquals(Boolean.FALSE, call.getInTransaction());
    assertTrue(call.isContinueOnError());
    assertFalse(call.isNoResult());
    assertFalse(call.isHandled());
    assertEquals(Integer.valueOf(7), call.getBatchId());

    call.success(3);
    call.error("sqlite_error", "no such table", "photo");
    assertEquals(Arrays.asList(3, "sqlite_error", "no such table", "photo"), answers);
  }

  @Test
  public void aCallWithoutFlagsOrBatchIsUnsetAndNoResultCountsAsHandled() {
    // With an empty argument map every lookup finds nothing, which shows the defaults: null for
    // the boxed getters and false for the flags.
    ChannelMethodCall call = new ChannelMethodCall(new MethodCall("execute", new HashMap<String, Object>()), channel);
    assertNull(call.getInTransaction());
    assertNull(call.getBatchId());
    assertFalse(call.isContinueOnError());
    assertFalse(call.isHandled());

    ChannelMethodCall silent = new ChannelMethodCall(new MethodCall("execute", Map.of("noResult", true)), channel);
    assertTrue(silent.isNoResult());
    assertTrue(silent.isHandled());
  }

  @Test
  public void mapsTheSqlAndArgumentsOrNothingWithoutSql() {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("sql", "DELETE FROM photo");
    // With only sql set, the map still carries an arguments key mapped to null.
    Map<String, Object> sqlMap = SqlMapper.toSqlMap(new ChannelMethodCall(new MethodCall("execute", arguments), channel));
    assertEquals("DELETE FROM photo", sqlMap.get("sql"));
    assertTrue(sqlMap.containsKey("arguments"));
    assertNull(sqlMap.get("arguments"));

    // Arguments without sql give no map at all, matching getSqlOperation returning null.
    assertNull(SqlMapper.toSqlMap(new ChannelMethodCall(new MethodCall("execute", Map.of("arguments", List.of(1))), channel)));
  }

  @Test
  public void recordsTheAnswerAndTurnsItIntoResultMaps() {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("method", "insert");
    arguments.put("sql", "INSERT INTO photo(day) VALUES (?)");
    arguments.put("arguments", Arrays.asList("2026-12-15"));
    // The second argument decides whether recorded answers reach result lists: false here, true in
    // aHandledCallAddsNothing.
    MapMethodCall call = new MapMethodCall(arguments, false);
    assertEquals("insert", call.getMethod());
    assertEquals("INSERT INTO photo(day) VALUES (?)", SqlMapper.toSqlMap(call).get("sql"));

    call.success(12L);
    call.error("sqlite_error", "constraint failed", null);
    List<Map<String, Object>> results = new ArrayList<>();
    // Both answers were recorded, and each goes into its own map: the result under result, and the
    // error as a code/message/data map under error.
    call.addSuccessIfUnhandled(results);
    call.addErrorIfUnhandled(results);
    Map<String, Object> error = new HashMap<>();
    error.put("code", "sqlite_error");
    error.put("message", "constraint failed");
    error.put("data", null);
    assertEquals(Arrays.asList(Map.of("result", 12L), Map.of("error", error)), results);

    // Only the recorded error goes to the channel, as its three parts, so answers holds just
    // these.
    call.sendError(channel);
    assertEquals(Arrays.asList("sqlite_error", "constraint failed", null), answers);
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
