/*
 * Collects stateless helpers shared by the services. They build the status maps that controllers
 * return and read the parsed params and user left on the request. They also do fastjson
 * conversions that fall back to empty containers instead of throwing, run emptiness and pattern
 * checks, and build tree ids. Results are plain HashMaps keyed by Const.STS and Const.INFO, and
 * isSuccess reads them back.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Const;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

import com.alibaba.fastjson.JSON;

/**
 * 公共工具：返回结果、请求参数、JSON转换、校验
 */
@Service
public class UtilsService {

    /**
     * 返回结果
     * @param status 1/成功 0/失败 2/参数无效 3/令牌无效 5/无权访问
     * @return
     */
    public Map<String, String> result(String status) {
        // Each call builds a new mutable map, so failed and success(Object) can add INFO without
        // touching a shared instance.
        Map<String, String> map = new HashMap<String, String>();
        map.put(Const.STS, status);
        return map;
    }

    public Map<String, String> result(boolean success) {
        return result(success ? Const.STR_1 : Const.STR_0);
    }

    public Map<String, String> success() {
        return result(true);
    }

    public Map<String, Object> success(Object info) {
        // Copies the string-valued success map into an Object-valued one, because INFO here may be
        // any object, such as a list of rows.
        Map<String, Object> map = new HashMap<String, Object>(success());
        map.put(Const.INFO, info);
        return map;
    }

    public Map<String, String> failed(String info) {
        Map<String, String> map = result(false);
        map.put(Const.INFO, info);
        return map;
    }

    public <T> boolean isSuccess(Map<String, T> result) {
        // A null result, or one whose status is anything other than "1" (including "2", "3" or
        // "5"), counts as not successful.
        return result != null && Const.STR_1.equals(result.get(Const.STS));
    }

    /**
     * 请求参数(ThirdService设置的json属性)
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> jsonParams(HttpServletRequest req) {
        Object json = req.getAttribute(Const.JSON);
        // When the attribute is absent a fresh empty map is returned, so values put into it are
        // not stored on the request.
        return json == null ? new HashMap<String, Object>() : (Map<String, Object>) json;
    }

    /**
     * 当前用户信息(ThirdService设置的user属性)
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> userSelf(HttpServletRequest req) {
        Object user = req.getAttribute("user");
        return user == null ? new HashMap<String, Object>() : (Map<String, Object>) user;
    }

    /**
     * 去掉上下文路径的请求路径，以“/”开头
     */
    public String getRequestURI(HttpServletRequest req) {
        // Example: context path "/app" and URI "/app/t/list" give "/t/list"; with the root context
        // the URI comes back as is.
        return req.getRequestURI().substring(req.getContextPath().length());
    }

    public String getLocale(HttpServletRequest req) {
        // Only the language part of the request locale is returned, e.g. "zh" for zh_CN.
        return req.getLocale().getLanguage();
    }

    @SuppressWarnings("unchecked")
    public <T> Map<String, T> json2Map(String json) {
        try {
            // A parse error, or a parse that yields null, falls through to an empty map, so
            // callers never get null.
            Map<String, T> map = (Map<String, T>) JSON.parseObject(json);
            if (map != null) return map;
        } catch (Exception e) {
            // 非JSON返回空
        }
        return new HashMap<String, T>();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<Map<String, Object>> json2List(String json) {
        try {
            // Invalid JSON gives an empty list instead of null or an exception.
            List list = JSON.parseArray(json);
            if (list != null) return list;
        } catch (Exception e) {
            // 非JSON返回空
        }
        return new ArrayList<Map<String, Object>>();
    }

    /**
     * 转为字符串值的Map(非字符串值转为JSON)
     */
    public Map<String, String> obj2Map(Object obj) {
        Map<String, String> map = new HashMap<String, String>();
        if (obj instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
                Object val = e.getValue();
                // Keys are stringified with String.valueOf and string values kept as they are,
                // while other values become JSON text: {"n":3,"t":[1]} gives n to "3" and t to
                // "[1]". Any non-map input yields an empty map.
                map.put(String.valueOf(e.getKey()), val instanceof String ? (String) val : obj2Str(val));
            }
        }
        return map;
    }

    public String obj2Str(Object obj) {
        return JSON.toJSONString(obj);
    }

    public boolean isEmpty(Object obj) {
        if (obj == null) return true;
        if (obj instanceof CharSequence) return ((CharSequence) obj).length() == 0;
        if (obj instanceof Map) return ((Map<?, ?>) obj).isEmpty();
        if (obj instanceof Collection) return ((Collection<?>) obj).isEmpty();
        // An array counts as empty only at length zero; any other object, such as a number, is
        // never empty.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public boolean isMatch(String str, String regex) {
        // matches needs the whole string to fit, so isInteger accepts "-12" but rejects "+1",
        // "1.0" and ""; null is always false.
        return str != null && str.matches(regex);
    }

    public boolean isInteger(String str) {
        return isMatch(str, "-?\\d+");
    }

    /**
     * 参数齐全(值可以为空)
     */
    public boolean availParams(Map<?, ?> params, String[] keys) {
        for (String key : keys) {
            // Only the presence of a key is checked, so a key mapped to null or to an empty string
            // still passes, and an empty keys array always passes.
            if (!params.containsKey(key)) return false;
        }
        return true;
    }

    public boolean findIn(String[] arr, Object val) {
        for (String str : arr) {
            // The comparison uses String.equals, so a non-string val such as Integer 1 never
            // matches "1".
            if (str.equals(val)) return true;
        }
        return false;
    }

    public String arr2Str(Object[] arr) {
        return join(arr, "");
    }

    public String join(Object[] arr, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            // The separator goes only between elements: {a,b,c} with "," gives "a,b,c", and an
            // empty array gives "".
            if (i > 0) sb.append(sep);
            sb.append(arr[i]);
        }
        return sb.toString();
    }

    public Map<String, String> list2Map(List<Map<String, String>> list, String key, String val) {
        Map<String, String> map = new HashMap<String, String>();
        for (Map<String, String> item : list) {
            // If several items share a key value the last one wins, and rows lacking the key are
            // stored under null.
            map.put(item.get(key), item.get(val));
        }
        return map;
    }

    /**
     * JSON字段成员条件，例如：json_extract({field},'$.key') =
     */
    public String jsonExt(String field, String key) {
        // Example: jsonExt("attr", "lang") returns json_extract({attr},'$.lang') =, a cond key
        // ending in its operator as AolaiDao expects, with the field left in braces.
        return "json_extract({" + field + "},'$." + key + "') =";
    }

    public boolean isPostgres() {
        // A missing jdbc.url setting reads as an empty string, so the result is false then.
        return ConfUtil.getConf("jdbc.url").startsWith("jdbc:postgresql");
    }

    /**
     * 生成新的子节点ID：父节点ID + 同级未用的最小序号(tierW位)
     */
    public String newLeafId(Object pid, List<Map<String, String>> list, String idKey, int tierW) {
        Set<Integer> used = new HashSet<Integer>();
        for (Map<String, String> item : list) {
            String id = item.get(idKey);
            // The last tierW characters of each sibling id are its sequence number; an id shorter
            // than tierW throws from substring.
            used.add(Integer.valueOf(id.substring(id.length() - tierW)));
        }
        int n = 1;
        while (used.contains(n)) n++;
        String leaf = String.format("%0" + tierW + "d", n);
        // Pid "0" marks a top-level node, whose id is the bare leaf; continuing the example, pid
        // "01" and leaf "02" give "0102".
        return Const.STR_0.equals(pid) ? leaf : pid + leaf;
    }
}
