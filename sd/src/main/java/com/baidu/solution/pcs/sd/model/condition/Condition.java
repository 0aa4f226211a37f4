package com.baidu.solution.pcs.sd.model.condition;

import java.util.HashMap;

/**
 * 条件，以JSON对象发送：列名或组合名映射到其内容
 *
 */
public class Condition extends HashMap<String, Object> {
    /**
     * 序列化ID
     */
    private static final long serialVersionUID = -2271935476021826465L;
}
