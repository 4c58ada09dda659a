/*
 * Loads the application configuration once, when the class is first initialized, and publishes it
 * as public static fields and key constants for other code. A static block first decides the
 * source: if the "config" bundle has a non-empty app.gconf value, a map fetched from the
 * gconfService bean replaces the bundle for every getConf lookup; otherwise the "config" bundle is
 * read. The other fields are then filled from getConf. The "params" and "valid" bundles are always
 * read directly, through getParam and getValid.
 */
package cn.ps1.aolai.utils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfUtil {

    private static Logger LOG = LoggerFactory.getLogger(ConfUtil.class);

    /**
     * ResourceBundle.getBundle throws MissingResourceException when a bundle is absent, so each of
     * these three bundles must exist or class initialization fails.
     */
    private static ResourceBundle CONF = ResourceBundle.getBundle("config");
    private static ResourceBundle PARAM = ResourceBundle.getBundle("params");
    private static ResourceBundle VALID = ResourceBundle.getBundle("valid");

    /**
     * Filled only by initAppConf, which replaces the whole map when appGconf returns a non-null
     * result; otherwise it stays empty.
     */
    public static Map<String,String> GCONG = new HashMap<>();

    public static final String PUB_KEY = "pubk";
    public static final String PRI_KEY = "prik";
    public static final String JSONSTR = "jsonstr";
    public static final String APPCODE = "appCode";
    public static final String IPADDR = "ipaddr";
    public static final String TICKET = "ticket";
    public static final String TOKEN = "token";
    public static final String CERT_K = "k";

    /**
     * This is a regex for String.split, so both separators work: "ZH;EN" and "ZH,EN" each give
     * ["ZH","EN"].
     */
    public static final String COMMA = ",|;";
    public static final String TRACEID = "traceId";
    public static final String CERTID = "certId";
    public static final String COMPID = "compId";
    public static final String USERID = "userId";

    public static final String DUPL_NAME = "duplicateName";
    public static final String CANT_REMOVE = "cantRemove";
    public static final String CANT_UPDATE = "cantUpdate";
    public static final String OVER_COUNTS = "overCounts";

    /**
     * Chooses the source for both getConf overloads. Its initializer runs before the static block
     * because static initializers run in textual order.
     */
    private static boolean usingGconf = false;
    public static String  APP_KEY = "";
    public static String  ENC_KEY = "";
    public static String APP_CODE = "";
    public static String APP_CORE = "";
    public static String APP_MAIN = "";
    public static String[] APP_SPEC = {};
    public static String BASE_DBID = "";
    public static String BASE_DOT = "";
    public static String BASE_NAME = "";
    public static String BASE_MAIN = "";
    public static String[] I18N_LOCALES = {};
    public static String SSO_URL = "";
    public static String VALID_MUST = "";
    public static String LIMIT_ROWS = "";

    public static int HTTP_TIMEOUT = 120000;
    public static int CACHE_TIME = Const.TWO_HH;

    public static boolean API_PERMIT = false;
    public static boolean IS_TRACKING = false;
    public static boolean IS_API_OPEN = false;
    public static boolean IS_ENC_RESP = false;
    public static boolean IS_LOG_RESP = false;
    public static int IS_LOG_ARGS = 0;
    public static boolean IS_ENC_OMIT = false;
    public static boolean IS_MULTI_LOGIN = false;
    public static boolean IS_CUSTOM_COLS = false;

    /**
     * The leading space stays when the static block appends to it, so the default becomes "
     * regexp", and RLIKE becomes " rlike".
     */
    public static String REGEXP = " ";
    public static String RLIKE = " ";
    public static String[] SQL_EXPR = {"=",">","<",">=","<=","<>","!=","regexp","rlike","is","not","null","and","or","like","in","(",")","between","length(","json_extract("};
    static {
        // This must run before any getConf call, because it sets usingGconf, which decides whether
        // the later lookups read the fetched map or the bundle.
        initAppConf();
        APP_CODE = getConf("app.code");
        APP_KEY = getConf("app.key");
        ENC_KEY = Digest.md5(APP_KEY);
        APP_CORE = getConf("app.core");
        APP_MAIN = getConf("app.main");
        // With app.spec unset, "".split(":") returns one empty string rather than an empty array.
        APP_SPEC = getConf("app.spec").split(":");

        BASE_DBID = getConf("base.dbid",   "baseId");
        BASE_DOT  = getConf("base.dot",    ".");
        BASE_NAME = getConf("base.name");
        BASE_MAIN = getConf("base.main",   "public");
        I18N_LOCALES = getConf("i18n.locales", "ZH,EN").split(COMMA);

        SSO_URL  = getConf("sso.url");
        VALID_MUST = getConf("valid.must");
        LIMIT_ROWS = getConf("limit.rows");
        // This replaces the field initializer: with http.timeout unset the value is 90000, not
        // 120000. A non-numeric value throws NumberFormatException and aborts class
        // initialization.
        HTTP_TIMEOUT = Integer.parseInt(getConf("http.timeout", "90000"));
        String conf = getConf("cache.time");
        // When cache.time is empty, CACHE_TIME keeps Const.TWO_HH, which is 7200.
        if (conf.length() > 0) CACHE_TIME = Integer.parseInt(conf);
        // Each of these flags is true for any non-empty value, so even "false" or "0" turns it on.
        API_PERMIT = getConf("api.permit").length() > 0;
        IS_TRACKING = getConf("app.trace").length() > 0;
        IS_API_OPEN = getConf("api.open").length() > 0;
        IS_ENC_RESP = getConf("enc.resp").length() > 0;
        IS_LOG_RESP = getConf("log.resp").length() > 0;
        IS_LOG_ARGS = Integer.parseInt(getConf("log.args", "0"));
        IS_ENC_OMIT = getConf("enc.omit").length() > 0;
        IS_MULTI_LOGIN = getConf("multi.login").length() > 0;
        IS_CUSTOM_COLS = getConf("cols.custom").length() > 0;

        REGEXP += getConf("sql.regexp", "regexp");
        RLIKE  += getConf("sql.rlike",  "rlike");
        conf = getConf("sql.expr");
        // A non-empty sql.expr replaces the whole default list rather than adding to it.
        if (conf.length() > 0) SQL_EXPR = conf.split(COMMA);
    }
    private static void initAppConf(){
        // 应用配置通过gconfService获取，配置项app.gconf的值作为appGconf方法的参数
        String args = getConf("app.gconf");
        usingGconf = args.length() > 0;
        if (usingGconf) {
            // The app.gconf value is passed as the single argument to appGconf on the gconfService
            // bean.
            Object res = invoke(null, "appGconf", args);
            // A null result, from a failed call or a method that returned null, falls back to
            // reading the bundle.
            if (res == null) {
                usingGconf = false;
            } else {
                GCONG = (Map<String, String>) res;
            }
        }
    }

    /**
     * 获取业务应用配置(SpringBean必须采用：gconfService)
     * @param key
     * @return
     */
    private static String appConf(String key) {return appConf(key, "");}
    /**
     * In gconf mode a key that is absent from the map yields def; the bundle is never consulted as
     * a fallback.
     */
    private static String appConf(String key, String def) {
        String val = GCONG.get(key);
        return val == null ? def : val;
    }

    /**
     * 反射调用方法
     * @param bean 为空调用：gconfService
     * @param method 方法名称
     * @param args 参数
     * @return
     */
    public static Object invoke(Object bean, String method, Object args) {
        // getMethod only finds a public method with exactly one Object parameter. Any exception,
        // including a missing bean or method, is logged and null is returned.
        try {
            if (bean == null) bean = SpringContext.getBean("gconfService");
            Method m = bean.getClass().getMethod(method, Object.class);
            return m.invoke(bean, args);
        } catch (Exception e) {
            LOG.error("invoke....{}({})", method, args);
        }
        return null;
    }

    /**
     * 获取主配置文件配置项(没配置将返回默认值或空)
     * @param key
     * @return
     */
    public static String getConf(String key, String def) {
        return usingGconf ? appConf(key, def) : getProp(CONF, key, def);
    }
    public static String getConf(String key) {
        return usingGconf ? appConf(key) : getProp(CONF, key, "");
    }

    /**
     * 获取可配置常量参数，例如：校验错误提示语
     * @param key
     * @return
     */
    public static String getParam(String key) {return getProp(PARAM, key, "");}

    /**
     * 获取URL校验参数(没配置将返回空)
     * @param key
     * @return
     */
    public static String getValid(String key) {return getProp(VALID, key, "");}

    /**
     * @param rb
     * @param key
     * @param def
     * @return
     */
    private static String getProp(ResourceBundle rb, String key, String def) {
        // getString throws MissingResourceException for an absent key; it is caught here and def
        // is returned, so callers never see the exception.
        try {
            return rb.getString(key);
        } catch (Exception e) {
            LOG.debug("getProp...{}", e.getMessage());
            return def;
        }
    }
}
