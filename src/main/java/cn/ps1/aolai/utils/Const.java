/*
 * Holds shared constants: short string keys and values, SQL-related fragments, date format
 * patterns, fixed durations, and short key prefixes. ConfUtil uses TWO_HH as the default for
 * CACHE_TIME.
 */
package cn.ps1.aolai.utils;

public class Const {

    public static final String UTF8 = "UTF-8";
    public static final String INFO = "info";
    public static final String BASE = "base";
    public static final String JSON = "json";
    public static final String I18N = "i18n";
    public static final String LIKE = "like";
    public static final String TABLE = "table";
    public static final String ALIAS = "alias";
    public static final String FIELD = "field";
    public static final String LIMIT = "limit";
    public static final String STS = "status";
    public static final String STR_0 = "0";
    public static final String STR_1 = "1";
    public static final String STR_2 = "2";
    /**
     * The value includes its single quotes, for places where a quoted literal is needed rather
     * than the bare "1" of STR_1.
     */
    public static final String VAL_1 = "'1'";
    public static final String COLON = ":";
    public static final String COMMA = ",";
    public static final String DOT = ".";
    public static final String EQU = "=";
    public static final String NEQ = "!=";
    public static final String ALL = "all";

    /**
     * These are SimpleDateFormat-style patterns: DAY gives eight digits in year, month, day order,
     * and MSEC adds milliseconds to DTF.
     */
    public static final String MON = "yyyyMM";
    public static final String DAY = "yyyyMMdd";
    public static final String SDF = "yyyy-MM-dd";
    public static final String DTF = "yyyy-MM-dd HH:mm:ss";
    public static final String MSEC = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Each value is a product of 60, so ONE_DD is 60*60*24 = 86400 and TEN_MM is 60*10 = 600.
     */
    public static final int ONE_DD = 60*60*24;
    public static final int TEN_HH = 60*60*10;
    public static final int TWO_HH = 60*60*2;
    public static final int ONE_HH = 60*60;
    public static final int TEN_MM = 60*10;
    public static final int TWO_MM = 60*2;
    public static final int ONE_MM = 60*1;

    /**
     * Each prefix is one character followed by a dot, and each is distinct from the others.
     */
    public static final String RDS_APPID = "a.";
    public static final String RDS_BASE = "b.";
    public static final String RDS_COMP = "c.";
    public static final String RDS_DENY = "d.";
    public static final String RDS_FLAG = "f.";
    public static final String RDS_CERT = "k.";
    /**
     * This is the only uppercase prefix; keys that are compared case-sensitively keep it distinct
     * from a lowercase "l.".
     */
    public static final String RDS_LOSS = "L.";
    public static final String RDS_ADDR = "i.";
    public static final String RDS_META = "m.";
    public static final String RDS_ORGN = "o.";
    public static final String RDS_PAGE = "p.";
    public static final String RDS_ROLE = "r.";
    public static final String RDS_TOKEN = "t.";
    public static final String RDS_USER = "u.";
    public static final String RDS_CODE = "v.";
}
