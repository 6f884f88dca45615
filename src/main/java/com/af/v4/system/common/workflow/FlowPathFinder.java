/*
 * Builds the ordered list of workflow nodes an approval has passed through or will pass through.
 * findPath first reduces the raw step records to the latest record per node. It then walks the
 * graph in stepMap from the first recorded node, copying each record's handler, date, status and
 * data onto the node and giving it a sequence number. The next node comes from the node's actions,
 * from a condition's stored __expressionRs, or, for a parallel branch, from all its targets
 * followed by their merge node; the private helpers read these targets. The walk stops on a
 * missing node, a repeated node or an undecided conditional branch, which instead appends every
 * unvisited node.
 */
package com.af.v4.system.common.workflow;

import com.af.v4.system.common.core.proxy.jpa.IConditionProxy;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.plugins.json.JsonTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 流程路径查找器，用于获取审批流程的完整执行路径
 */
@Component
public class FlowPathFinder {

	/**
	 * Used only to check whether the current user is assigned to an in-progress step.
	 */
	@Autowired
	private EntityService entityService;

	/**
	 * Returns stepMap's own node objects in visiting order, and the fields are written onto those
	 * objects, so stepMap is changed as well. visited guards against cycles: the loop ends as soon
	 * as the next id has already been added.
	 */
	public JSONArray findPath(JSONObject stepMap, JSONArray extraData, String workFlowId, String curUserId) {
		JSONArray path = new JSONArray();
		Set<String> visited = new HashSet<>();

		// 1. 过滤掉重办步骤，只保留每个节点的最新处理记录
		LinkedHashMap<String, JSONObject> filteredSteps = new LinkedHashMap<>();
		// Records with ids 1,2,3,2 first give keys 1,2,3. The second 2 drops 3, which came after
		// the earlier 2, then replaces 2's record in its old position, leaving 1,2. A missing id
		// reads as 0.
		for (int i = 0; i < extraData.length(); i++) {
			JSONObject step = extraData.getJSONObject(i);
			String id = String.valueOf(step.optInt("id"));
			if (filteredSteps.containsKey(id)) {
				// 删除重复id之后的记录，重复id本身由新记录覆盖
				List<String> toRemove = new ArrayList<>();
				boolean startRemove = false;
				for (String key : filteredSteps.keySet()) {
					if (startRemove) {
						toRemove.add(key);
					}
					if (key.equals(id)) {
						startRemove = true;
					}
				}
				for (String r : toRemove) {
					filteredSteps.remove(r);
				}
			}
			filteredSteps.put(id, step);
		}

		if (filteredSteps.isEmpty()) {
			return path;
		}

		// 2. 获取起始节点
		String curId = String.valueOf(filteredSteps.values().iterator().next().optInt("id"));
		// Sequence numbers start at 1 and rise by one for every node added, including parallel and
		// appended nodes.
		int i = 1;
		while (curId != null && !visited.contains(curId)) {
			JSONObject node = stepMap.optJSONObject(curId);
			if (node == null) break;
			// A node with no record gets empty strings. Its status and f_data are put as null,
			// which org.json treats as removing those keys.
			JSONObject stepInfo = filteredSteps.getOrDefault(curId, new JSONObject());
			node.put("handler", stepInfo.optString("name"));
			node.put("f_handler_id", stepInfo.optString("f_handler_id"));
			node.put("date", stepInfo.optString("date"));
			node.put("note", stepInfo.optString("note"));
			node.put("deadline", stepInfo.optString("deadline"));
			node.put("status", stepInfo.opt("status"));
			node.put("f_data", stepInfo.opt("f_data"));
			node.put("sequence", i++);
			//状态为1时判断当前用户是否为该步骤的处理人
			if(curUserId!=null && "1".equals(stepInfo.optString("status"))){
				node.put("isCurrently",false);//默认不是正在处理人
				int id = stepInfo.getInt("t_workflow_step_id");
				IConditionProxy condition = EntityService.getCondition();
				condition = condition.eq("f_step_id", id).and().eq("f_handler_id",curUserId).and().eq("f_workflow_id",workFlowId);
				JSONArray byCondition = entityService.getByCondition("t_workflow_step_users", condition);
				if(!byCondition.isEmpty()){
					node.put("isCurrently",true);//自己的正在处理状态
				}
			}
			path.put(node);
			visited.add(curId);

			// optString gives the properties value as text, defaulting to {} when it is absent.
			String branchType = JsonTools.convertToJson(node.optString("properties", "{}")).optString("branchType");
			// 条件分支 conditionalBranch  并行分支parallelBranch
			if ("condition".equalsIgnoreCase(node.optString("type")) && "conditionalBranch".equalsIgnoreCase(branchType)) {
				// A conditional branch without a stored result has no known outcome, so every node
				// not yet visited is appended and the walk ends.
				if (!hasConditionResult(stepInfo)) {
					appendRemainingSteps(path, stepMap, visited, curId, i);
					break;
				}
			}
			// 处理并行分支
			if ("parallelBranch".equalsIgnoreCase(branchType)) {
				// Every action target of this node is treated as a parallel branch and added
				// straight after it, in action order, skipping nodes already on the path.
				List<String> nextIds = getNextParallelSteps(stepMap, curId);
				if (!nextIds.isEmpty()) {
					// 按顺序添加所有并行分支节点
					for (String nextId : nextIds) {
						if (!visited.contains(nextId)) {
							JSONObject nextNode = stepMap.optJSONObject(nextId);
							if (nextNode != null) {
								JSONObject nextStepInfo = filteredSteps.getOrDefault(nextId, new JSONObject());
								nextNode.put("handler", nextStepInfo.optString("name"));
								nextNode.put("f_handler_id", nextStepInfo.optString("f_handler_id"));
								nextNode.put("date", nextStepInfo.optString("date"));
								nextNode.put("note", nextStepInfo.optString("note"));
								nextNode.put("deadline", nextStepInfo.optString("deadline"));
								nextNode.put("status", nextStepInfo.opt("status"));
								nextNode.put("f_data", nextStepInfo.opt("f_data"));
								nextNode.put("sequence", i++);
								path.put(nextNode);
								visited.add(nextId);
							}
						}
					}

					// 找到合并节点
					String mergeNodeId = findMergeNode(stepMap, nextIds);
					// The merge node is taken from the first branch's target. If the branches
					// already reached it, the walk moves past it rather than ending on the visited
					// check.
					if (mergeNodeId != null) {
						// 如果合并节点未被访问过，加入路径
						if (!visited.contains(mergeNodeId)) {
							curId = mergeNodeId;
						} else {
							// 如果合并节点已被访问过，直接获取它的下一步
							JSONObject mergeStepInfo = filteredSteps.getOrDefault(mergeNodeId, new JSONObject());
							curId = getNextStep(stepMap, mergeNodeId, mergeStepInfo);
						}
					} else {
						// 如果没有找到合并节点，取第一个并行分支的下一步
						curId = nextIds.isEmpty() ? null : getNextStep(stepMap, nextIds.get(0),
								filteredSteps.getOrDefault(nextIds.get(0), new JSONObject()));
					}
				} else {
					// A parallel node with no targets ends the path.
					curId = null;
				}
			} else {
				// getNextStep returns 0 for an action without a usable to, which ends the loop
				// unless stepMap has a key 0.
				curId = getNextStep(stepMap, curId, stepInfo);
			}
		}
		return path;
	}

	/**
	 * 找到并行分支的合并节点（根据动作的跳转目标判断）
	 */
	private static String findMergeNode(JSONObject stepMap, List<String> parallelNodeIds) {
		if (parallelNodeIds == null || parallelNodeIds.isEmpty()) {
			return null;
		}

		// 只检查第一个并行分支的动作目标节点
		String firstNodeId = parallelNodeIds.get(0);
		JSONObject firstNode = stepMap.optJSONObject(firstNodeId);
		if (firstNode == null) {
			return null;
		}

		JSONObject props = firstNode.optJSONObject("properties");
		if (props == null) {
			return null;
		}

		JSONArray actions = props.optJSONArray("actions");
		if (actions == null || actions.isEmpty()) {
			return null;
		}

		// 优先查找 type=submit 的动作
		for (int i = 0; i < actions.length(); i++) {
			JSONObject action = actions.getJSONObject(i);
			if ("submit".equalsIgnoreCase(action.optString("type"))) {
				// optInt yields 0 when to is absent or not numeric, so 0 marks a missing target.
				String toId = String.valueOf(action.optInt("to"));
				if (!toId.equals("0") && !toId.equals("null")) {
					return toId;
				}
			}
		}

		// 如果没有有效的 submit 动作，使用第一个动作
		String toId = String.valueOf(actions.getJSONObject(0).optInt("to"));
		// Example: actions [to 5, to 3] with no submit action give 5.
		if (!toId.equals("0") && !toId.equals("null")) {
			return toId;
		}

		return null;
	}

	/**
	 * 获取当前节点的并行下一步（可能有多个并行节点）
	 */
	private static List<String> getNextParallelSteps(JSONObject stepMap, String curId) {
		JSONObject curStep = stepMap.optJSONObject(curId);
		if (curStep == null) {
			return new ArrayList<>();
		}

		JSONObject props = curStep.optJSONObject("properties");
		if (props == null) {
			return new ArrayList<>();
		}

		JSONArray actions = props.optJSONArray("actions");
		if (actions == null || actions.isEmpty()) {
			return new ArrayList<>();
		}

		// 收集所有有效的跳转目标（排除 to=0 和 to=null）
		List<String> nextIds = new ArrayList<>();
		// Duplicate targets are kept, so two actions to the same node list it twice; findPath's
		// visited check adds it only once.
		for (int i = 0; i < actions.length(); i++) {
			JSONObject action = actions.getJSONObject(i);
			String toId = String.valueOf(action.optInt("to"));
			if (!toId.equals("0") && !toId.equals("null")) {
				nextIds.add(toId);
			}
		}

		return nextIds;
	}

	/**
	 * 获取当前节点在流程路径中的下一步（单个跳转目标）
	 */
	private static String getNextStep(JSONObject stepMap, String curId, JSONObject stepInfo) {
		JSONObject curStep = stepMap.optJSONObject(curId);
		if (curStep == null) {
			return null;
		}

		JSONObject props = curStep.optJSONObject("properties");
		if (props == null) {
			return null;
		}

		JSONArray actions = props.optJSONArray("actions");
		if (actions == null || actions.isEmpty()) {
			return null;
		}

		// 特殊处理条件分支：优先从 f_data 的 __expressionRs 获取跳转目标
		String type = curStep.optString("type");
		// This is reached only when actions is non-empty. optString gives f_data as JSON text.
		// Unlike hasConditionResult, text that is not valid JSON throws here.
		if ("condition".equalsIgnoreCase(type) && stepInfo != null) {
			String fData = stepInfo.optString("f_data");
			if (fData != null && !fData.isEmpty()) {
				JSONObject fDataJson = new JSONObject(fData);
				if (fDataJson.has("__expressionRs")) {
					return String.valueOf(fDataJson.optInt("__expressionRs"));
				}
			}
		}

		// 优先查找 type=submit 的动作
		for (int i = 0; i < actions.length(); i++) {
			JSONObject action = actions.getJSONObject(i);
			if ("submit".equalsIgnoreCase(action.optString("type"))) {
				return String.valueOf(action.optInt("to"));
			}
		}

		// 如果没有 submit 动作，使用第一个动作
		return String.valueOf(actions.getJSONObject(0).optInt("to"));
	}

	/**
	 * 判断条件节点是否有 __expressionRs 字段（表示已经进行过条件判断）
	 */
	private static boolean hasConditionResult(JSONObject stepInfo) {
		if (stepInfo == null) {
			return false;
		}
		String fData = stepInfo.optString("f_data");
		if (fData == null || fData.isEmpty()) {
			return false;
		}

		try {
			JSONObject fDataJson = new JSONObject(fData);
			return fDataJson.has("__expressionRs");
		} catch (Exception e) {
			// 解析失败，返回 false
			return false;
		}
	}

	/**
	 * 追加流程图中所有未访问的节点
	 */
	private static void appendRemainingSteps(JSONArray path, JSONObject stepMap, Set<String> visited, String startId, int sequence) {
		// 遍历整个 stepMap，添加所有未访问的节点
		for (String key : stepMap.keySet()) {
			// Appended nodes get only a sequence number; handler, date and status are not filled
			// in. Their order follows stepMap's key iteration, and JSONObject keys are unordered.
			if (!visited.contains(key)) {
				JSONObject node = stepMap.optJSONObject(key);
				if (node != null) {
					node.put("sequence", sequence++);
					path.put(node);
					visited.add(key);
				}
			}
		}
	}
}
