/*
 * Authenticates incoming requests and prepares their parameters for later handlers. verifySecret
 * handles requests without a login token: it accepts a configured plain app key, an API ticket
 * whose SM4 key is cached under "a.", or an SM2-encrypted body whose private key comes from
 * RedisService.getCertKey. authAccess handles token requests: it loads the cached user,
 * SM4-decrypts the body with the token's certId, checks app or role permissions against Redis
 * caches filled from the ACTION table, and validates required parameters and the database id. Both
 * paths end in setReqAttr, which stores the parameter map as the "json" request attribute.
 * Failures in authAccess write a JSON status body and return false.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Const;
import cn.ps1.aolai.utils.Digest;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 第三方服务
 *  - verifySecret 调用证书校验
 *  - authAccess 权限校验
 *  - thirdLogin 第三方逻辑实现
 */
@Service
public class ThirdService {

    private static Logger LOG = LoggerFactory.getLogger(ThirdService.class);

    /**
     * aolai supplies the ACTION query and role lookup, redis the token, user, role and key caches,
     * and utils the JSON and request helpers.
     */
    @Autowired
    private AolaiService aolai;

    @Autowired
    private RedisService redis;

    @Autowired
    private UtilsService utils;

    /**
     * 第三方自定义登录
     * @param req 请求实例
     * @param rsp 返回实例
     * @param cookies Cookie内容
     * @return true 自定义实现
     */
    public boolean thirdLogin(HttpServletRequest req, HttpServletResponse rsp, Map<String, String> cookies) {
        boolean result = false;
        if(cookies.containsKey("bindId") && cookies.containsKey("userId")) {
            //可通过redis或者直接select数据库方式检测是否绑定过
        }

        return result;
    }

    /**
     * 校验APP密钥
     * @param appKey APP密钥
     * @return
     */
    private boolean verifyAppKey(String appKey) {
        // An empty APP_KEY turns off the plain path entirely, even for a matching ENC_KEY. A null
        // appKey never matches.
        return ConfUtil.APP_KEY.length() > 0 && (ConfUtil.APP_KEY.equals(appKey) || ConfUtil.ENC_KEY.equals(appKey));
    }


    /**
     * 调用证书校验
     * @param req 请求对象
     * @return true/明文请求
     */
    public boolean verifySecret(HttpServletRequest req){
        String json = req.getParameter("jsonstr");
        String appKey = req.getParameter("k");
        // A valid app key wins before any ticket is checked. With no jsonstr it passes without
        // setting the "json" attribute.
        if(this.verifyAppKey(appKey)) { // 【明文】APP密钥校验
            if(json == null) return true;
            return this.setReqAttr(req, utils.json2Map(json));
        }
        String ticket = req.getParameter("ticket");// API证书校验
        if(ticket != null) return this.verifyApiKey(req, json, ticket);

        // appCode may be a ticket or a public key issued by RedisService.getSm2PubKey. If no key
        // is found or decryption fails, the method logs a warning and returns false.
        if(appKey == null) return false;
        // SM2非对称加密
        String priKey = redis.getCertKey(appKey);
        if(priKey != null && json != null) {
            json = Digest.sm2Decrypt(json, priKey);
            if(json != null) {
                return this.setReqAttr(req, utils.json2Map(json));
            }
        }
        LOG.warn("Auth failed > {}", appKey);
        return false;
    }

    /**
     * API证书校验
     * @param req 请求对象
     * @param json json串
     * @param ticket 调用方票据
     * @return true/通过
     */
    private boolean verifyApiKey(HttpServletRequest req, String json, String ticket) {
        // Ticket requests need the API switch on and a body. The SM4 key comes from the "a." cache
        // or, on a miss, from the appCert handler run through ConfUtil.invoke, and is then cached
        // for the sec parameter or CACHE_TIME.
        if(!ConfUtil.IS_API_OPEN || json == null) return false;

        String spec = redis.get("a."+ticket);
        if(spec == null) {
            Object res = ConfUtil.invoke(null, "appCert", ticket);
            Map<String, String> cert = utils.obj2Map(res);
            spec = cert.get("certKey");
            if(spec == null) return false;
            int sec = this.getSecond(req.getParameter("sec"));
            redis.set("a."+ticket, spec, sec);
        }
        json = Digest.sm4Decrypt(json, spec);
        Map<String, Object> params = utils.json2Map(json);
        // An empty decrypted map is rejected here, so this path never falls back to request
        // parameters in setReqAttr.
        if(params.isEmpty()) return false;
        return this.setReqAttr(req, params);
    }


    /**
     * 设置请求参数
     * @param req 请求对象
     * @param params 请求参数
     * @return true/成功
     */
    private boolean setReqAttr(HttpServletRequest req, Map<String, Object> params) {
        // An empty map means there was no usable body, so the plain request parameters are copied
        // in as strings.
        if(params.isEmpty()) {
            final Enumeration<String> names = req.getParameterNames();
            while (names.hasMoreElements()) {
                String key = names.nextElement();
                params.put(key, req.getParameter(key));
            }
        }
        // Any incoming base value is discarded. base is rebuilt only from a dbid made of word
        // characters: dbid "12" gives BASE_NAME + "12" + BASE_DOT, while a value containing a dot
        // or a space leaves base unset.
        params.remove("base");
        Object dbid = params.get(ConfUtil.BASE_DBID);
        if(dbid != null && Pattern.matches("\\w+", String.valueOf(dbid))) {
            String base = ConfUtil.BASE_NAME + dbid;
            params.put("base", base + ConfUtil.BASE_DOT);
        }
        // An i18n value outside I18N_LOCALES is replaced by the user's userLang, or by the request
        // locale in upper case when userLang is empty.
        if(!utils.findIn(ConfUtil.I18N_LOCALES, params.get("i18n"))) {
            params.put("i18n", this.getUserLang(req));
        }
        req.setAttribute("json", params);
        LOG.debug("setReqAttr...{}", params);
        return true;
    }


    /**
     * 获取当前用户浏览器语言
     * @param req 请求实例
     * @return
     */
    private String getUserLang(HttpServletRequest req) {
        Map<String, Object> user = utils.userSelf(req);
        String lang = (String) user.get("userLang");
        if(utils.isEmpty(lang)) {
            lang = utils.getLocale(req).toUpperCase();
        }
        return lang;
    }


    /**
     * 权限管理入口
     * 1. 业务逻辑
     * 2. 菜单权限
     * 3. 缓存命中
     * 4. 逻辑绕行
     * @param req 请求对象
     * @param rsp 返回对象
     * @param token 认证令牌
     * @return true/验证成功
     */
    public boolean authAccess(HttpServletRequest req, HttpServletResponse rsp, Map<String, String> token) throws Exception {
        //【用户缓存】加载
        final String userId = token.get("userId");
        // getUserInfo renews the user TTL on a hit. On a miss the token is deleted too, so the
        // client must log in again, and status "3" is written.
        final Map<String, String> user = redis.getUserInfo(userId);
        if(user == null) { // 用户缓存不存在
            redis.clearToken(token);
            return invlidToken(rsp);
        }

        //【证书校验】SM4解密
        final String spec = token.get("certId");
        // decryptParams sets user, userId and certId as request attributes before decrypting, so
        // they stay set even when it returns null and status "3" follows.
        final Map<String, Object> params = this.decryptParams(req, user, spec);
        if(params == null) {
            return invlidToken(rsp);
        }

        //【菜单权限】校验
        final Object appCode = params.get("appCode");
        final String srvApp = ConfUtil.APP_CODE;
        final String uri = utils.getRequestURI(req);
        // With no appCode and APP_CODE configured, appCode is filled in and the user's "r." role
        // hash must list the uri. With no APP_CODE, no permission check runs.
        if(utils.isEmpty(appCode)) { //【内部应用】匹配
            if(srvApp.length() > 0) {
                params.put("appCode", srvApp);
                final String role = this.trustedRole(params, user, uri);
                LOG.debug("trustedRole...{}", role);
                if(utils.isEmpty(role)) {
                    return denyAccess(rsp);
                }
            }
        } else if(!this.havePermit(srvApp, String.valueOf(appCode), uri)) {
            // An appCode sent by the caller is checked against the actions this service grants to
            // that app.
            return denyAccess(rsp);
        }

        //【评估参数】拒绝非法访问
        LOG.debug("request from {}.{}", uri, params);
        // Validation rules are looked up with the first character of uri removed.
        if(!this.checkParams(params, uri.substring(1))) return invlidParams(rsp);

        //【数据库引】SaaS版本验证
        String dbKey = ConfUtil.BASE_DBID;
        // When the user's cached userBase names a database id for this service that is neither
        // empty nor "0", the BASE_DBID parameter must equal that String, otherwise status "2" is
        // written.
        if(srvApp.length() > 0 && params.containsKey(dbKey)) {
            Map<String, String> userBase = utils.json2Map(user.get("userBase"));
            String dbid = userBase.get(srvApp);
            if(!utils.isEmpty(dbid) && !"0".equals(dbid) && !dbid.equals(params.get(dbKey))) {
                return invlidParams(rsp);
            }
        }
        return this.setReqAttr(req, params);
    }


    /**
     * 解密请求参数
     * @param req 请求对象
     * @param user 用户信息
     * @param spec 调用方证书
     * @return 请求参数
     */
    private Map<String, Object> decryptParams(HttpServletRequest req, Map<String, String> user, String spec) {
        req.setAttribute("user", user);
        req.setAttribute("userId", user.get("userId"));
        req.setAttribute("certId", spec);

        //【加密判定】请求数据
        String jsonStr = req.getParameter("jsonstr");
        return this.decryptParams(jsonStr, spec);
    }

    /**
     * 解密请求参数
     * @param jsonStr 请求参数密文
     * @param spec 调用方证书
     * @return 请求参数
     */
    private Map<String, Object> decryptParams(String jsonStr, String spec) {
        // With IS_ENC_OMIT set, or with an empty body, the string is parsed as plain JSON. A
        // failed SM4 decryption returns null.
        if(!ConfUtil.IS_ENC_OMIT && !utils.isEmpty(jsonStr)){
            LOG.debug("decryptParams...{}", jsonStr);
            jsonStr = Digest.sm4Decrypt(jsonStr, spec);
            if(jsonStr == null) return null;
        }
        return utils.json2Map(jsonStr);
    }

    /**
     * 验证请求参数
     * @param params 参数Map
     * @param uri 请求Uri
     * @return
     */
    private boolean checkParams(Map<?, ?> params, String uri) {
        String valid = ConfUtil.getValid(uri);
        // VALID_MUST is joined to the uri's own rules, with a comma added only when both exist.
        // For example "userId" and "name;age" give "userId,name;age", which splits into three
        // keys. When both are empty the check passes.
        String keys = ConfUtil.VALID_MUST + (ConfUtil.VALID_MUST.isEmpty() || valid.isEmpty() ? "" : ",") + valid;
        String[] keyArr = keys.split(",|;");
        return (keys.length() == 0 || utils.availParams(params, keyArr));
    }


    /**
     * 校验APP授权操作
     * 1. APP未做划分
     * 2. 授权应用列表
     * @param srvApp 配置的服务应用
     * @param appCode 请求调用的应用
     * @param uri 请求操作
     * @return true/授权操作
     */
    private boolean havePermit(String srvApp, String appCode, String uri){
        // With no APP_CODE configured, every appCode is allowed.
        if(srvApp.length() == 0) { //【内部调用】业务完全隔离
            return true;
        }
        final String[] rks = new String[]{"a.", srvApp, ".", appCode};
        final String rk = utils.arr2Str(rks); //rds_key
        // Allowed uris per app pair are cached as the hash "a.<srvApp>.<appCode>" for Const.TWO_HH
        // seconds. An empty result is not cached, so each denied request runs the query again.
        Map<String, String> permit = redis.hmget(rk);
        if(permit == null) {
            permit = getActionPermit(srvApp, appCode);
            LOG.debug("permit...{}", permit);
            if(permit.isEmpty()) return false;
            redis.hmset(rk, permit, Const.TWO_HH);
        }
        LOG.debug("havePermit={}",permit);
        return permit.containsKey(uri);
    }

    /**
     * 获取APP授权分组
     * @param srvApp 发送方
     * @param appCode 请求方
     * @return
     */
    private Map<String,String> getActionPermit(String srvApp, String appCode) {
        Map<String, Object> where = new HashMap<String, Object>();
        where.put("actApp", srvApp);
        where.put("actMark", "0");
        where.put("actState", "1");
        // With API_PERMIT on, a raw condition on actPermit is added: NULL, or the utils.jsonExt
        // expressions for appCode and for "all". Its two {} placeholders are bound to the two
        // values.
        if(ConfUtil.API_PERMIT) {
            String[] values =  { "'1'", "'1'" };
            String[] arr = { "({", "actPermit", "} is NULL OR ", utils.jsonExt("actPermit", appCode), "{} OR ", utils.jsonExt("actPermit", "all"), "{})"};
            where.put(utils.arr2Str(arr), values);
        }
        LOG.debug("getActionList...{}", where);
        List<Map<String, String>> list = aolai.findList("ACTION", where);
        // The map is keyed by actUri, which havePermit tests with containsKey.
        return utils.list2Map(list, "actUri", "actState");
    }

    /**
     *  评估请求权限
     * @param params 参数Map
     * @param user 用户信息
     * @param uri 请求Uri
     * @return
     */
    private String trustedRole(Map<String, Object> params, Map<String, String> user, String uri) {
        Map<String, Object> duty = aolai.getRoleParams(params, user);
        // The joined key must match the one setActionRole wrote. For example "app.c1.d1" reads
        // field uri of hash "r.app.c1.d1".
        Object[] keys = {params.get("appCode"), duty.get("compId"), duty.get("dutyId")};
        return redis.getActionRole(utils.join(keys, "."), uri);
    }


    /**
     * 请求参数无效
     * @param rsp
     * @return
     * @throws Exception
     */
    private boolean invlidParams(HttpServletResponse rsp) throws Exception {
        return invalidResult(rsp, "2");
    }

    /**
     * 令牌无效
     * @param rsp
     * @return
     * @throws Exception
     */
    public boolean invlidToken(HttpServletResponse rsp) throws Exception {
        return invalidResult(rsp, "3");
    }

    /**
     * 访问授权失败
     * @param rsp
     * @return
     * @throws Exception
     */
    private boolean denyAccess(HttpServletResponse rsp) throws Exception {
        return invalidResult(rsp, "5");
    }

    /**
     * 验证失败返回结果
     * @param rsp
     * @param status
     * @return
     * @throws Exception
     */
    private boolean invalidResult(HttpServletResponse rsp, String status) throws Exception {
        // The status is "2" for invalid parameters, "3" for an invalid token and "5" for denied
        // access. It is written as JSON from utils.result.
        rsp.setContentType("application/json;charset=UTF-8");
        rsp.setCharacterEncoding("UTF-8");
        PrintWriter out = rsp.getWriter();
        out.write(utils.obj2Str(utils.result(status)));
        out.flush();
        out.close();
        // Always returning false lets callers return this result directly as the access decision.
        return false;
    }


    /**
     * 获取有效期
     * @param sec
     * @return
     */
    private int getSecond(String sec) {
        // A value parsed to 0 or below makes RedisService.set cache the ticket key with no expiry.
        return utils.isInteger(sec) ? Integer.parseInt(sec) : ConfUtil.CACHE_TIME;
    }

}
