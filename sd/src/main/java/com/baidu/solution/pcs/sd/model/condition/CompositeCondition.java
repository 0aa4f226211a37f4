package com.baidu.solution.pcs.sd.model.condition;

import com.baidu.solution.common.check.Precondition;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 复合条件，以一个名字关联一组子条件
 *
 */
public class CompositeCondition extends Condition {
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = 8137675890153949919L;

    /**
     * The map holds exactly one entry: the condition name, whose value stays null until the first
     * sub-condition is added.
     */
    public CompositeCondition(String conditionName) {
        super();
        this.put(conditionName, null);
    }

    /**
     * 获取条件列表，首次调用时创建
     *
     * @return 条件列表
     */
    protected List<Condition> getConditionList() {
        // Takes the first entry and relies on the constructor having put exactly one. setValue
        // writes the new list back into the map, so later calls reuse it.
        Map.Entry<String, Object> entry = entrySet().iterator().next();
        List<Condition> conditions = (List<Condition>) entry.getValue();
        if (null == conditions) {
            conditions = new LinkedList<Condition>();
            entry.setValue(conditions);
        }
        return conditions;
    }

    /**
     * 添加条件
     *
     * @param cond 条件
     */
    public void add(Condition cond) {
        getConditionList().add(cond);
    }

    /**
     * 添加一组条件
     *
     * @param conds an collection of conditions
     */
    public void addAll(List<Condition> conds) {
        // Appends conds in their order. Unlike addCondition, no null check is made on the elements
        // here.
        getConditionList().addAll(conds);
    }

    /**
     * 添加条件
     *
     * @param column 列名
     * @param cond   条件
     * @param value  值
     * @return 条件对象
     */
    public CompositeCondition addCondition(String column, CondType cond, Object value) {
        // Every add* helper goes through here, so each sub-condition's column and value pass the
        // same Precondition.notNull checks.
        add(new SingleCondition(Precondition.notNull(column), cond, Precondition.notNull(value)));
        return this;
    }

    /**
     * 等于
     *
     * @param column 列名
     * @param value  值
     * @return 条件
     */
    public CompositeCondition addEqual(String column, Object value) {
        addCondition(column, CondType.EQUAL, value);
        return this;
    }

    /**
     * 不等于
     *
     * @param column 列名
     * @param value  值
     * @return 条件
     */
    public CompositeCondition addNotEqual(String column, Object value) {
        addCondition(column, CondType.NOT_EQUAL, value);
        return this;
    }

    /**
     * Less than (&lt;).
     *
     * @param column 列名
     * @param value  值
     * @return 条件
     */
    public CompositeCondition addLess(String column, Object value) {
        addCondition(column, CondType.LESS, value);
        return this;
    }

    /**
     * Less than or equal (&lt;=).
     *
     * @param column 列名
     * @param value  值
     * @return 条件
     */
    public CompositeCondition addLessEqual(String column, Object value) {
        addCondition(column, CondType.LESS_EQUAL, value);
        return this;
    }

    /**
     * Greater than (&gt;).
     *
     * @param column 列名
     * @param value  值
     * @return 条件
     */
    public CompositeCondition addGreater(String column, Object value) {
        addCondition(column, CondType.GREATER, value);
        return this;
    }

    /**
     * Greater than or equal (&gt;=).
     *
     * @param column 列名
     * @param value  值
     * @return 条件
     */
    public CompositeCondition addGreaterEqual(String column, Object value) {
        addCondition(column, CondType.GREATER_EQUAL, value);
        return this;
    }

    /**
     * 条件包含，类似Java String 的contains(String).
     *
     * @param column 列名
     * @param value  值
     * @return 条件
     */
    public CompositeCondition addContain(String column, String value) {
        // Only a String value is accepted here, while addEqual and the comparison helpers take any
        // Object.
        addCondition(column, CondType.CONTAIN, value);
        return this;
    }

    /**
     * 判断是否在集合内
     * 类似SQL的 in
     *
     * @param column 列名
     * @param value  值
     * @return 条件
     */
    public CompositeCondition addIn(String column, List<?> value) {
        // The whole list is stored as the single value of one condition, not split into one
        // condition per element.
        addCondition(column, CondType.IN, value);
        return this;
    }

    /**
     * 判断是否不在集合内
     * 类似SQL的 not in
     *
     * @param column 列名
     * @param value  值
     * @return 条件
     */
    public CompositeCondition addNotIn(String column, List<?> value) {
        addCondition(column, CondType.NOT_IN, value);
        return this;
    }

    /**
     * 类似SQL的 like
     *
     * @param column 列名
     * @param value  值
     * @return 条件
     */
    public CompositeCondition addLike(String column, String value) {
        addCondition(column, CondType.LIKE, value);
        return this;
    }

    /**
     * 针对binary 类型的like 匹配
     *
     * @param column 列名
     * @param value  值
     * @return 条件
     */
    public CompositeCondition addBinaryLike(String column, String value) {
        addCondition(column, CondType.BINARY_LIKE, value);
        return this;
    }
}
