/*
 * Serves the meta-model requests: reading, adding and deleting GMETA rows and user FIELD settings
 * from the JSON body, list queries that return a total with the rows, table creation and dropping
 * driven by meta rows, and tree-node insertion. Most request methods read parameters through
 * utils.jsonParams, reject missing or empty input with FailedException, and hand the write to the
 * inherited addRecord, delete, batchAdd or batchDelete. After a write whose result status is "1",
 * redis keys matching "m." plus a base (or nothing) are deleted so cached meta is rebuilt. The
 * queryList overloads all end in count plus dao.findList, wrapped by splitPage as total and items.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Aolai 业务逻辑
 */
@Service
public class AolaiService extends GmetaService{
    private static Logger LOG = LoggerFactory.getLogger(AolaiService.class);

    // 获取META数据
    public Map<String, Object> getMetaList(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        Object table = params.get("table");
        // Only a missing table key is refused here; the value itself goes to getTableMeta
        // unchecked.
        if (table == null) throw new FailedException();
        return utils.success(getTableMeta(table));
    }

    // 维护META表项
    public Map<String, String> setMetaItem(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        // Every one of these columns must pass utils.availParams before the row is written; they
        // are the same columns getMetaSql later reads from each meta row.
        String[] metaKeys = {"field", "alias", "name", "type", "null", "i18n", "pkey", "width", "default", "sort", "table"};
        if (!utils.availParams(params, metaKeys)) throw new FailedException();
        Map<String, String> dto = getMetaDto();
        // A null base selects the default database, and the dto from getMetaDto targets META_TABLE
        // with table and alias flagged as key columns; true is the dupl flag, as in addMeta.
        Map<String, String> result = addRecord(null, "GMETA", dto, params, true);
        // With an empty base the pattern becomes m.*, so every cached meta key is removed whatever
        // base it was stored under.
        return eraseMetaDto(result);
    }

    // 删除META表项
    public Map<String, String> delMetaItem(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        // The condition arrives as a JSON string inside the body and is parsed on its own; a
        // missing key reaches json2Map as the text null.
        String whr = String.valueOf(params.get("where"));
        Map<String, Object> where = utils.json2Map(whr);
        // An empty condition is refused, so this delete never runs without a filter.
        if (where.isEmpty()) throw new FailedException();
        Map<String, String> dto = getMetaDto();
        Map<String, String> result = delete(null, "GMETA", dto, where, null);
        return eraseMetaDto(result);
    }

    // 批量删除META表项
    public Map<String, String> delMetaItems(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        String whr = String.valueOf(params.get("where"));
        List<Map<String, Object>> list = utils.json2List(whr);
        // Each map in the list is one delete condition; an empty list is refused for the same
        // reason as in delMetaItem.
        if (list.size() == 0) throw new FailedException();
        Map<String, String> dto = getMetaDto();
        Map<String, String> result = batchDelete(null, "GMETA", dto, list, null);
        return eraseMetaDto(result);
    }

    // ===============================================
    // ==================== FIELD ====================
    // ===============================================

    // 用户字段设置列表
    public List<Map<String, String>> getFieldList(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        // Delegates to the inherited two-argument getFieldList with the body's base and the
        // request URI.
        return getFieldList(params.get("base"), utils.getRequestURI(req));
    }

    // 维护用户字段设置
    public Map<String, String> setFieldItem(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        // The required keys come from the FIELD meta itself: every alias whose null column is "1",
        // the same flag that makes getMetaSql emit NOT NULL, must be present.
        if (!utils.availParams(params, getMetaKeys("FIELD", "null"))) throw new FailedException();
        Object base = params.get("base");
        Map<String, String> result = addRecord(base, "FIELD", params, true);
        // The base is passed so that, with ConfUtil.IS_CUSTOM_COLS on, only that base's keys
        // (m.<base>*) are cleared.
        return eraseMetaDto(result, base);
    }

    // 维护用户字段设置
    public Map<String, String> setFieldItems(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        if (!params.containsKey("table")) throw new FailedException();
        Map<String, String> items = utils.obj2Map(params);
        // The table key is required above but overwritten here, so the whole flattened body is
        // always added to FIELD; dupl goes to batchAdd as the string "true".
        items.put("table", "FIELD");
        items.put("dupl", "true");
        Map<String, String> result = batchAdd(items);
        return eraseMetaDto(result, params.get("base"));
    }

    // 删除用户字段设置
    public Map<String, String> delFieldInfo(HttpServletRequest req) {
        Map<String, Object> params = utils.jsonParams(req);
        Object obj = params.get("where");
        // utils.isEmpty is checked before String.valueOf, so a missing where fails here instead of
        // being parsed as the text null.
        if (utils.isEmpty(obj)) throw new FailedException();
        String whr = String.valueOf(obj);
        List<Map<String, Object>> list = utils.json2List(whr);
        Object base = params.get("base");
        Map<String, String> result = batchDelete(base, "FIELD", list);
        // Unlike setFieldItem, the cache is cleared with an empty base, so all m.* keys go
        // whatever IS_CUSTOM_COLS says.
        return eraseMetaDto(result);
    }

    // 清除GMETA缓存
    private <T> Map<String, T> eraseMetaDto(Map<String, T> result) {
        return eraseMetaDto(result, "");
    }

    // 成功时清除META缓存
    private <T> Map<String, T> eraseMetaDto(Map<String, T> result, Object base) {
        // Only a status equal to the string "1" triggers clearing; with IS_CUSTOM_COLS off the
        // base is dropped and the pattern is m.*, with it on a base db1 gives m.db1*.
        if ("1".equals(result.get("status"))) eraseMetaDto(ConfUtil.IS_CUSTOM_COLS ? base : "");
        return result;
    }

    // 清除META缓存
    private void eraseMetaDto(Object rk){
        // rk is joined as text to the m. prefix and the result used as a glob for redis.delKeys.
        redis.delKeys("m."+rk+"*");
    }

    // 带关联表查询
    public Map<String, Object> queryList(Object base, Map<String, Map<String, String>> tables, String uriKey, Map<String, Object> where, Map<String, String> order, String limit) {
        // Defaults the join type to left.
        return queryList(base, tables, uriKey, where, order, "left", limit);
    }

    // 带关联表查询
    public Map<String, Object> queryList(Object base, Map<String, Map<String, String>> tables, String uriKey, Map<String, Object> where, Map<String, String> order, String left, String limit) {
        // The meta dto for base and uriKey drives joinTable; when no join text comes back, an
        // empty page with total 0 is returned without any database query.
        Map<String, String> dto = getMetaDto(base, uriKey);
        String table = joinTable(base, dto, tables, left);
        if (utils.isEmpty(table)) return splitPage(0, new ArrayList<Map<String, String>>());
        Map<String, String> args = new HashMap<String, String>();
        args.put("table", table);
        args.put("alias", uriKey);
        args.put("limit", limit);
        // setArgsAndCond fills args from the dto, where and order and returns one condition map,
        // used by both count and findList so the total and the rows share the same filter.
        Map<String, Object> cond = setArgsAndCond(args, dto, where, order);
        int total = count(args, cond);
        LOG.debug("> total...{}", total);
        List<Map<String, String>> items = dao.findList(args, cond);
        return splitPage(total, items);
    }

    // 封装返回结果
    private Map<String, Object> splitPage(int total, List<Map<String, String>> items) {
        // Both keys are always set, so callers can read total and items even for an empty result.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("total", total);
        result.put("items", items);
        return result;
    }

    // 查询列表
    public Map<String, Object> queryList(Map<String, String> args, Map<String, Object> where, Map<String, String> order) {
        String table = args.get("table");
        // The dto must be looked up with the logical table name before args.table is replaced by
        // the physical name from getTable; setArgsAndCond still sees the logical name.
        Map<String, String> dto = getDto(table);
        table = getTable(args.get("base"), table);
        Map<String, Object> cond = setArgsAndCond(args, dto, where, order);
        args.put("table", table);
        int total = count(args, cond);
        List<Map<String, String>> items = dao.findList(args, cond);
        return splitPage(total, items);
    }

    // 查询列表
    public Map<String, Object> queryList(Map<String, String> args, Map<String, Object> where) {
        return queryList(args, where, null);
    }

    // 查询列表
    public Map<String, Object> queryList(Object base, String table, String uriKey, Map<String, Object> where, Map<String, String> order) {
        // A null base stays null instead of becoming the text null; the three values are turned
        // into args by putArgs inside queryAll.
        String db = base == null ? null : String.valueOf(base);
        String[] keys = { db, table, uriKey };
        return queryAll(where, order, keys);
    }

    // 查询列表
    public Map<String, Object> queryList(Object base, String table, String uriKey, Map<String, Object> where) {
        return queryList(base, table, uriKey, where, null);
    }

    // 查询列表
    public Map<String, Object> queryList(String table, String uriKey, Map<String, Object> where) {
        return queryList(null, table, uriKey, where, null);
    }

    // 查询列表
    public Map<String, Object> queryList(String table, Map<String, Object> where) {
        return queryList(table, null, where);
    }

    // 查询数据
    public Map<String, Object> queryAll(Map<String, Object> where, Map<String, String> order, String[] params) {
        Map<String, String> args = putArgs(params);
        // When putArgs returns null, an empty page with total 0 is returned instead of querying.
        if (args == null) return splitPage(0, new ArrayList<Map<String, String>>());
        return queryList(args, where, order);
    }

    // 查询列表
    public List<Map<String, String>> findAll(Object base, Map<String, Map<String, String>> tables, String uriKey, Map<String, Object> where, Map<String, String> order) {
        return findAll(base, tables, uriKey, where, order, "left");
    }

    // 查询列表
    public List<Map<String, String>> findAll(Object base, Map<String, Map<String, String>> tables, String uriKey, Map<String, Object> where, Map<String, String> order, String left) {
        // Calls the inherited findList with limit "0" and returns only the rows, with no total.
        return findList(base, tables, uriKey, where, order, left, "0");
    }

    // 添加META数据
    public Map<String, String> addMeta(Map<String, Object> data, boolean dupl) {
        // The dupl flag is passed through unchanged to addRecord.
        return addRecord(null, "GMETA", getMetaDto(), data, dupl);
    }

    // 删除META数据
    public Map<String, String> delMeta(List<Map<String, Object>> list) {
        return batchDelete(null, "GMETA", getMetaDto(), list, null);
    }

    // 得到META数据字典信息
    private Map<String, String> getMetaDto(){
        // gmeta is copied into a new map so the table name and key flags added below never change
        // the shared gmeta entries.
        Map<String, String> map = new HashMap<String, String>();
        map.putAll(gmeta);
        map.put("table", "META_TABLE");
        map.put("table" + M_PKEY, "1");
        map.put("alias" + M_PKEY, "1");
        return map;
    }

    // 取得表字段
    private String[] getMetaKeys(String table, String key) {
        List<Map<String, String>> list = getTableMeta(table);
        // A set removes duplicate aliases, so the returned order is not the meta order.
        Set<String> keySet = new HashSet<String>();
        for (Map<String, String> item : list)
            if ("1".equals(item.get(key))) keySet.add(item.get("alias"));
        String[] keys = new String[keySet.size()];
        return keySet.toArray(keys);
    }

    // 检查表是否存在
    public boolean tableExists(Object base, String table) {
        // True when showTables returns at least one name for the physical table.
        List<String> list = dao.showTables(getTable(base, table));
        return (list.size() > 0);
    }

    // 取得所有模型表
    public List<String> getMetaTable() {
        return dao.getMetaTable(getTable(null, "GMETA"));
    }

    // 取得表字段
    public List<Map<String, String>> getColumns(Object base, String table, String field) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("table", getTable(base, table));
        map.put("field", field);
        return dao.showColumns(map);
    }

    // 删除数据表
    public Map<String, String> dropTable(Object base, String table) {
        // The name must pass utils.isMatch against \w+ before it reaches DDL; after the drop all
        // cached meta (m.*) is cleared.
        if (!utils.isMatch(table, "\\w+")) throw new FailedException();
        dao.drop(getTable(base, table));
        eraseMetaDto("");
        return utils.success();
    }

    // 创建数据表
    public Map<String, String> createTable(Object base, String table) {
        if (!utils.isMatch(table, "\\w+")) throw new FailedException();
        Map<String, String> map = new HashMap<String, String>();
        map.put("table", getTable(base, table));
        // Column definitions come from the meta rows of the logical name, while the DDL targets
        // the physical name from getTable.
        map.put("fields", getMetaSql(table));
        dao.create(map);
        LOG.debug("> createTable...{}", map);
        return utils.success();
    }

    // 创建表字段
    private String getMetaSql(String table) {
        // Each meta row becomes "field type", then NOT NULL when null is "1" and DEFAULT plus the
        // text when default is non-empty; fields whose pkey is "1" are collected for a trailing
        // PRIMARY KEY clause.
        List<Map<String, String>> meta = getTableMeta(table);
        String sql = "";
        String pkey = "";
        String[] lang = ConfUtil.I18N_LOCALES;
        String notNULL = " NOT NULL";
        String deFault = " DEFAULT ";
        for (int i = 0; i < meta.size(); i++) {
            // Commas go only between rows and, inside an i18n row, between locale columns, so the
            // list never starts with a comma.
            if (i > 0) sql += ",";
            Map<String, String> map = meta.get(i);
            // An i18n row expands into one column per entry of ConfUtil.I18N_LOCALES: with locales
            // zh and en, field name of type VARCHAR(20) gives name_zh VARCHAR(20),name_en
            // VARCHAR(20), and a key row puts both into the primary key.
            if ("1".equals(map.get("i18n"))) {
                for(int j = 0; j < lang.length; j++) {
                    if (j > 0) sql += ",";
                    String field = map.get("field") + "_" + lang[j];
                    sql += field + " " + map.get("type");
                    if ("1".equals(map.get("null"))) sql += notNULL;
                    if ("1".equals(map.get("pkey"))) {
                        if (pkey.length() > 0) pkey += ",";
                        pkey += field;
                    }
                    if (map.get("default").length() > 0) sql += deFault+map.get("default");
                }
            } else {
                String field = map.get("field");
                sql += field + " " + map.get("type");
                if ("1".equals(map.get("null"))) sql += notNULL;
                if ("1".equals(map.get("pkey"))) {
                    if (pkey.length() > 0) pkey += ",";
                    pkey += field;
                }
                if (map.get("default").length() > 0) sql += deFault+map.get("default");
            }
        }
        // The clause is added only when some field was flagged, e.g. ,PRIMARY KEY (id,code).
        if (pkey.length() > 0) sql += ",PRIMARY KEY ("+pkey+")";
        return sql;
    }

    // 添加树节点
    public Map<String, String> addTreeNode(Map<String, Object> item, String[] keys, int tierW) {
        // keys is positional: 0 the table, 1 a grouping column, 2 the node id column, 3 the parent
        // id column, 4 the leaf flag, 5 the level, 6 a column copied onto the parent, and an
        // optional 7 the base; siblings are rows with the same keys[1], parent and i18n, sorted by
        // id.
        Map<String, Object> where = new HashMap<String, Object>();
        where.put(keys[1], item.get(keys[1]));
        where.put(keys[3], item.get(keys[3]));
        where.put("i18n", item.get("i18n"));
        Map<String, String> order = new HashMap<String, String>();
        order.put(keys[2], "ASC");
        String base = (keys.length > 7) ? keys[7] : null;
        // The args are base, table, no uriKey and limit "0", as given to the inherited findAll.
        String[] args = { base, keys[0], null, "0" };
        List<Map<String, String>> list = findAll(where, order, args);
        // limit is 10 to the power tierW: with tierW 2 it is 100, so once 99 siblings exist the
        // add fails with overCounts.
        int w = tierW, limit = 1;
        while(w-- > 0) { limit *= 10; }
        if (list.size() == limit - 1) throw new FailedException("overCounts");
        // 生成当前层的新节点ID
        Object pid = item.get(keys[3]);
        // The new id is derived by utils.newLeafId from the parent id, the existing siblings
        // ordered by id and the tier width.
        String itemId = utils.newLeafId(pid, list, keys[2], tierW);
        // 生成内码idx
        item.put(keys[2], itemId);
        item.put(keys[4], "1");// 叶子节点标志
        // The level is the id length divided by tierW; with tierW 2 a six-character id is level 3.
        item.put(keys[5], itemId.length()/tierW);// 树节点层级
        // 创建目标节点
        try {
            // A failed result and any thrown exception both end as a plain RuntimeException, so
            // the parent is never updated, and if it reaches AdviceService the reply is doFailed.
            Map<String, String> result = addRecord(base, keys[0], item, true);
            if (!utils.isSuccess(result)) throw new RuntimeException();
        } catch (Exception e) {
            LOG.error("addTreeNode...{}", item);
            throw new RuntimeException();
        }
        // 更新父节点leaf
        if (!"0".equals(pid)) {
            Map<String, Object> fields = new HashMap<String, Object>();
            fields.put(keys[4], "0");
            fields.put(keys[6], item.get(keys[6]));
            Map<String, Object> cond1 = new HashMap<String, Object>();
            cond1.put(keys[1], item.get(keys[1]));
            cond1.put(keys[2], pid);
            cond1.put(keys[4], "1");
            update(base, keys[0], fields, cond1);
        }
        return utils.success();
    }
}
