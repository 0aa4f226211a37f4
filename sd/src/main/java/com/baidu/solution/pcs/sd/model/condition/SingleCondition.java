/*
 * Builds a one-column test as nested maps: the column name maps to a map from comparison symbol to
 * operand.
 */
package com.baidu.solution.pcs.sd.model.condition;

import java.util.HashMap;
import java.util.Map;

/**
 * 单列条件，例如 {"age": {">": 3}}
 *
 */
public class SingleCondition extends Condition {
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 4602237415735264391L;

    /**
     * For example, "year", GREATER and 1940 give {"year": {">": 1940}}.
     */
    public SingleCondition(String column, CondType type, Object value) {
        super();
        Map<String, Object> test = new HashMap<String, Object>();
        test.put(type.getSymbol(), value);
        this.put(column, test);
    }
}
