/*
 * Declares the generic MyBatis mapper that every table operation goes through. Callers pass the
 * table and column aliases in map, row values in data, values or items, and WHERE terms in cond,
 * and the bound SQL lives in the mapper XML. Write methods return affected row counts and read
 * methods return rows as string maps. The schema methods (showTables, showColumns, create, drop)
 * work on raw table names.
 */
package cn.ps1.aolai.dao;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * 通用数据访问(SQL见mapper/AolaiDao.xml)
 *  - map.table 表名(可带库名、模式名或关联表)，map.alias 查询字段
 *  - cond 条件：key为以操作符结尾的SQL片段或完整表达式，value为参数
 */
public interface AolaiDao {

    int addOne(@Param("map") Map<String, String> map, @Param("data") Map<String, Object> data);

    int batchAdd(@Param("map") Map<String, String> map, @Param("data") Map<String, Object> data,
            @Param("items") List<Map<String, Object>> items);

    int update(@Param("map") Map<String, String> map, @Param("values") Map<String, Object> values,
            @Param("cond") Map<String, Object> cond);

    int delete(@Param("map") Map<String, String> map, @Param("cond") Map<String, Object> cond);

    List<Map<String, String>> findList(@Param("map") Map<String, String> map, @Param("cond") Map<String, Object> cond);

    Map<String, String> findOne(@Param("map") Map<String, String> map, @Param("cond") Map<String, Object> cond);

    int countRows(@Param("map") Map<String, String> map, @Param("cond") Map<String, Object> cond);

    List<Map<String, String>> getMeta(@Param("map") Map<String, String> map, @Param("keys") String[] keys);

    /**
     * Takes a single unannotated map, so the mapper XML reads its keys directly instead of through
     * a map prefix; getMenuRole, showColumns and create are bound the same way.
     */
    List<Map<String, String>> getActionRole(Map<String, Object> map);

    List<Map<String, String>> getMenuRole(Map<String, Object> params);

    List<String> showTables(@Param("table") String table);

    List<String> getMetaTable(@Param("table") String table);

    List<Map<String, String>> showColumns(Map<String, String> map);

    void drop(@Param("table") String table);

    void create(Map<String, String> map);

    int getMaxCode(@Param("map") Map<String, String> map, @Param("cond") Map<String, Object> cond);

    List<Map<String, String>> groupCount(@Param("table") String table, @Param("map") Map<String, String> map,
            @Param("cond") Map<String, Object> cond);
}
