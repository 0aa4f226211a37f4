package com.baidu.solution.pcs.sd.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 表类型
 *
 */
public class Table {
    long app_id;
    long appid;
    String table = "";
    long request_id;
    long ctime;
    /**
     * This field has no setter. AlterTable.execute fills it by reflection, looking it up by the
     * name "lastindex", so renaming it breaks that copy.
     */
    final Map<String, Index> lastindex = new HashMap<String, Index>();
    final Map<String, Column> column = new HashMap<String, Column>();
    final Map<String, Index> index = new HashMap<String, Index>();
    long quota;
    String auth_code = "";
    long status;
    long mtime;
    String cluster = "";
    long subtablenum;

    /**
     * 获取appid，返回中可能是app_id或appid，优先使用app_id
     *
     * @return APPID
     */
    public long getAppId() {
        // The response may carry either key, and 0 is treated as absent. Example: app_id 0 with
        // appid 42 gives 42, while app_id 7 gives 7 whatever appid is.
        return app_id == 0 ? appid : app_id;
    }

    /**
     * 获取表名
     *
     * @return 表名
     */
    public String getTableName() {
        return table;
    }

    /**
     * 获取请求ID
     *
     * @return 请求ID
     */
    public long getRequestId() {
        return request_id;
    }

    /**
     * 获取上次操作索引
     *
     * @return 索引
     */
    public Map<String, Index> getLastIndex() {
        return lastindex;
    }

    /**
     * 获取索引
     *
     * @return 索引
     */
    public Map<String, Index> getIndex() {
        return index;
    }

    /**
     * 获取列元素
     *
     * @return 列元素
     */
    public Map<String, Column> getColumn() {
        return column;
    }

    /**
     * 获取配额
     *
     * @return 配额
     */
    public long getQuato() {
        return quota;
    }

    /**
     * 获取鉴权码
     *
     * @return 鉴权码
     */
    public String getAuthCode() {
        return auth_code;
    }

    /**
     * 获取状态
     *
     * @return 状态
     */
    public long getStatus() {
        return status;
    }

    /**
     * 获取修改时间
     *
     * @return 修改时间
     */
    public long getModifyTime() {
        return mtime;
    }

    /**
     * 获取集群
     *
     * @return 集群
     */
    public String getCluster() {
        return cluster;
    }

    /**
     * 获取子表数量
     *
     * @return 子表数量
     */
    public long getSubTableNum() {
        return subtablenum;
    }

    /**
     * 获取创建时间
     *
     * @return 创建时间
     */
    public long getCreateTime() {
        return ctime;
    }
}
