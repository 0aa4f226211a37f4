/*
 * Holds one record as a string-keyed map, with getters that read reserved keys and fall back to a
 * default when a key is absent, plus a Gson round trip into a chosen class.
 */
package com.baidu.solution.pcs.sd.model;

import com.google.gson.Gson;

import java.util.HashMap;

/**
 * 记录类型
 *
 */
public class Record extends HashMap<String, Object> {
    // 序列ID
    private static final long serialVersionUID = -4346362065041724486L;

    /**
     * 获取KEY
     *
     * @return KEY
     */
    public String getKey() {
        Object key = get("_key");
        return key != null ? key.toString() : "";
    }

    /**
     * 获取修改时间
     *
     * @return 修改时间
     */
    public long getModifyTime() {
        Object time = get("_mtime");
        // The value must be a Double and is truncated, e.g. 1.5E9 gives 1500000000. A missing key
        // gives 0, and a non-Double value throws ClassCastException.
        return time != null ? ((Double) time).longValue() : 0;
    }

    /**
     * 获取创建时间
     *
     * @return 创建时间
     */
    public long getCreateTime() {
        Object time = get("_ctime");
        return time != null ? ((Double) time).longValue() : 0;
    }

    /**
     * 判断记录上删除标志位
     *
     * @return 是否被标记为删除
     */
    public boolean isDelete() {
        Object delete = get("_isdelete");
        // Only a value whose intValue is 1 counts as deleted, e.g. 1.0 gives true and 2.0 gives
        // false. A missing key gives false.
        return delete != null ? ((Double) delete).intValue() == 1 : false;
    }

    /**
     * 通过Gson转换成自定义类型
     *
     * @param clazz 类型
     * @param <T>   泛型T
     * @return T(泛型实例)
     */
    public <T> T toType(Class<T> clazz) {
        Gson gson = new Gson();
        // Serializes this map to JSON and parses it back, so Gson fills clazz's fields from keys
        // by its usual name matching.
        String json = gson.toJson(this);
        return gson.fromJson(json, clazz);
    }
}
