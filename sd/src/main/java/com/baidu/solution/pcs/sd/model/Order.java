/*
 * Maps each sort direction to the lowercase word sent for it: ASC to "asc", DESC to "desc".
 */
package com.baidu.solution.pcs.sd.model;

/**
 * 排序方式
 *
 */
public enum Order {
    ASC("asc"), DESC("desc");

    private final String symbol;

    Order(String symbol) {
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
