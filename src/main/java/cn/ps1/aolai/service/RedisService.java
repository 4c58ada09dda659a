/*
 * Wraps a sharded Jedis pool as the application's cache layer. Small generic primitives (set, get,
 * hash read and write, delete, expire, key scans) each borrow a connection, turn Redis errors into
 * a null or false result, and return the connection in a finally block. Key-prefixed stores sit on
 * top of them: token hashes under "t.", the single-login pointer under "k.", user hashes under
 * "u.", role action hashes under "r.", verification codes under "v.", per-address request history
 * under "d." and private keys under "a." and "p.". Reads of tokens, users and roles first call
 * expire, which renews the TTL to ConfUtil.CACHE_TIME and also reports whether the key exists, so
 * every successful read slides the expiry forward.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Const;
import cn.ps1.aolai.utils.Digest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPool;

/**
 * 服务缓存操作(Redis)
 *  - u.userId -> userProfile  用户缓存
 *  - t.token -> authToken  令牌缓存
 *  - k.userId -> token  用户登录
 *  - r.appCode.compId.dutyId -> actUri  操作缓存
 *  - a.ticket -> certKey  签名验证
 *  - p.pubKey -> certKey  证书私钥
 */
@Service
public class RedisService {

    private static Logger LOG = LoggerFactory.getLogger(RedisService.class);

    /**
     * Each primitive takes one ShardedJedis from this pool and hands it back through close, so a
     * connection is held for a single call only. hmset and hset borrow a second one inside expire.
     */
    @Autowired
    private ShardedJedisPool jedisPool;

    /**
     * 是否单用户登录
     * @return true 是
     */
    private boolean singleUser() {
        return !ConfUtil.IS_MULTI_LOGIN;
    }


    /**
     * 创建认证令牌
     * @param userId 用户ID
     * @param spec 证书
     * @return 令牌
     */
    public Map<String, String> newToken(String userId, String spec) {
        Map<String, String> token = new HashMap<String, String>();
        token.put("certId", spec);
        token.put("token", Digest.uuid8());
        token.put("userId", userId);
        // setToken must run while userId is still plain, because both the "t." hash and the "k."
        // pointer are built from this map.
        this.setToken(token);
        LOG.debug("newToken...{}", token);
        // Only the returned map is changed. The cached hash already holds the plain id, which
        // verifyToken reads back to build the "k." key.
        token.put("userId", Digest.sm4Encrypt(userId, spec));
        return token;
    }


    /**
     * 设置令牌缓存
     * @param token 认证令牌<br/>
     *     certId/用户证书 <br/>
     *     token/令牌ID <br/>
     *     userId/用户ID <br/>
     */
    public void setToken(Map<String, String> token) {
        final String uuid = token.get("token");
        this.hmset("t."+uuid, token, ConfUtil.CACHE_TIME);
        // In single-login mode "k.<userId>" holds only the newest token id, so writing it makes
        // every earlier token of that user fail verifyToken's comparison.
        if(this.singleUser()) {
            final String userId = token.get("userId");
            this.set("k."+userId, uuid, ConfUtil.CACHE_TIME);
        }
    }


    /**
     * 校验令牌
     * @param uuid 令牌标识
     * @return 令牌经校验返回,否则返回null
     */
    public Map<String, String> verifyToken(String uuid) {
        final String tid = "t." + uuid;
        Map<String, String> token = this.hmget(tid);

        // expire works as an existence check and also renews the token's TTL, so a token keeps
        // living while it keeps being verified. A missing or empty hash yields null from hmget and
        // ends here.
        if(token != null && this.expire(tid)) {
            if(!this.singleUser()) return token;

            final String uid = "k." + token.get("userId");
            // The user's pointer must still name this exact token, and its TTL is renewed along
            // with the token's so the two age alike. A token replaced by a later setToken for the
            // same user is rejected here.
            if(uuid.equals(this.get(uid)) && this.expire(uid)) {
                return token;
            } else {
                LOG.debug("> verifyToken...^rds_uuid");
            }
        }
        return null;
    }


    /**
     * 校验令牌
     * @param cookies Cookie内容
     * @return 令牌经校验返回,否则返回null
     */
    public Map<String, String> verifyToken(Map<String, String> cookies) {
        return verifyToken(cookies.get("token"));
    }


    /**
     * 校验验证码
     * @param mobile 手机号
     * @param vCode 验证码
     * @return
     */
    public boolean checkVCode(Object mobile, Object vCode) {
        // vCodeKey：【v.】 + mobile（手机号）+ vCode（验证码）
        return this.exists("v." + mobile + vCode);
    }

    /**
     * 设置验证码
     * @param mobile 手机号
     * @param vCode 验证码
     */
    public void setVCode(Object mobile, Object vCode) {
        // vCodeKey：【v.】 + mobile（手机号）+ vCode（验证码）
        String vcodeKey = "v." + mobile + vCode;
        // Presence alone is the check, since checkVCode only tests that the concatenated key
        // exists. Const.TEN_MM reaches setex as a lifetime in seconds.
        this.set(vcodeKey, "1", Const.TEN_MM);
    }

    /**
     * 清除令牌
     * @param token 认证令牌
     */
    public void clearToken(Map<String, String> token) {
        LOG.debug("clearToken...{}", token);
        // Only the "t." hash is removed and any "k." pointer is left to expire. verifyToken still
        // rejects the token because its hash is gone.
        this.del("t." + token.get("token"));
    }

    
    /**
     * 操作权限缓存
     * @param key 【r.】+ appCode + compId + dutyId 角色ID
     * @param actMap 【action: 0】授权操作列表
     */
    public void setActionRole(String key, Map<String, String> actMap) {
        this.hmset("r." + key, actMap, ConfUtil.CACHE_TIME);
    }


    /**
     * 获取授权缓存
     * @param key 【r.】+ appCode + compId + dutyId 角色ID
     * @param act 操作id
     * @return 授权内容
     */
    public String getActionRole(String key, String act) {
        final String rk = "r." + key; //rds_key
        // A missing role hash returns "", while a present hash without the act field returns null
        // from hget, so callers must handle both.
        return this.expire(rk) ? this.hget(rk, act) : "";
    }


    /**
     * 设置用户缓存
     * @param user 用户信息 <br/>
     *     userId/用户ID	userBase/数据源配置<br/>
     */
    public void setUserInfo(Map<String, String> user) {
        final String uid = "u." + user.get("userId");
        hmset(uid, user, ConfUtil.CACHE_TIME);
    }


    /**
     * 获取用户缓存
     * @param userId 用户ID
     * @return 用户信息<br/>
     *     userId/用户ID	userBase/数据源配置<br/>
     */
    public Map<String, String> getUserInfo(Object userId) {
        final String rdsKey = "u." + userId;
        // Returns null both when the user hash has expired and when it exists but is empty,
        // because hmget maps an empty hash to null. A hit also renews the TTL.
        return expire(rdsKey) ? hmget(rdsKey) : null;
    }

    /**
     * 设置键值对
     * @param key
     * @param val
     * @return
     */
    public boolean set(String key, String val) {
        // A lifetime of zero makes set store the value with no expiry.
        return this.set(key, val, 0);
    }

    /**
     * 设置键值对(带缓存时长)
     * @param key
     * @param val
     * @param sec
     * @return
     */
    public boolean set(String key, String val, int sec) {
        LOG.debug("set...{}={}", key, val);
        boolean result = true;
        ShardedJedis jedis = jedisPool.getResource();
        try {
            // setex stores the value and the TTL in one command. A sec of 0 or below falls through
            // to a plain set that never expires.
            if(sec > 0) jedis.setex(key, sec, val);
            else jedis.set(key, val);
        } catch (Exception e) {
            result = false;
            LOG.error(e.getMessage());
        } finally {
            this.close(jedis);
        }
        return result;
    }

    /**
     * 设置Hash表
     * @param key 缓存key
     * @param map 缓存内容
     * @return
     */
    public boolean hmset(String key, Map<String, String> map) {
        return this.hmset(key, map, 0);
    }

    /**
     * 设置Hash表
     * @param key 缓存key
     * @param map 缓存内容
     * @param sec 缓存时间(秒)
     * @return
     */
    public boolean hmset(String key, Map<String, String> map, int sec) {
        LOG.debug("hmset...{}={}", key, map);
        boolean result = true;
        ShardedJedis jedis = jedisPool.getResource();
        try {
            jedis.hmset(key, map);
            // The TTL is applied after the write through expire. If that step fails, the failure
            // is logged inside expire and result stays true.
            if(sec > 0) this.expire(key, sec);
        } catch (Exception e) {
            result = false;
            LOG.error("> hmset...{}", e.getMessage());
        } finally {
            this.close(jedis);
        }
        return result;
    }

    /**
     * 获取Hash表数据
     * @param key 缓存key
     * @return
     */
    public Map<String, String> hmget(String key) {
        Map<String, String> result = null;
        ShardedJedis jedis = jedisPool.getResource();
        try {
            result = jedis.hgetAll(key);
            // hgetAll gives an empty map for a missing key, so an empty map is turned into null.
            // verifyToken, isBlocked and ThirdService.havePermit all read null as absent.
            if(result != null && result.isEmpty()) result = null;
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            this.close(jedis);
        }
        LOG.debug("hmget...{}={}", key, result);
        return result;
    }

    /**
     * 获取Hash表指定项
     * @param key 缓存key
     * @param field 记录key
     * @return
     */
    public String hget(String key, String field) {
        String result = null;
        ShardedJedis jedis = jedisPool.getResource();
        try {
            result = jedis.hget(key, field);
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            this.close(jedis);
        }
        LOG.debug("hget...{}={}", key, result);
        return result;
    }

    /**
     * 设置Hash表单条记录
     * @param key 缓存key
     * @param field 记录key
     * @param val 记录内容
     * @return
     */
    public boolean hset(String key, String field, String val) {
        return this.hset(key, field, val, 0);
    }

    /**
     * 设置Hash表单条记录
     * @param key 缓存key
     * @param field 记录key
     * @param val 记录内容
     * @param sec 缓存时间(秒)
     * @return
     */
    public boolean hset(String key, String field, String val, int sec) {
        LOG.debug("hset...{}", key);
        boolean result = true;
        ShardedJedis jedis = jedisPool.getResource();
        try {
            jedis.hset(key, field, val);
            if(sec > 0) this.expire(key, sec);
        } catch (Exception e) {
            result = false;
            LOG.error(e.getMessage());
        } finally {
            this.close(jedis);
        }
        return result;
    }

    /**
     * 获取缓存内容
     * @param key 缓存key
     * @return
     */
    public String get(String key) {
        String result = null;
        ShardedJedis jedis = jedisPool.getResource();
        try {
            result = jedis.get(key);
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            close(jedis);
        }
        LOG.debug("get...{}={}", key, result);
        return result;
    }

    /**
     * 获取匹配的缓存key
     * @param pattern 匹配模式
     * @return
     */
    public List<String> getKeys(String pattern) {
        ShardedJedis jedis = jedisPool.getResource();
        // KEYS runs on every shard because sharding spreads keys across servers, and the results
        // are concatenated. Exceptions reach the caller after the connection is returned.
        Collection<Jedis> allShards = jedis.getAllShards();
        List<String> keyList = new ArrayList<String>();
        try {
            for(Jedis j : allShards) {
                Set<String> set = j.keys(pattern);
                keyList.addAll(set);
            }
        } finally {
            this.close(jedis);
        }
        return keyList;
    }

    /**
     * 删除缓存内容
     * @param key 缓存key
     * @return
     */
    public boolean del(String key) {
        Long count = 0L;
        ShardedJedis jedis = jedisPool.getResource();
        try {
            count = jedis.del(key);
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            this.close(jedis);
        }
        // A Redis error leaves count at 0, so false means either nothing was deleted or the call
        // failed.
        return count > 0;
    }

    /**
     * 删除缓存内容
     * @param pattern 匹配模式
     * @return
     */
    public boolean delKeys(String pattern) {
        ShardedJedis jedis = jedisPool.getResource();
        Collection<Jedis> allShards = jedis.getAllShards();
        Long count = 0L;
        try {
            for(Jedis j : allShards) {
                Set<String> set = j.keys(pattern);
                for(String key : set) {
                    // Keys are found per shard but deleted through the sharded client, which
                    // routes each key to the shard that owns it. The result is true if at least
                    // one key was removed.
                    count += jedis.del(key);
                }
            }
        } finally {
            this.close(jedis);
        }
        return count > 0;
    }

    /**
     * 删除缓存内容
     * @param keyList 缓存keys
     * @return
     */
    public boolean delKeys(List<String> keyList) {
        ShardedJedis jedis = jedisPool.getResource();
        Long count = 0L;
        try {
            for(String key : keyList) {
                count += jedis.del(key);
            }
        } finally {
            this.close(jedis);
        }
        return count > 0;
    }

    /**
     * 删除缓存内容
     * @param key 缓存key
     * @param fields 缓存项
     * @return
     */
    public boolean hdel(String key, String[] fields) {
        Long count = 0L;
        ShardedJedis jedis = jedisPool.getResource();
        try {
            count = jedis.hdel(key, fields);
        } catch (Exception e) {
            LOG.error(e.getMessage());
        } finally {
            this.close(jedis);
        }
        return count > 0;
    }

    /**
     * 键值判存
     * @param key 缓存key
     * @return true/存在
     */
    public boolean exists(String key) {
        ShardedJedis jedis = jedisPool.getResource();
        try {
            // An error is reported as false, the same as a missing key.
            return jedis.exists(key);
        } catch (Exception e) {
            LOG.error(e.getMessage());
            return false;
        } finally {
            this.close(jedis);
        }
    }

    /**
     * 设置缓存失效时间
     * @param key 缓存key
     * @return true/有效
     */
    public boolean expire(String key) {
        return this.expire(key, ConfUtil.CACHE_TIME);
    }

    /**
     * 设置缓存失效时间
     * @param key 缓存key
     * @param sec 持续时间(秒)
     * @return true/存在
     */
    public boolean expire(String key, int sec) {
        long result = 0;
        ShardedJedis jedis = jedisPool.getResource();
        try {
            // Redis EXPIRE returns 1 when the key exists and the timeout was set, and 0 when the
            // key is absent, so result > 0 means present. Errors also yield false.
            result = jedis.expire(key, sec);
        } catch (Exception e) {
            LOG.error("expire...{}", e.getMessage());
            e.printStackTrace();
        } finally {
            this.close(jedis);
        }
        return result > 0;
    }

    /**
     * 关闭连接池资源
     * @param jedis
     */
    private void close(ShardedJedis jedis) {
        if (jedis != null) {
            // close on a pooled ShardedJedis returns it to jedisPool.
            jedis.close();
        }
    }

    /**
     * 是否限制访问
     * @param ip IP地址
     * @return true: 访问锁定
     */
    public boolean isBlocked(String ip) {
        // isBlocked pairs num[n] with num[n + loop], so the first half are windows in seconds and
        // the second half are the stored-request counts that trigger a lock in each window.
        final int[] num = new int[] { 60, 1800, 10, 50 };
        return this.isBlocked(ip, num);
    }

    /**
     * 是否限制访问
     * @param ip 地址
     * @param num 累积:超限:累积:超限
     * @return 访问限制
     */
    public boolean isBlocked(String ip, int[] num) {
        final String rk = "d." + ip;
        Map<String, String> addr = this.hmget(rk);
        String time = String.valueOf(new Date().getTime());
        // loop is the number of window/count pairs. The last window, num[loop - 1], is also the
        // TTL of the "d." record, so history older than that window disappears with the key.
        int loop = num.length / 2;
        // For a first request from this address, the record starts unlocked and holds only the
        // current timestamp.
        if(addr == null) {
            addr = new HashMap<String, String>();
            addr.put("locked", "0");
        } else {
            // A locked record stays locked until its key expires, num[loop - 1] seconds after the
            // lock was written.
            if("1".equals(addr.get("locked"))) return true;
            // time holds millisecond timestamps, oldest first, as written by the rebuild below.
            // The current request is not among them yet.
            String[] arr = addr.get("time").split(",");
            int len = arr.length;
            int i = 0;
            while( i < len ) {
                long diff = new Date().getTime() - Long.parseLong(arr[i]);
                int n = 0;
                while( n < loop ) {
                    // For entry i only the first window that still contains it is tested, because
                    // of the break. len - i counts the stored requests from entry i onward. With
                    // the defaults, ten timestamps all under 60 s old give len - i = 10 at i = 0,
                    // which reaches num[2] = 10 and locks. An entry 100 s old misses the 60 s
                    // window and is tested against 1800 s with a count of 50.
                    if(diff < num[n] * 1000L) {
                        if (len - i >= num[n + loop]) {
                            addr.put("locked", "1");
                            // The lock is saved with the existing history and a TTL equal to the
                            // last window, so the record expires and unlocks on its own.
                            this.hmset(rk, addr, num[loop - 1]);
                            return true;
                        }
                        break;
                    }
                    n++;
                }
                i++;
            }
            // Walking i back from len - 1, each timestamp still inside the last window is
            // prepended. This keeps the order oldest first with the current time last, and older
            // entries are dropped.
            while ( i > 0 ) {
                i--;
                long diff = new Date().getTime() - Long.parseLong(arr[i]);
                if (diff < num[loop - 1] * 1000L) time = arr[i] + "," + time;
            }
        }
        addr.put("time", time);
        // Each call that does not block rewrites the record and resets its TTL to the last window.
        this.hmset(rk, addr, num[loop - 1]);
        return false;
    }

    /**
     * 获取证书公钥
     * @param ticket 账号
     * @param sec 有效时间(秒)
     * @return pubKey 公钥
     */
    public String getSm2PubKey(Object ticket, int sec) {
        // Each call creates a fresh SM2 pair. The private key is stored under both the ticket and
        // the public key with the same lifetime, so getCertKey can find it by either value.
        Map<String,String> keyPair = Digest.genSm2Pair();
        String pubk = keyPair.get("pubk");
        String prik = keyPair.get("prik");
        // 【a.】ticket
        this.set("a."+ticket, prik, sec);
        // 【p.】pubk
        this.set("p."+pubk, prik, sec);
        return pubk;
    }


    /**
     * 获取证书私钥
     * @param key
     * @return
     */
    String getCertKey(Object key) {
        String prik = this.get("a."+key);
        // The "a." entry is tried first, so a key present under both prefixes resolves to the "a."
        // value. ThirdService.verifyApiKey also caches per-ticket certKey values under "a.".
        return prik == null ? this.get("p."+key) : prik;
    }

}
