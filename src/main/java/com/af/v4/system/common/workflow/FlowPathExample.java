/*
 * Command-line entry point that starts the AppConfig context and reads the node map and handling
 * records from two JSON files. It passes them with the workflow id to FlowPathFinder and prints
 * the resulting path.
 */
package com.af.v4.system.common.workflow;

import com.af.v4.system.common.AppConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：读取节点 JSON 文件和处理记录 JSON 文件，打印流程的完整执行路径
 * 参数：stepMap.json extraData.json workFlowId [curUserId]
 */
public class FlowPathExample {

	public static void main(String[] args) throws Exception {
		// The context is closed when main ends, so the database connections it made are released.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AppConfig.class)) {
			JSONObject stepMap = new JSONObject(Files.readString(Path.of(args[0])));
			JSONArray extraData = new JSONArray(Files.readString(Path.of(args[1])));
			// The current user id is optional; without a fourth argument null is passed.
			String curUserId = args.length > 3 ? args[3] : null;
			JSONArray path = context.getBean(FlowPathFinder.class).findPath(stepMap, extraData, args[2], curUserId);
			// The path is printed with two-space indentation.
			System.out.println(path.toString(2));
		}
	}
}
