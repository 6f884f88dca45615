/*
 * Fluent builder for a parameterized where clause, kept as SQL text plus ordered bound values.
 */
package com.af.v4.system.common.core.proxy.jpa;

import java.util.List;

/**
 * 查询条件，链式拼接 where 子句，值以参数绑定
 */
public interface IConditionProxy {

	IConditionProxy eq(String column, Object value);

	IConditionProxy and();

	/**
	 * where 子句，每个值处为占位符 ?
	 */
	String getWhere();

	/**
	 * 与占位符按顺序对应的参数值
	 */
	List<Object> getParams();
}
