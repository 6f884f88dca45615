/*
 * Collects the where text and its values in call order, so the n-th ? in getWhere lines up with
 * the n-th element of getParams.
 */
package com.af.v4.system.common.jpa.service;

import com.af.v4.system.common.core.proxy.jpa.IConditionProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * IConditionProxy 的实现，由 EntityService.getCondition() 创建
 */
public class ConditionProxy implements IConditionProxy {

	private final StringBuilder where = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	@Override
	public IConditionProxy eq(String column, Object value) {
		where.append(column).append(" = ?");
		params.add(value);
		return this;
	}

	/**
	 * Only the connector is appended, and nothing checks the call order, so callers alternate eq
	 * and and themselves.
	 */
	@Override
	public IConditionProxy and() {
		where.append(" and ");
		return this;
	}

	@Override
	public String getWhere() {
		return where.toString();
	}

	@Override
	public List<Object> getParams() {
		// The internal list itself is returned, so changes made through it reach later queries
		// built from this condition.
		return params;
	}
}
