/*
 * Runs FlowPathFinder.findPath against node maps and handling-record arrays written as JSON
 * strings. The tests check each path entry's id, sequence, copied record fields and isCurrently
 * flag. One context built from AppConfig serves all tests, so the step-user lookup reaches a real
 * database. The only test that writes a row deletes it in a finally block.
 */
package com.af.v4.system.common.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.AppConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * FlowPathFinder 的测试，通过 AppConfig 启动的 Spring 上下文和 PostgreSQL 运行
 */
class FlowPathFinderTest {

	/**
	 * Three tasks in a line: 1 submits to 2, 2 may reject to 1 or submit to 3, and 3 has no
	 * actions. The single-quoted JSON is accepted by the lenient org.json parser.
	 */
	private static final String TASKS = "{'1': {'id': 1, 'type': 'task', 'properties': {'actions': [{'type': 'submit', 'to': 2}]}},"
			+ "'2': {'id': 2, 'type': 'task', 'properties': {'actions': [{'type': 'reject', 'to': 1}, {'type': 'submit', 'to': 3}]}},"
			+ "'3': {'id': 3, 'type': 'task', 'properties': {'actions': []}}}";

	/**
	 * Task 1 submits to conditional-branch node 2, whose two actions lead to tasks 3 and 4.
	 */
	private static final String CONDITION = "{'1': {'id': 1, 'type': 'task', 'properties': {'actions': [{'type': 'submit', 'to': 2}]}},"
			+ "'2': {'id': 2, 'type': 'condition', 'properties': {'branchType': 'conditionalBranch', 'actions': [{'to': 3}, {'to': 4}]}},"
			+ "'3': {'id': 3, 'type': 'task', 'properties': {'actions': []}},"
			+ "'4': {'id': 4, 'type': 'task', 'properties': {'actions': []}}}";

	/**
	 * The context is started once before all tests and closed after them.
	 */
	private static AnnotationConfigApplicationContext context;

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext(AppConfig.class);
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	/**
	 * Every call uses workflow id wf-test, the same id that currentHandlerIsLookedUpInStepUsers
	 * inserts its step-user row under.
	 */
	private static JSONArray find(String stepMap, String extraData, String curUserId) {
		return context.getBean(FlowPathFinder.class).findPath(new JSONObject(stepMap), new JSONArray(extraData), "wf-test", curUserId);
	}

	/**
	 * opt yields null for a missing key, so the list keeps one slot per path entry.
	 */
	private static List<Object> field(JSONArray path, String key) {
		List<Object> values = new ArrayList<>();
		for (int i = 0; i < path.length(); i++) {
			values.add(path.getJSONObject(i).opt(key));
		}
		return values;
	}

	@Test
	void walksSubmitActionsWithHandlingRecords() {
		// There are records for nodes 1 and 2 only, so node 3 is expected to appear without a
		// record.
		JSONArray path = find(TASKS, "[{'id': 1, 'name': 'Ann', 'f_handler_id': 'u1', 'date': 'd1', 'note': 'ok', 'deadline': 'x1', 'status': '2', 'f_data': '{}'},"
				+ "{'id': 2, 'name': 'Bob', 'status': '0'}]", null);
		assertEquals(List.of(1, 2, 3), field(path, "id"));
		assertEquals(List.of(1, 2, 3), field(path, "sequence"));
		JSONObject first = path.getJSONObject(0);
		// The record's name is expected under handler, while its other fields keep their own keys.
		assertEquals("Ann u1 d1 ok x1 2 {}", String.join(" ", first.getString("handler"), first.getString("f_handler_id"),
				first.getString("date"), first.getString("note"), first.getString("deadline"), first.getString("status"), first.getString("f_data")));
		// Node 3 has no record, so it is expected to get an empty handler and no status key.
		assertEquals(List.of("Ann", "Bob", ""), field(path, "handler"));
		assertFalse(path.getJSONObject(2).has("status"));
	}

	@Test
	void redoneStepKeepsItsLatestRecordAndDropsLaterOnes() {
		JSONArray path = find(TASKS, "[{'id': 1, 'name': 'Ann'}, {'id': 2, 'name': 'Bob'}, {'id': 3, 'name': 'Cid'}, {'id': 2, 'name': 'Dan'}]", null);
		// In the records 1, 2, 3, 2, Dan's later record for node 2 replaces Bob's. Cid's record
		// for node 3 came before that redo and is dropped, so node 3 is blank.
		assertEquals(List.of("Ann", "Dan", ""), field(path, "handler"));
	}

	@Test
	void conditionalBranchFollowsExpressionResult() {
		// f_data holds JSON text whose __expressionRs names target 4, so node 3 is skipped.
		JSONArray path = find(CONDITION, "[{'id': 1}, {'id': 2, 'f_data': '{\"__expressionRs\": 4}'}]", null);
		assertEquals(List.of(1, 2, 4), field(path, "id"));
	}

	@Test
	void unevaluatedConditionalBranchAppendsRemainingNodes() {
		JSONArray path = find(CONDITION, "[{'id': 1}, {'id': 2}]", null);
		// Node 2's record has no __expressionRs, so both targets follow, with sequence numbers 3
		// and 4.
		assertEquals(List.of(1, 2, 3, 4), field(path, "id"));
		assertEquals(List.of(1, 2, 3, 4), field(path, "sequence"));
	}

	@Test
	void parallelBranchListsAllTargetsThenGoesOnAtMergeNode() {
		JSONArray path = find("{'1': {'id': 1, 'type': 'parallel', 'properties': {'branchType': 'parallelBranch', 'actions': [{'to': 2}, {'to': 3}]}},"
				+ "'2': {'id': 2, 'type': 'task', 'properties': {'actions': [{'type': 'submit', 'to': 4}]}},"
				+ "'3': {'id': 3, 'type': 'task', 'properties': {'actions': [{'type': 'submit', 'to': 4}]}},"
				+ "'4': {'id': 4, 'type': 'task', 'properties': {'actions': [{'type': 'submit', 'to': 5}]}},"
				+ "'5': {'id': 5, 'type': 'end', 'properties': {'actions': []}}}", "[{'id': 1}]", null);
		// Parallel node 1 lists branches 2 and 3, then the walk goes on from merge node 4 to end
		// node 5. Node 4 appears once even though both branches submit to it.
		assertEquals(List.of(1, 2, 3, 4, 5), field(path, "id"));
		assertEquals(List.of(1, 2, 3, 4, 5), field(path, "sequence"));
	}

	@Test
	void currentHandlerIsLookedUpInStepUsers() {
		JdbcTemplate jdbcTemplate = context.getBean(JdbcTemplate.class);
		// The row links step 12, named by node 2's t_workflow_step_id, to user u2 in workflow
		// wf-test.
		jdbcTemplate.update("insert into t_workflow_step_users (f_step_id, f_handler_id, f_workflow_id) values (?, ?, ?)", 12, "u2", "wf-test");
		try {
			String records = "[{'id': 1, 'status': '2'}, {'id': 2, 'status': '1', 't_workflow_step_id': 12}]";
			JSONArray path = find(TASKS, records, "u2");
			assertFalse(path.getJSONObject(0).has("isCurrently"));
			assertTrue(path.getJSONObject(1).getBoolean("isCurrently"));
			// u3 has no step-user row, so the same records give isCurrently false on node 2.
			assertFalse(find(TASKS, records, "u3").getJSONObject(1).getBoolean("isCurrently"));
		} finally {
			jdbcTemplate.update("delete from t_workflow_step_users where f_step_id = ? and f_handler_id = ? and f_workflow_id = ?", 12, "u2", "wf-test");
		}
	}

	@Test
	void cycleInActionsEndsTheWalk() {
		JSONArray path = find("{'1': {'id': 1, 'type': 'task', 'properties': {'actions': [{'type': 'submit', 'to': 2}]}},"
				+ "'2': {'id': 2, 'type': 'task', 'properties': {'actions': [{'type': 'submit', 'to': 1}]}}}", "[{'id': 1}]", null);
		// Nodes 1 and 2 submit to each other; the walk stops when node 1 comes round again instead
		// of looping.
		assertEquals(List.of(1, 2), field(path, "id"));
	}

	@Test
	void emptyRecordsGiveEmptyPath() {
		// With no handling records the path is empty, even though the node map has three nodes.
		assertTrue(find(TASKS, "[]", null).isEmpty());
	}
}
