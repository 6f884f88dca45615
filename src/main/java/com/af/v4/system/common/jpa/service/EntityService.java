/*
 * Runs select-by-condition queries through the shared JdbcTemplate and returns the rows as an
 * org.json array.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.core.proxy.jpa.IConditionProxy;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 实体服务，按条件查询数据库表
 */
@Service
public class EntityService {

	@Autowired
	private JdbcTemplate jdbcTemplate;

	public static IConditionProxy getCondition() {
		return new ConditionProxy();
	}

	/**
	 * 查询表中满足条件的行，每行为以列名为键的 JSONObject，无匹配时返回空数组
	 */
	public JSONArray getByCondition(String table, IConditionProxy condition) {
		JSONArray rows = new JSONArray();
		// The table name and where text are pasted into the SQL, while values reach the database
		// only as bound parameters.
		String sql = "select * from " + table + " where " + condition.getWhere();
		for (Map<String, Object> row : jdbcTemplate.queryForList(sql, condition.getParams().toArray())) {
			// The JSONObject(Map) constructor skips entries whose value is null, so SQL NULL
			// columns are absent from the row object.
			rows.put(new JSONObject(row));
		}
		return rows;
	}
}
