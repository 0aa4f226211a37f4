/*
 * Lists the value types a column can hold.
 */
package com.baidu.solution.pcs.sd.model;

/**
 * 列类型，按枚举名发送
 *
 */
public enum ColumnType {
    NUMBER, STRING, BOOLEAN, BINARY
}
