/*
 * Maps logical field aliases to physical columns using metadata rows from the GMETA table. It
 * turns caller maps into the table names, column lists, conditions and ordering that AolaiDao
 * consumes. Each public CRUD overload fills in defaults and funnels into one private method, which
 * loads the alias dictionary (dto) via getDto or getMetaDto, builds a condition with setCondition
 * and qualifies the table with getTable before calling the DAO. Dictionaries are stored in Redis
 * under keys starting with "m." with Const.TEN_HH passed to hmset. An "i18n" entry in input maps
 * selects a language suffix for translatable columns.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.dao.AolaiDao;
import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Const;
import cn.ps1.aolai.utils.FailedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public abstract class GmetaService
{
	private static Logger LOG = LoggerFactory.getLogger(GmetaService.class);
	
	/**
	 * Metadata table whose rows define every dictionary; it is qualified by getTable like any
	 * other table.
	 */
	final static String META = "GMETA";
	final static String META_SORT = "META_SORT";
	/**
	 * Marks a condition key as an expression containing an alias placeholder such as "{userName}
	 * like"; such keys are rewritten by getFieldKey instead of being dropped.
	 */
	final static Pattern P_QUOTE = Pattern.compile("\\{ *\\w+ *\\}");
	/**
	 * Detects a value placeholder such as "{}" or "{V}", meaning the value is written into the
	 * expression itself, so the stored condition value becomes null.
	 */
	final static Pattern P_VALUE = Pattern.compile("\\{ *V* *\\}");
	/**
	 * Lets an expression token close a JSON path argument, e.g. ",'$.a.b')", which isValidExpr
	 * would otherwise reject.
	 */
	final static Pattern P_JSON  = Pattern.compile("^,'\\$(\\.\\w+)+'\\)$");
	
	final static String TYPE = "type";
	final static String PKEY = "pkey";
	final static String DUPL = "dupl";
	/**
	 * Suffixes appended to an alias inside a dictionary for the primary-key flag, the translatable
	 * flag and the column type; fieldAsAlias(dto, lang) skips any key containing "!", so these
	 * never become selected columns.
	 */
	final static String M_PKEY = "!p";
	final static String M_I18N = "!i";
	final static String M_TYPE = "!t";
	
	final static String NULL  = "null";
	final static String LEFT  = "left";
	final static String DEFT  = "default";
	final static String WHERE = "where";
	final static String ORDER = "order";
	
	final static String APPCODE = "appCode";
	final static String _S = "_";
	final static String CAST = "CAST(";
	final static String R_PAREN = "')";

	
	@Autowired
	AolaiDao dao;

	@Autowired
	RedisService redis;

	@Autowired
	UtilsService utils;
	
	/**
	 * Fixed dictionary for reading GMETA itself: the aliases on the left are the names
	 * getDto(List) later reads from each metadata row.
	 */
	static Map<String, String> gmeta = new HashMap<>();
	
	static {
		gmeta.put("field", "META_FIELD");
		gmeta.put("alias", "META_ALIAS");
		gmeta.put("name" , "META_NAME" );
		gmeta.put(TYPE   , "META_TYPE" );
		gmeta.put(NULL   , "META_NULL" );
		gmeta.put("i18n" , "META_I18N" );
		gmeta.put(PKEY   , "META_PKEY" );
		gmeta.put("width", "META_WIDTH");
		gmeta.put(DEFT   , "META_DEFAULT");
		gmeta.put("sort" , META_SORT);
	}
	
	/**
	 * Inserts one row. setFieldData keeps only known aliases and turns them into column-to-value
	 * pairs, throwing when none remain. The dupl entry is added only when dupl is true, holding
	 * the primary-key column list on Postgres or an empty string elsewhere.
	 */
	Map<String, String> addRecord(Object base, String table, Map<String, String> dto, Map<String, Object> data, boolean dupl)
	{
		data = setFieldData(dto, data, true);
		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(base, table));
		if (dupl) map.put(DUPL, utils.isPostgres() ? getMetaPks(dto) : "");
		
		LOG.debug("addRecord...{}", data);
		return utils.result(dao.addOne(map, data) > 0);
	}

	/**
	 * Collects the columns whose "!p" flag is exactly "1", comma-joined. Example: {id:"ID",
	 * id!p:"1", name:"NAME", name!p:"0"} gives "ID"; with two key fields the order follows HashMap
	 * iteration. Returns "" when no key is flagged.
	 */
	private String getMetaPks(Map<String, String> dto)
	{
		String pks = "";
		for (Map.Entry<String, String> e : dto.entrySet())
		{
			String key = e.getKey();
			if (key.contains(M_PKEY) && "1".equals(e.getValue()))
			{
				if (pks.length() > 0) pks += ",";
				// Strips the "!p" suffix to get the alias, then reads its column.
				pks += dto.get(key.split("!")[0]);
			}
		}
		return pks;
	}

	public Map<String, String> addRecord(Object base, String table, Map<String, Object> data, boolean dupl)
	{
		return addRecord(base, table, getDto(table), data, dupl);
	}
	
	public Map<String, String> addRecord(String table, Map<String, Object> data, boolean dupl)
	{
		return addRecord(null, table, data, dupl);
	}
	
	public Map<String, String> addRecord(String table, Map<String, Object> data)
	{
		return addRecord(null, table, data, false);
	}

	public Map<String, String> addRecord(Object base, String table, Map<String, Object> data)
	{
		return addRecord(base, table, data, false);
	}

	/**
	 * Builds the column map from the first item only, so every item must carry the same aliases as
	 * the first; fields present only in later items are not part of the column map. Throws on an
	 * empty list.
	 */
	private Map<String, String> batchAdd(Object base, String table, Map<String, String> dto, List<Map<String, Object>> items, Object lang, boolean dupl)
	{
		if (items.size() == 0) throw new FailedException();
		
		Map<String, Object> data = items.get(0);
		// Writes the language into the caller's own first item so setFieldData sees it and
		// suffixes translatable columns.
		data.put("i18n", lang); // for add i18n
		// With isKV false, the map pairs each column with its alias rather than a value; the row
		// values go to the DAO separately as items.
		data = setFieldData(dto, data, false);
		
		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(base, table));
		if (dupl) map.put(DUPL, utils.isPostgres() ? getMetaPks(dto) : "");

		LOG.debug("batchAdd...{}", map);
		return utils.result(dao.batchAdd(map, data, items) > 0);
	}
	
	public Map<String, String> batchAdd(Object base, String table, List<Map<String, Object>> items, Object lang, boolean dupl)
	{
		return batchAdd(base, table, getDto(table), items, lang, dupl);
	}
	
	public Map<String, String> batchAdd(String table, List<Map<String, Object>> items, Map<String, Object> map, boolean dupl)
	{
		return batchAdd(getBase(map), table, items, i18n(map), dupl);
	}

	public Map<String, String> batchAdd(String table, List<Map<String, Object>> items, Map<String, Object> map)
	{
		return batchAdd(table, items, map, false);
	}

	public Map<String, String> batchAdd(String table, List<Map<String, Object>> items, Object lang, boolean dupl)
	{
		return batchAdd(null, table, items, lang, dupl);
	}

	public Map<String, String> batchAdd(String table, List<Map<String, Object>> items, Object lang)
	{
		return batchAdd(null, table, items, lang, false);
	}

	public Map<String, String> batchAdd(String table, List<Map<String, Object>> items)
	{
		return batchAdd(table, items, new HashMap<>());
	}

	/**
	 * Request-map form: items is a JSON array, and the mere presence of a dupl key, whatever its
	 * value, turns duplicate handling on.
	 */
	public Map<String, String> batchAdd(Map<String, String> map)
	{
		List<Map<String, Object>> list = utils.json2List(map.get("items"));
		boolean dupl = map.containsKey(DUPL);		
		return batchAdd(getBase(map), getTable(map), list, i18n(map), dupl);
	}
	
	Map<String, String> delete(Object base, String table, Map<String, String> dto, Map<String, Object> where, Object joint)
	{
		Map<String, Object> cond = setCondition(dto, where, joint);
		// An empty condition (null where, only unknown aliases or only null values) throws instead
		// of reaching dao.delete with no filter.
		if (cond.isEmpty())	throw new FailedException();
		
		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(base, table));
		return utils.result(dao.delete(map, cond) > 0);
	}
	
	public Map<String, String> delete(Object base, String table, Map<String, Object> where, Object joint)
	{
		return delete(base, table, getDto(table), where, joint);
	}
	
	public Map<String, String> delete(String table, Map<String, Object> where, Object joint)
	{
		return delete(null, table, where, joint);
	}
	
	public Map<String, String> delete(String table, Map<String, Object> where)
	{
		return delete(null, table, where, null);
	}
	
	public Map<String, String> delete(Object base, String table, Map<String, Object> where)
	{
		return delete(base, table, where, null);
	}

	public Map<String, String> delete(Map<String, String> params)
	{
		Map<String, Object> where = utils.json2Map(params.get(WHERE));
		return delete(getBase(params), getTable(params), where);
	}

	/**
	 * Runs one delete per condition map and sums the affected rows. Maps that yield no condition
	 * are skipped silently rather than failing the batch, and the result is success if any row at
	 * all was deleted.
	 */
	Map<String, String> batchDelete(Object base, String table, Map<String, String> dto, List<Map<String, Object>> list, String joint)
	{
		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(base, table));
		int count = 0;
		for (int i = 0; i < list.size(); i++)
		{
			Map<String, Object> cond = setCondition(dto, list.get(i), joint);
			if (!cond.isEmpty())
			{
				count += dao.delete(map, cond);
			}
		}
		return utils.result(count > 0);
	}
	
	public Map<String, String> batchDelete(Object base, String table, List<Map<String, Object>> list)
	{
		return batchDelete(base, table, getDto(table), list, null);
	}

	/**
	 * where is turned into text and parsed as a JSON array of condition maps.
	 */
	public Map<String, String> batchDelete(Object base, String table, Object where)
	{
		String whr = String.valueOf(where);
		return batchDelete(base, table, utils.json2List(whr));
	}

	public Map<String, String> batchDelete(String table, List<Map<String, Object>> list)
	{
		return batchDelete(null, table, list);
	}
	
	public Map<String, String> batchDelete(Object base, String table, List<Map<String, Object>> list, String joint)
	{
		return batchDelete(base, table, getDto(table), list, joint);
	}
	
	public Map<String, String> batchDelete(String table, Object where)
	{
		return batchDelete(null, table, where);
	}

	public Map<String, String> batchDelete(Map<String, Object> params)
	{
		if (params == null) return utils.result(false);
		String table = String.valueOf(params.get("table"));
		return batchDelete(params.get("base"), table, params.get(WHERE));
	}

	/**
	 * Both the SET values and the WHERE condition go through setCondition, so field keys also
	 * become "COLUMN=" strings and expression keys are accepted there too. The joint applies only
	 * to the condition, and either side being empty throws.
	 */
	private Map<String, String> update(Object base, String table, Map<String, String> dto, Map<String, Object> fields, Map<String, Object> where, Object joint)
	{
		Map<String, Object> cond = setCondition(dto, where, joint);
		Map<String, Object> values = setCondition(dto, fields, null);
		if (cond.isEmpty() || values.isEmpty())	throw new FailedException();

		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(base, table));
		return utils.result(dao.update(map, values, cond) > 0);
	}
	
	public Map<String, String> update(Object base, String table, Map<String, Object> fields, Map<String, Object> where, Object joint)
	{
		return update(base, table, getDto(table), fields, where, joint);
	}
	
	public Map<String, String> update(Object base, String table, Map<String, Object> fields, Map<String, Object> where)
	{
		return update(base, table, fields, where, null);
	}
	
	public Map<String, String> update(String table, Map<String, Object> fields, Map<String, Object> where, Object joint)
	{
		return update(null, table, fields, where, joint);
	}
	
	public Map<String, String> update(String table, Map<String, Object> fields, Map<String, Object> where)
	{
		return update(null, table, fields, where, null);
	}
	
	/**
	 * Puts the language into both maps so translatable columns are suffixed alike in SET and
	 * WHERE; the i18n entry itself is dropped by setCondition unless the dictionary has an alias
	 * named i18n.
	 */
	public Map<String, String> update(Map<String, String> map, Object lang)
	{
		Map<String, Object> fields = utils.json2Map(map.get("fields"));
		Map<String, Object> where  = utils.json2Map(map.get(WHERE));
		fields.put("i18n", lang); // for i18n supports
		where.put("i18n", lang);		
		return update(getBase(map), getTable(map), fields, where);
	}
	
	public List<Map<String, String>> findList(Object base, Map<String, Map<String, String>> tables, String uriKey, Map<String, Object> where, Map<String, String> order, String limit)
	{
		return findList(base, tables, uriKey, where, order, LEFT, limit);
	}
	
	/**
	 * Selects across joined tables. The column list, conditions and ordering use the dictionary
	 * named by alias (via getMetaDto), not any single table's metadata. Returns an empty list when
	 * no main table can be determined.
	 */
	public List<Map<String, String>> findList(Object base, Map<String, Map<String, String>> tables, String alias, Map<String, Object> where, Map<String, String> order, String left, String limit)
	{
		Map<String, String> dto = getMetaDto(base, alias);
		String table = joinTable(base, dto, tables, left);
		if (utils.isEmpty(table)) return new ArrayList<>();
		
		Map<String, String> args = new HashMap<>();
		args.put("table", table);
		args.put("alias", alias);
		args.put("limit", limit);		
		Map<String, Object> cond = setArgsAndCond(args, dto, where, order);
		
		return dao.findList(args, cond);
	}
	
	/**
	 * Builds "main [left] join T on COL=COL and ..." where the entry with an empty condition map
	 * is the main table and every other entry is joined. If several entries are empty, the last
	 * one iterated wins; returns null when tables is null or none is empty. Example without
	 * Postgres prefixing: {A:{}, B:{bId:"aId"}} with left "left" and dto {bId:"B_ID", aId:"A_ID"}
	 * gives "A left join B on B_ID=A_ID".
	 */
	String joinTable(Object base, Map<String, String> dto, Map<String, Map<String, String>> tables, String left)
	{
		if (tables == null) return null;
		
		String mainTable = "";
		String joins = "";
		for (String table : tables.keySet())
		{
			Map<String, String> cond = tables.get(table);
			table = getTable(base, table);
			if (utils.isEmpty(cond))
			{
				mainTable = table;
				continue; // skip main table
			}
			
			if (!utils.isEmpty(left))
			{
				joins += " " + left;
			}
			joins += " join " + table ;
			joins += " on ";
			
			int n = 0;
			for (Map.Entry<String, String> e : cond.entrySet())
			{
				String val = e.getValue();
				// A null right side drops that pair from the ON clause.
				if (val == null) continue;
				
				if (n++ > 0) joins += " and ";
				// A right side that is an alias becomes its column, a bare word becomes a quoted
				// literal, and anything else collapses to '' so arbitrary text never enters the
				// join.
				val = dto.containsKey(val) ? i18n(dto, val, null) : 
					utils.isMatch(val, "\\w+") ? "'" + val + "'" : "''";
				joins += i18n(dto, e.getKey(), null) + "=" + val;
			}
		}
		return mainTable.length() == 0 ? null : mainTable + joins;
	}
		
	/**
	 * Paging takes precedence when both pageNo and pageSize are integers: floor is the row offset,
	 * e.g. pageNo 3 and pageSize 20 give floor 40 and limit 20. Otherwise a non-integer limit
	 * falls back to ConfUtil.LIMIT_ROWS and a limit of "0" removes the cap entirely.
	 */
	private void setLimitRows(Map<String, String> args, Map<String, Object> where)
	{
		if (where != null)
		{
			String pageNo = String.valueOf(where.get("pageNo"));
			String pageSize = String.valueOf(where.get("pageSize"));
			if (utils.isInteger(pageNo) && utils.isInteger(pageSize))
			{
				long pNo = Long.parseLong(pageNo);
				long pSize = Long.parseLong(pageSize);
				args.put("floor", String.valueOf((pNo -1L) * pSize));
				args.put("limit", String.valueOf(pSize));
				return;
			}
		}

		String limit = args.get("limit");
		if (!utils.isInteger(limit))
		{
			args.put("limit", ConfUtil.LIMIT_ROWS);
		} else if ("0".equals(limit))
		{
			args.remove("limit");
		}
	}
	
	/**
	 * Fills args in place with the select list, ORDER BY text and paging before building the
	 * condition; the optional joint is read from args, so callers pass it as args "joint".
	 */
	Map<String, Object> setArgsAndCond(Map<String, String> args, Map<String, String> dto, Map<String, Object> where, Map<String, String> order)
	{
		Object lang = i18n(where);
		args.put("alias", setAlias(dto, args.get("alias"), lang));
		args.put(ORDER, getOrder(dto, order, lang));
		setLimitRows(args, where);
		
		return setCondition(dto, where, args.get("joint"));
	}

	/**
	 * Request-map form: the dictionary is looked up by the bare table name, while args "table" is
	 * overwritten with the qualified name.
	 */
	public List<Map<String, String>> findList(Map<String, String> args, Map<String, Object> where, Map<String, String> order)
	{
		String table = getTable(args);
		Map<String, String> dto = getDto(table);
		args.put("table", getTable(getBase(args), table));
		Map<String, Object> cond = setArgsAndCond(args, dto, where, order);
		return dao.findList(args, cond);
	}
	
	public List<Map<String, String>> findList(Map<String, String> args, Map<String, Object> where)
	{
		return findList(args, where, null);
	}
	
	/**
	 * Packs base, table and alias positionally for findAll; a non-null base is converted to its
	 * string form.
	 */
	public List<Map<String, String>> findList(Object base, String table, String alias, Map<String, Object> where, Map<String, String> order)
	{
		String bs = base == null ? null : String.valueOf(base);
		String[] args = { bs, table, alias };
		return findAll(where, order, args);
	}
	
	public List<Map<String, String>> findList(Object base, String table, String uriKey, Map<String, Object> where)
	{
		return findList(base, table, uriKey, where, null);
	}

	public List<Map<String, String>> findList(String table, String uriKey, Map<String, Object> where)
	{
		return findList(null, table, uriKey, where, null);
	}

	public List<Map<String, String>> findList(String table, Map<String, Object> where)
	{
		return findList(table, null, where);
	}
	
	/**
	 * Maps positional params to base, table, alias and limit, ignoring entries beyond four. Fewer
	 * than two entries returns null, which findAll turns into an empty list. Example: {null,
	 * "USER", "x"} gives base null, table USER, alias x and no limit.
	 */
	Map<String, String> putArgs(String[] params)
	{
		if (params == null || 2 > params.length)
		{
			return null;
		}
		
		String[] keys = { "base", "table", "alias", "limit" };
		Map<String, String> args = new HashMap<>();
		int i=0;
		while (i < params.length && i < keys.length)
		{
			args.put(keys[i], params[i]);
			i++;
		}
		return args;
	}
	
	public List<Map<String, String>> findAll(Map<String, Object> where, Map<String, String> order, String[] params)
	{
		Map<String, String> args = putArgs(params);
		return args == null ? new ArrayList<>() : findList(args, where, order);
	}
	
	/**
	 * A miss returns utils.result(false) rather than null, so callers always get a map back.
	 */
	private Map<String, String> findOne(Object base, String table, Map<String, String> dto, Map<String, Object> where, String uriKey)
	{
		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(base, table));
		map.put("alias", setAlias(dto, uriKey, i18n(where)));
		
		map = dao.findOne(map, setCondition(dto, where, null));
		return utils.isEmpty(map) ? utils.result(false) : map;
	}
	
	public Map<String, String> findOne(Object base, String table, Map<String, Object> where, String uriKey)
	{
		return findOne(base, table, getDto(table), where, uriKey);
	}
	
	public Map<String, String> findOne(Object base, String table, Map<String, Object> where)
	{
		return findOne(base, table, where, null);
	}

	public Map<String, String> findOne(String table, Map<String, Object> where, String uriKey)
	{
		return findOne(null, table, where, uriKey);
	}

	public Map<String, String> findOne(String table, Map<String, Object> where)
	{
		return findOne(null, table, where, null);
	}

	public Map<String, String> findOne(Map<String, String> map, String uriKey)
	{
		Map<String, Object> where = utils.json2Map(map.get(WHERE));
		return findOne(getBase(map), getTable(map), where, uriKey);
	}
	
	public Map<String, String> findOne(Map<String, String> map)
	{
		return findOne(map, null);
	}
	
	/**
	 * True when dao.countRows reports at least one row for the built condition.
	 */
	private boolean exists(Object base, String table, Map<String, String> dto, Map<String, Object> where, Object joint)
	{
		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(base, table));
		
		return dao.countRows(map, setCondition(dto, where, joint)) > 0;
	}
	
	public boolean exists(Object base, String table, Map<String, Object> where, Object joint)
	{
		return exists(base, table, getDto(table), where, joint);		
	}

	public boolean exists(Object base, String table, Map<String, Object> where)
	{
		return exists(base, table, where, null);		
	}

	public boolean exists(String table, Map<String, Object> where, Object joint)
	{
		return exists(null, table, where, joint);
	}
	
	public boolean exists(String table, Map<String, Object> where)
	{
		return exists(null, table, where, null);
	}
	
	public boolean exists(Map<String, String> map)
	{
		Map<String, Object> where = utils.json2Map(map.get(WHERE));
		return exists(getBase(map), getTable(map), where);
	}

	public int count(String table, Map<String, Object> where)
	{
		return count(null, table, where, null);
	}
	
	public int count(Object base, String table, Map<String, Object> where)
	{
		return count(base, table, where, null);
	}

	/**
	 * The dictionary is looked up by the bare table name before the name is qualified for the
	 * query.
	 */
	public int count(Object base, String table, Map<String, Object> where, String joint)
	{
		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(base, table));
		where = setCondition(getDto(table), where, joint);
		return count(map, where);
	}
	
	int count(Map<String, String> map, Map<String, Object> where)
	{
		return dao.countRows(map, where);
	}

	/**
	 * Loads action permissions for the app, company and duty in map, turns them into
	 * actUri-to-actState pairs and stores them in Redis under "appCode.compId.dutyId". An empty
	 * result is not cached. Writes alias into the caller's map as a side effect.
	 */
	private Map<String, String> cacheActionRole(Map<String, Object> map)
	{
		map.put("alias", setAlias("ACTION", null));
		List<Map<String, String>> list = dao.getActionRole(map);
		Map<String, String> actMap = utils.list2Map(list, "actUri", "actState");
		
		if (!actMap.isEmpty())
		{
			Object[] keys = { map.get(APPCODE), map.get("compId"), map.get("dutyId") };
			String key = utils.join(keys, ".");
			redis.setActionRole(key, actMap);
			LOG.debug("cacheActionRole...{}", actMap);
		}
		
		return actMap;
	}

	/**
	 * Caches action roles first, then replaces the alias entry with the select list for the
	 * getMenuRole metadata before loading menus. The list is merged in place; mergeMenuRole's
	 * returned map is not used here.
	 */
	public List<Map<String, String>> getMenuRole(Map<String, Object> params)
	{
		if (utils.isEmpty(params)) return new ArrayList<>();
		
		cacheActionRole(params);
		
		params.put("alias", getAlias("getMenuRole", i18n(params)));
		List<Map<String, String>> list = dao.getMenuRole(params);
		mergeMenuRole(list);
		
		return list;
	}
	
	/**
	 * Builds the params getMenuRole expects from the request and the user record. Without appCode
	 * the map is empty. appCode and dutyId are added only when the user's userDuty JSON has an
	 * entry for that app, so compId and i18n may be present alone.
	 */
	public Map<String, Object> getRoleParams(Map<String, Object> params, Map<String, String> user)
	{
		Map<String, Object> map = new HashMap<>();
		Object appCode = params.get(APPCODE);
		if (appCode != null)
		{
			map.put("compId", user.get("userComp"));
			map.put("i18n", i18n(params));
			
			Map<String, String> uDuty = utils.json2Map(user.get("userDuty"));
			if (uDuty.containsKey(appCode))
			{
				map.put("dutyId", uDuty.get(appCode));
				map.put(APPCODE, appCode);
			}
		}
		return map;
	}
	
	/**
	 * Collapses adjacent rows with the same pageId into the earlier row by OR-ing their pageAction
	 * bits, so the list must be sorted by pageId; equal ids that are not adjacent stay separate.
	 * Example: rows (P,1),(P,4),(Q,2) become (P,5),(Q,2). Also returns pageRoute-to-pageAction
	 * pairs; pageAction must parse as an integer.
	 */
	private Map<String, String> mergeMenuRole(List<Map<String, String>> list)
	{
		String[] keys = { "pageId", "pageRoute", "pageAction" };
		if (list.size() == 1)
		{
			return utils.list2Map(list, keys[1], keys[2]);
		}
		
		// merge menuRole with pageId
		Map<String, String> menu = new HashMap<>();
		// Walks backwards so list.remove(i) never shifts an index still to be visited.
		for (int i = list.size() - 1; i > 0; i--)
		{
			Map<String, String> tmp0 = list.get(i);
			Map<String, String> tmp1 = list.get(i-1);
			
			String page0 = tmp0.get(keys[0]);
			String page1 = tmp1.get(keys[0]);
			
			int ra = Integer.valueOf(tmp0.get(keys[2]));
			if (page1.equals(page0))			
			{
				ra = Integer.valueOf(tmp1.get(keys[2])) | ra;
				tmp1.put(keys[2], String.valueOf(ra));
				
				list.remove(i);
			} else
			{
				menu.put(tmp0.get(keys[1]), tmp0.get(keys[2]));
			}
			
			// The first row is only ever reached as tmp1, so it is recorded on the last step.
			if (i == 1) menu.put(tmp1.get(keys[1]), tmp1.get(keys[2]));
		}
		return menu;
	}

	/**
	 * Reads one configuration value from the PARAM table by paramKey, selecting the columns
	 * configured under getParamVal, and returns whatever paramVal the returned map holds.
	 */
	public String getParam(Object base, String paramKey)
	{
		Map<String, Object> where = new HashMap<>();
		where.put("paramKey", paramKey);
		Map<String, String> result = findOne(base, "PARAM", where, "getParamVal");
		return result.get("paramVal");		
	}
	
	public String getParam(Map<String, Object> params, String paramKey)
	{
		return getParam(getBase(params), paramKey);
	}
	
	/**
	 * Returns the column for an alias, with "_" plus the language appended when the alias is
	 * flagged translatable and a language is given; e.g. column NAME with lang en becomes NAME_en.
	 * Unknown aliases yield null.
	 */
	private String i18n(Map<String, String> dto, String key, Object lang)
	{
		String field = dto.get(key);
		if (dto.containsKey(key+M_I18N) && !utils.isEmpty(lang))
		{
			field += _S + lang;
		}
		return field;
	}
	
	private <T> Object i18n(Map<String, T> params)
	{
		return params == null ? null : params.get("i18n");
	}
	
	/**
	 * Without an order map, sorts by the primary-key columns. Otherwise only known aliases are
	 * used, and a direction is appended only if it is asc or desc in any case; {name:"desc",
	 * x:"asc"} gives "NAME desc" when x is unknown. Column order follows the map's iteration
	 * order.
	 */
	private String getOrder(Map<String, String> dto, Map<String, String> order, Object lang)
	{
		if (utils.isEmpty(order)) return getMetaPks(dto);
		
		String str = "";
		for (Map.Entry<String, String> e : order.entrySet())
		{
			String key = e.getKey();
			if (!dto.containsKey(key)) continue;

			if (str.length() > 0) str += ",";
			str += i18n(dto, key, lang);
			String dir = e.getValue();
			if (isSortDir(dir)) str += " " + dir.trim();
		}
		
		return str;
	}

	private boolean isSortDir(String dir)
	{
		return dir != null && dir.trim().matches("(?i)asc|desc");
	}
	
	<T> Map<String, T> setCondition(Map<String, String> dto, Map<String, T> where, Object joint)
	{
		// Turns where into condition keys that carry their operator: a known alias becomes
		// "COLUMN=" or "COLUMN " plus joint (e.g. "NAME like") with the value kept. Keys
		// containing an alias placeholder are rewritten by getFieldKey; when they also hold a
		// value placeholder, values come from a String[] value and the stored value is null. Null
		// values and other unknown keys are dropped, so the result can be empty.
		Map<String, T> cond = new HashMap<>();
		if (where == null) return cond;
		
		Object lang = i18n(where);
		for (Map.Entry<String, T> ent : where.entrySet())
		{
			T val = ent.getValue();
			if (val == null) continue;
			
			String key = ent.getKey();
			if (dto.containsKey(key))
			{
				key = i18n(dto, key, lang);
				key += (joint == null ? "=" : " " + joint);
				cond.put(key, val);
				continue;
			}
			
			if (P_QUOTE.matcher(key).find())
			{
				boolean noneVar = P_VALUE.matcher(key).find();
				key = getFieldKey(dto, key, val, lang);
				if (key != null) cond.put(key, ( noneVar ? null : val ));
			}
		}
		
		LOG.debug("setCondition...{}", utils.obj2Str(cond));
		return cond;
	}

	/**
	 * Translates an expression using alias placeholders only; with an empty value array,
	 * placeholders that need a value cannot be filled.
	 */
	public String getWhere(Map<String, String> dto, String expr, Object lang)
	{
		return getFieldKey(dto, expr, new String[]{}, lang);
	}

	/**
	 * Splits on "{" so each piece starts with an alias or value placeholder, then "}" and trailing
	 * text. Aliases become columns with any language suffix, value placeholders take the next
	 * valArr entry, and every trailing fragment plus the text before the first brace must pass
	 * isValidExpr. Example: "{age} > {V}" with ["18"] gives pieces "", "AGE >", "18" joined by
	 * utils.arr2Str. Unknown placeholders throw; no brace returns null.
	 */
	private <T> String getFieldKey(Map<String, String> dto, String expr, T valArr, Object lang)
	{
		String[] arr = expr.split("\\{ *");
		int v = 0;
		// Only a String[] condition value supplies placeholder values; any other type leaves the
		// value list empty.
		boolean isArr = valArr.getClass().isArray();
		String[] vArr = isArr ? (String[]) valArr : new String[]{};
		
		if (arr.length > 1 && isValidExpr(arr[0]))
		{
			for (int i=1; i < arr.length; i++)
			{
				String[] key = arr[i].split(" *\\}");
				if (key.length == 0)
				{
					if (vArr.length > v) arr[i] = vArr[v++];
				} else if (dto.containsKey(key[0]))
				{
					arr[i] = i18n(dto, key[0], lang);
					if (key.length > 1 && isValidExpr(key[1]))
					{
						arr[i] += key[1];
					}
				} else if (vArr.length > v && ("".equals(key[0]) || "V".equals(key[0])))
				{
					arr[i] = vArr[v++] + (key.length > 1 && isValidExpr(key[1]) ? key[1] : "");
				} else throw new FailedException();
			}
			
			return utils.arr2Str(arr);
		}
		return null;
	}
	
	/**
	 * Whitelists expression text: each space-separated token, lowercased, must be in
	 * ConfUtil.SQL_EXPR or match P_JSON, otherwise it is logged and FailedException is thrown. It
	 * never returns false, and empty text passes.
	 */
	private boolean isValidExpr(String expr)
	{
		if (expr.length() > 0)
		{
			String[] arr = expr.split(" +");
			for (String str : arr)
			{
				if (str.length() == 0) continue;
				if (!utils.findIn(ConfUtil.SQL_EXPR, str.toLowerCase()) && !P_JSON.matcher(str).find())
				{
					LOG.error("invalid expr...{}", str);
					throw new FailedException();
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Keeps only aliases known to the dictionary, renamed to their possibly language-suffixed
	 * columns; with isKV the original value is kept, otherwise the alias. Throws on null input or
	 * when nothing known remains, so an insert never has an empty column list.
	 */
	private Map<String, Object> setFieldData(Map<String, String> dto, Map<String, Object> params, boolean isKV)
	{
		if (params == null)	throw new FailedException();
		
		Map<String, Object> data = new HashMap<>();
		Object lang = i18n(params);
		
		for (Map.Entry<String, Object> e : params.entrySet())
		{
			String key = e.getKey();		
			if (!dto.containsKey(key)) continue;
			key = i18n(dto, key, lang);
			data.put(key, isKV ? e.getValue() : e.getKey());
		}
		
		if (data.isEmpty()) throw new FailedException();
		return data;
	}

	public String setAlias(String table, Object lang)
	{
		return setAlias(table, null, lang);
	}

	public String setAlias(String table, String uriKey, Object lang)
	{
		return setAlias(getDto(table), uriKey, lang);
	}
	
	/**
	 * Custom-column mode or an empty uriKey selects every dictionary field. Otherwise the
	 * configuration parameter named uriKey lists the aliases to select, separated by , or ;, in
	 * that order; an empty parameter falls back to all fields.
	 */
	private String setAlias(Map<String, String> dto, String uriKey, Object lang)
	{
		if (ConfUtil.IS_CUSTOM_COLS || utils.isEmpty(uriKey)) 
		{
			return fieldAsAlias(dto, lang);		
		}
		
		String val = ConfUtil.getParam(uriKey);
		if (val.length() == 0)
		{
			return fieldAsAlias(dto, lang);
		} else
		{
			return fieldAsAlias(dto, val.split(",|;"), lang);
		}
	}
	
	private String fieldAsAlias(Map<String, String> dto, String[] arr, Object lang)
	{
		String alias = "";
		for (int i=0; i < arr.length; i++)
		{
			if (i > 0) alias += ",";			
			alias += fieldAsAlias(dto, arr[i], lang);
		}
		
		return alias;
	}
	
	private String fieldAsAlias(Map<String, String> dto, Object lang)
	{
		String alias = "";
		for (String key : dto.keySet())
		{
			if (key.contains("!")) continue;
			if (alias.length() > 0) alias += ",";
			alias += fieldAsAlias(dto, key, lang);
		}
		
		return alias;
	}
	
	/**
	 * Builds one select item "expr as \"alias\"". Types matching a letter from IDBSJ followed by
	 * more text, or TIN..., are cast to text on Postgres or char elsewhere; other T types are
	 * formatted as date-time text, with fractional seconds when the type string is longer than
	 * nine characters. Only other typed fields get the language suffix. Untyped known fields, such
	 * as gmeta entries, use the plain column, and an alias absent from the dictionary selects the
	 * quoted alias itself.
	 */
	private String fieldAsAlias(Map<String, String> dto, String key, Object lang)
	{
		String val = dto.get(key);
		String type = dto.get(key+M_TYPE);
		String keyStr = "\"" + key + "\"";

		if (type != null)
		{
			if (type.matches("[IDBSJ].+") || type.matches("TIN.+"))
			{
				val = utils.isPostgres() ? CAST + val + " as TEXT)" : CAST + val + " as CHAR)";
			} else if (type.matches("T.+"))
			{
				if (utils.isPostgres())
				{
					val = "to_char(" + val + ",'yyyy-MM-dd hh24:mi:ss" + (type.length() > 9 ? ".ms" : "") + R_PAREN;
				} else
				{
					val = "DATE_FORMAT(" + val + ",'%Y-%m-%d %T" + (type.length() > 9 ? ".%f" : "") + "')";
				}
			} else if (dto.containsKey(key+M_I18N) && !utils.isEmpty(lang))
			{
				val += _S + lang;
			}
		} else
		{
			if (val == null)// unknown field
			{				
				val = keyStr;
			}
		}
		
		return val + " as " + keyStr;
	}

	public String getAlias(String uriKey, Object lang)
	{
		return getAlias(null, uriKey, lang);
	}
	
	private String getAlias(Object base, String uriKey, Object lang)
	{
		return fieldAsAlias(getMetaDto(base, uriKey), lang);
	}
	
	public String getField(String table, Object lang)
	{
		return fieldAsAlias(getDto(table), lang);
	}
	
	private Map<String, String> getFields(String table, String[] arr, Object lang)
	{
		Map<String, String> map = new HashMap<>();
		if (arr != null)
		{
			Map<String, String> dto = getDto(table);
			for (String key : arr)
			{
				if (dto.containsKey(key)) map.put(key, i18n(dto, key, lang));				
			}
		}
		return map;
	}
	
	/**
	 * Dictionary for one table, read from Redis under "m." plus the table or built from its GMETA
	 * rows and cached with Const.TEN_HH. A table with no metadata throws in getDto(List) before
	 * anything is cached.
	 */
	Map<String, String> getDto(String table)
	{
		String rk = "m." + table;
		Map<String, String> dto = redis.hmget(rk);
		if (dto == null)
		{
			dto = getDto(getTableMeta(table));
			redis.hmset(rk, dto, Const.TEN_HH);
		}

		return dto;
	}

	/**
	 * Dictionary for a select list named by uriKey. In custom-column mode the cache key includes
	 * base, and the aliases come from the FIELD rows for that uri in fieldSort order; otherwise
	 * they come from the configuration parameter uriKey. Either way the metadata itself is read
	 * from GMETA.
	 */
	Map<String, String> getMetaDto(Object base, String uriKey)
	{
		boolean isCustom = ConfUtil.IS_CUSTOM_COLS;
		String rk = "m." + (isCustom ? base : "") + uriKey;
		Map<String, String> dto = redis.hmget(rk);
		if (dto == null)
		{
			if (isCustom)
			{
				dto = getDto(getMeta(getFieldList(base, uriKey)));
			} else
			{
				dto = getDto(getMeta(uriKey));
			}
			redis.hmset(rk, dto, Const.TEN_HH);
		}
		return dto;
	}
	
	/**
	 * FIELD rows for uriKey in ascending fieldSort, which decide which aliases a custom select
	 * list holds and in what order.
	 */
	public List<Map<String, String>> getFieldList(Object base, String uriKey)
	{
		Map<String, Object> where = new HashMap<>();
		where.put("fieldUri", uriKey);
		
		Map<String, String> order = new HashMap<>();
		order.put("fieldSort", "ASC");
		
		return findList(base, "FIELD", null, where, order);
	}

	/**
	 * Flattens metadata rows into the dictionary: alias to field, plus alias!t and alias!p entries
	 * for every row and alias!i only when i18n is "1". Rows sharing an alias overwrite each other.
	 */
	private Map<String, String> getDto(List<Map<String, String>> metaList)
	{
		Map<String, String> dto = new HashMap<>();
		for (int i=0; i < metaList.size(); i++)
		{
			Map<String, String> meta = metaList.get(i);
			String alias = meta.get("alias");
			dto.put(alias, meta.get("field"));
			dto.put(alias+M_TYPE, meta.get(TYPE));
			dto.put(alias+M_PKEY, meta.get(PKEY));
			if ("1".equals(meta.get("i18n")))
			{
				dto.put(alias+M_I18N, meta.get("i18n"));
			}
		}
		
		if (dto.isEmpty()) throw new FailedException();
		
		return dto;
	}
	
	public List<Map<String, String>> getMeta(String uriKey)
	{
		String val = ConfUtil.getParam(uriKey);
		// An empty parameter passes null keys to dao.getMeta.
		String[] keys = val.length() == 0 ? null : val.split(",|;");
		return getMeta(keys);
	}
	
	/**
	 * Uses each row's fieldAlias as a metadata key, keeping FIELD order.
	 */
	private List<Map<String, String>> getMeta(List<Map<String, String>> fieldList)
	{
		String[] keys = new String[fieldList.size()];
		for (int i=0; i < fieldList.size(); i++)
		{
			keys[i] = fieldList.get(i).get("fieldAlias");
		}
		return getMeta(keys);
	}

	private List<Map<String, String>> getMeta(String[] keys)
	{
		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(null, META));
		map.put("alias", fieldAsAlias(gmeta, null));
		return dao.getMeta(map, keys);
	}

	public List<Map<String, String>> getMetaList(String table)
	{
		return getTableMeta(table);
	}
	
	/**
	 * Reads all GMETA rows whose META_TABLE equals table, ordered by META_SORT, selecting gmeta's
	 * columns under their short aliases.
	 */
	public List<Map<String, String>> getTableMeta(Object table)
	{
		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(null, META));
		map.put("alias", fieldAsAlias(gmeta, null));
		map.put(ORDER, META_SORT);
		
		Map<String, Object> cond = new HashMap<>();
		cond.put("META_TABLE=", table);

		return dao.findList(map, cond);
	}
	
	/**
	 * Qualifies a table name. On Postgres, a base ending in "." is treated as a schema and the
	 * result is just base plus table; any other base is a prefix, and the result is placed under
	 * ConfUtil.BASE_MAIN. Example with BASE_MAIN "m": base "s." gives "s.USER", base "t_" gives
	 * "m.t_USER", and null gives "m.USER". On other databases the base is simply prepended.
	 */
	public String getTable(Object base, String table)
	{
		if (utils.isPostgres())
		{
			if (base != null)
			{
				table = base + table;
				String db = String.valueOf(base);
				if (db.charAt(db.length() - 1) == '.') return table;
			}
			String[] keys = { ConfUtil.BASE_MAIN, table };
			return utils.join(keys, ".");
		} 
		
		return base == null ? table : base + table;
	}
	
	private String getTable(Map<String, String> params)
	{
		return params == null ? null : params.get("table");
	}
	
	private <T> Object getBase(Map<String, T> params)
	{
		return params == null ? null : params.get("base");
	}

	public int getMaxCode(Object base, String table, String field)
	{
		return getMaxCode(base, table, field, null);		
	}
	
	/**
	 * field is an alias, mapped to its column through the table's dictionary.
	 */
	public int getMaxCode(Object base, String table, String field, Map<String, Object> where)
	{
		Map<String, String> dto = getDto(table);
		Map<String, String> map = new HashMap<>();
		map.put("table", getTable(base, table));
		map.put("field", dto.get(field));
		return dao.getMaxCode(map, setCondition(dto, where, null));
	}
	
	/**
	 * keys are restricted to known aliases and mapped to their columns; unknown keys are dropped,
	 * and a null keys array gives an empty map.
	 */
	public List<Map<String, String>> groupCount(Object base, String table, String[] keys, Map<String, Object> where)
	{
		Map<String, String> dto = getDto(table);
		Map<String, String> map = getFields(table, keys, null);
		table = getTable(base, table);
		return dao.groupCount(table, map, setCondition(dto, where, null));
	}
	
}
