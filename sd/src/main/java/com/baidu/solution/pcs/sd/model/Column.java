/*
 * Holds one column's definition: a description, its ColumnType and whether a record must give a
 * value.
 */
package com.baidu.solution.pcs.sd.model;

/**
 * 列定义
 *
 */
public class Column {
    String desc;
    ColumnType type;
    boolean required;

    public Column(String desc, ColumnType type, boolean required) {
        this.desc = desc;
        this.type = type;
        this.required = required;
    }
}
