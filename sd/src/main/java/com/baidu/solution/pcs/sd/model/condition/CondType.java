/*
 * Maps each comparison a condition can make to the symbol sent for it, so NOT_IN goes out as "not
 * in" and GREATER_EQUAL as ">=".
 */
package com.baidu.solution.pcs.sd.model.condition;

/**
 * 条件类型
 *
 */
public enum CondType {
    EQUAL("="), NOT_EQUAL("!="), LESS("<"), LESS_EQUAL("<="), GREATER(">"), GREATER_EQUAL(">="),
    CONTAIN("contain"), IN("in"), NOT_IN("not in"), LIKE("like"), BINARY_LIKE("binary like");

    private final String symbol;

    CondType(String symbol) {
        this.symbol = symbol;
    }

    /**
     * 获取发送给服务的符号
     *
     * @return 符号
     */
    public String getSymbol() {
        return symbol;
    }
}
