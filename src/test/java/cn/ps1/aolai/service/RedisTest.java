/*
 * Exercises the Redis-backed service `redis`: SM4-wrapped login tokens with single and multi-login
 * modes, user info, plain and hash cache keys, verification codes, per-address call blocking and
 * SM2 key pairs held per token. The static `ConfUtil.IS_MULTI_LOGIN` flag is switched on only
 * inside try/finally.
 */
package cn.ps1.aolai.service;

import static org.junit.Assert.*;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** J9 tokens, users and cache, J10 verification codes, J11 address blocking, J12 SM2 key pairs. */
public class RedisTest extends BaseTest {

    /**
     * 32 hex digits give the 16-byte key that SM4 needs.
     */
    static final String CERT = "00112233445566778899aabbccddeeff";

    @Test
    public void tokens() {
        Map<String, String> first = redis.newToken("U9", CERT);
        // The caller receives an 8-character token, and `userId` comes back SM4-encrypted under
        // the certificate.
        assertEquals(8, first.get("token").length());
        assertEquals("U9", Digest.sm4Decrypt(first.get("userId"), CERT));
        // Decrypting under a different key yields null instead of throwing.
        assertNull(Digest.sm4Decrypt(first.get("userId"), CERT.replace('0', '1')));
        assertEquals("U9", redis.verifyToken(first).get("userId"));
        // single login: a new token ends the first
        Map<String, String> second = redis.newToken("U9", CERT);
        // Issuing a second token for U9 invalidated the first one.
        assertNull(redis.verifyToken(first.get("token")));
        assertEquals(CERT, redis.verifyToken(second.get("token")).get("certId"));
        ConfUtil.IS_MULTI_LOGIN = true;
        try {
            Map<String, String> third = redis.newToken("U9", CERT);
            assertNotNull(redis.verifyToken(first.get("token")));
            assertNotNull(redis.verifyToken(third.get("token")));
        } finally {
            ConfUtil.IS_MULTI_LOGIN = false;
        }
        // After `clearToken`, the second token no longer verifies.
        redis.clearToken(second);
        assertNull(redis.verifyToken(second.get("token")));

        redis.setUserInfo(map("userId", "U9", "userName", "nine"));
        assertEquals("nine", redis.getUserInfo("U9").get("userName"));
        assertNull(redis.getUserInfo("U8"));
    }

    @Test
    public void cache() {
        // The prefix is cleared first, so the key count at 234 is exactly x.t.a, x.t.b and x.t.h.
        redis.delKeys("x.t.*");
        assertTrue(redis.set("x.t.a", "1"));
        assertTrue(redis.set("x.t.b", "2", 60));
        assertEquals("2", redis.get("x.t.b"));
        assertTrue(redis.hset("x.t.h", "f1", "v1"));
        assertTrue(redis.hmset("x.t.h", map("f2", "v2"), 60));
        assertEquals("v2", redis.hget("x.t.h", "f2"));
        assertEquals(2, redis.hmget("x.t.h").size());
        assertTrue(redis.hdel("x.t.h", new String[] { "f1" }));
        assertEquals(Arrays.asList("f2"), Arrays.asList(redis.hmget("x.t.h").keySet().toArray()));
        assertEquals(3, redis.getKeys("x.t.*").size());
        assertTrue(redis.exists("x.t.a"));
        assertTrue(redis.expire("x.t.a", 60));
        assertTrue(redis.del("x.t.a"));
        // `expire` on a deleted key reports false.
        assertFalse(redis.expire("x.t.a"));
        assertTrue(redis.delKeys(redis.getKeys("x.t.b")));
        assertTrue(redis.delKeys("x.t.*"));
        // A hash with no fields left is read back as null, not as an empty map.
        assertNull(redis.hmget("x.t.h"));
    }

    @Test
    public void vcode() {
        redis.setVCode("13800000000", "1234");
        assertTrue(redis.checkVCode("13800000000", "1234"));
        assertFalse(redis.checkVCode("13800000000", "4321"));
    }

    @Test
    public void blocking() throws Exception {
        redis.del("d.addr-a");
        redis.del("d.addr-b");
        // The first ten calls from an address pass, and each one appends its time to the `time`
        // field of `d.<address>`.
        for (int i = 0; i < 10; i++) assertFalse(redis.isBlocked("addr-a"));
        String[] times = redis.hget("d.addr-a", "time").split(",");
        assertEquals(10, times.length);
        // The times are kept in call order, oldest first.
        assertTrue(Long.parseLong(times[0]) <= Long.parseLong(times[9]));
        // The eleventh call is blocked, and the block holds on repeat calls.
        assertTrue(redis.isBlocked("addr-a"));
        assertTrue(redis.isBlocked("addr-a"));
        assertFalse(redis.isBlocked("addr-b"));
        // the record keeps the longest window, and an old call drops out of it
        redis.hset("d.addr-b", "time", "1," + System.currentTimeMillis());
        assertFalse(redis.isBlocked("addr-b"));
        assertEquals(2, redis.hget("d.addr-b", "time").split(",").length);
        Thread.sleep(1100);
        // The block on addr-a outlasts one second.
        assertTrue(redis.isBlocked("addr-a"));
    }

    @Test
    public void sm2Keys() {
        String pubk = redis.getSm2PubKey("tk2", 60);
        // An uncompressed SM2 public key: the prefix 04 followed by 64-byte x and y coordinates in
        // hex.
        assertTrue(pubk.matches("04[0-9a-f]{128}"));
        String prik = redis.getCertKey("tk2");
        assertTrue(prik.matches("[0-9a-f]{64}"));
        // The private key can be looked up by the token or by its public key, while an unknown key
        // gives null.
        assertEquals(prik, redis.getCertKey(pubk));
        assertNull(redis.getCertKey("none"));
    }
}
