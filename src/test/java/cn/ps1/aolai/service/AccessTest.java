/*
 * Exercises permission checks against live MariaDB and Redis. roles() seeds app TAPP with pages,
 * duty roles and action rows, empties the cached role entries and logs U1 in, so each test starts
 * from the same data. access() drives ThirdService.authAccess the way the interceptor would, with
 * SM4-encrypted params, and reduces the outcome to "ok" or the status written to the response.
 * restore() puts back the static ConfUtil switches that tests change.
 */
package cn.ps1.aolai.service;

import static org.junit.Assert.*;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Digest;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** J8 menus and action roles, J13 request check, J14 access check. */
public class AccessTest extends BaseTest {

    /**
     * A 16-byte SM4 key in hex, used both as the certificate bound to the token and to encrypt
     * every jsonstr, so a cipher under any other key fails.
     */
    static final String CERT = "0123456789abcdef0123456789abcdef";
    /**
     * Duty and base are JSON keyed by app code, so under TAPP the user has duty D1 and base 7.
     */
    Map<String, String> user = map("userId", "U1", "userComp", "C1", "userDuty", "{'TAPP':'D1'}", "userBase", "{'TAPP':'7'}");
    Map<String, String> token;

    @Before
    public void roles() {
        aolai.delete("PAGE", map("pageApp", "TAPP"));
        aolai.delete("ROLE", map("roleApp", "TAPP"));
        aolai.delete("ACTION", map("actApp", "TAPP"));
        String[][] pages = { { "P1", "/p1" }, { "P2", "/p2" }, { "P3", "/p3" } };
        for (String[] p : pages)
            aolai.addRecord("PAGE", map("pageApp", "TAPP", "pageId", p[0], "pageName", "name " + p[0], "pageRoute", p[1], "i18n", "EN"));
        aolai.update("PAGE", map("pageName", "页一", "i18n", "ZH"), map("pageApp", "TAPP", "pageId", "P1"));
        // D1 holds two action rows on P1 (1 and 2) and one on P2 (4), while P3 belongs only to D2.
        String[][] roles = { { "D1", "P1", "1" }, { "D1", "P1", "2" }, { "D1", "P2", "4" }, { "D2", "P3", "1" } };
        for (String[] r : roles)
            aolai.addRecord("ROLE", map("roleApp", "TAPP", "roleComp", "C1", "roleDuty", r[0], "rolePage", r[1], "pageAction", r[2]));
        // actPermit is null for /t/list, names OAPP for /t/save, is all for /t/del and names XAPP
        // for /t/other; appPermit depends on these values.
        String[][] acts = { { "/t/list", "P1", null }, { "/t/save", "P2", "{\"OAPP\":1}" }, { "/t/del", "P3", "{\"all\":1}" },
                { "/t/other", "P3", "{\"XAPP\":1}" } };
        for (String[] a : acts)
            aolai.addRecord("ACTION", map("actApp", "TAPP", "actUri", a[0], "actPage", a[1], "actState", "1", "actMark", "0", "actPermit", a[2]));
        // Cached role and action entries for TAPP are cleared, so they are rebuilt from the rows
        // just written.
        redis.delKeys("r.TAPP.*");
        redis.delKeys("a.TAPP.*");
        redis.setUserInfo(user);
        // The issued token is verified at once, to get the map that authAccess expects.
        token = redis.verifyToken(redis.newToken("U1", CERT).get("token"));
        ConfUtil.APP_CODE = "TAPP";
    }

    @After
    public void restore() {
        // ConfUtil fields are static and shared by every test in the JVM, so each switch is reset
        // here.
        ConfUtil.APP_CODE = "";
        ConfUtil.API_PERMIT = false;
        ConfUtil.IS_API_OPEN = false;
        ConfUtil.VALID_MUST = "";
    }

    @Test
    public void menuRole() {
        // dutyId comes from userDuty under the requested app code.
        Map<String, Object> params = aolai.getRoleParams(map("appCode", "TAPP", "i18n", "ZH"), user);
        assertEquals("D1", params.get("dutyId"));
        List<Map<String, String>> menu = aolai.getMenuRole(params);
        // Only D1's pages P1 and P2 appear. P1 appears once, with its actions 1 and 2 combined
        // into 3 and with its Chinese name for i18n ZH.
        assertEquals(2, menu.size());
        assertEquals("P1:页一:/p1:3", menu.get(0).get("pageId") + ":" + menu.get(0).get("pageName") + ":"
                + menu.get(0).get("pageRoute") + ":" + menu.get(0).get("pageAction"));
        assertEquals("4", menu.get(1).get("pageAction"));
        // getMenuRole also fills the action cache: /t/save on P2 maps to 1, and /t/del on D2's
        // page maps to nothing.
        assertEquals("1", redis.getActionRole("TAPP.C1.D1", "/t/save"));
        assertNull(redis.getActionRole("TAPP.C1.D1", "/t/del"));
        // A user with no duty for OAPP gets no dutyId.
        assertNull(aolai.getRoleParams(map("appCode", "OAPP"), user).get("dutyId"));
    }

    /** Calls authAccess as the interceptor does, and gives the status it wrote, or "ok". */
    String access(String uri, String json, Map<String, String> tk) throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", uri);
        // Params travel as jsonstr encrypted under CERT, as a logged-in client sends them.
        req.setParameter("jsonstr", Digest.sm4Encrypt(json, CERT));
        MockHttpServletResponse rsp = new MockHttpServletResponse();
        if (third.authAccess(req, rsp, tk)) {
            Map<String, Object> params = utils.jsonParams(req);
            assertEquals("U1", req.getAttribute("userId"));
            // On success authAccess has put userId and the parsed params on the request; base,
            // when present, is appended, so baseId 7 gives "ok7.".
            return "ok" + (params.containsKey("base") ? params.get("base") : "");
        }
        // On refusal the status is read back from the JSON body: "5" for no access, "2" for bad
        // params, "3" for a bad token.
        return utils.json2Map(rsp.getContentAsString()).get("status").toString();
    }

    @Test
    public void authAccess() throws Exception {
        // Loads the menu first so that the action cache authAccess consults is filled.
        aolai.getMenuRole(aolai.getRoleParams(map("appCode", "TAPP", "i18n", "EN"), user));
        assertEquals("ok7.", access("/t/list", "{'baseId':'7'}", token));
        // the duty's role
        assertEquals("5", access("/t/del", "{}", token));
        // valid.properties
        assertEquals("2", access("/t/save", "{}", token));
        // The validation rule for t/save requires needKey but allows it to be empty; without it
        // the call fails with 2.
        assertEquals("ok", access("/t/save", "{'needKey':''}", token));
        // VALID_MUST adds mustKey to every request's required keys, so the same call now fails
        // until mustKey is sent too.
        ConfUtil.VALID_MUST = "mustKey";
        assertEquals("2", access("/t/save", "{'needKey':''}", token));
        assertEquals("ok", access("/t/save", "{'needKey':'','mustKey':''}", token));
        // SaaS base of the user
        assertEquals("2", access("/t/list", "{'baseId':'8'}", token));
        // a cipher under another key
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/t/list");
        // Encrypting under a different key makes decryption fail, which is reported as token
        // status 3.
        req.setParameter("jsonstr", Digest.sm4Encrypt("{}", CERT.replace('0', '1')));
        MockHttpServletResponse rsp = new MockHttpServletResponse();
        assertFalse(third.authAccess(req, rsp, token));
        assertTrue(rsp.getContentAsString().contains("\"status\":\"3\""));
        // no user cache: the token goes too
        redis.del("u.U1");
        // With the user cache u.U1 gone, the token is refused with 3 and also removed, so
        // verifyToken returns null afterwards.
        assertEquals("3", access("/t/list", "{}", token));
        assertNull(redis.verifyToken(token.get("token")));
    }

    @Test
    public void appPermit() throws Exception {
        // With API_PERMIT off, the call for app OAPP passes on role alone.
        assertEquals("ok", access("/t/other", "{'appCode':'OAPP'}", token));
        // Clears the cached action entries before API_PERMIT is turned on, so the next calls are
        // checked again.
        redis.delKeys("a.TAPP.*");
        ConfUtil.API_PERMIT = true;
        // With API_PERMIT on, /t/other permits only XAPP, so OAPP is refused with 5; /t/del, which
        // permits all, and /t/list, which has no permit, both pass.
        assertEquals("5", access("/t/other", "{'appCode':'OAPP'}", token));
        assertEquals("ok", access("/t/del", "{'appCode':'OAPP'}", token));
        assertEquals("ok", access("/t/list", "{'appCode':'OAPP'}", token));
    }

    /**
     * Builds an unencrypted request for /t/list carrying only k, jsonstr and ticket, any of which
     * may be null.
     */
    MockHttpServletRequest secret(String k, String json, String ticket) {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/t/list");
        req.setParameter("k", k);
        req.setParameter("jsonstr", json);
        req.setParameter("ticket", ticket);
        return req;
    }

    @Test
    public void verifySecret() throws Exception {
        // plain, with the app key or its md5
        MockHttpServletRequest req = secret("www.app.example", "{'a':1,'baseId':'5','base':'x'}", null);
        // The plain app key accepts unencrypted JSON; the caller's base x is replaced by 5., taken
        // from baseId, and i18n defaults to EN.
        assertTrue(third.verifySecret(req));
        assertEquals("1:5.:EN", utils.jsonParams(req).get("a") + ":" + utils.jsonParams(req).get("base") + ":"
                + utils.jsonParams(req).get("i18n"));
        // The key's md5 form is accepted too, even with no jsonstr.
        assertTrue(third.verifySecret(secret("8dbf61a143c8c1dad6b6b030203f3430", null, null)));
        // params from the request's own fields: the caller's base is dropped
        req = secret("www.app.example", "{}", null);
        req.setParameter("base", "x.");
        assertTrue(third.verifySecret(req));
        // A base set as a request parameter does not reach the parsed params.
        assertNull(utils.jsonParams(req).get("base"));

        // SM2 under a key from getSm2PubKey
        String pubk = redis.getSm2PubKey("tk1", 60);
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        ECDomainParameters dom = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN());
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // Encrypts with the test's own SM2 engine in C1C3C2 mode, matching Digest.sm2Decrypt.
        sm2.init(true, new ParametersWithRandom(new ECPublicKeyParameters(x9.getCurve().decodePoint(Hex.decode(pubk)), dom), new SecureRandom()));
        byte[] plain = "{'b':'2','i18n':'ZH'}".getBytes(StandardCharsets.UTF_8);
        String cipher = Hex.toHexString(sm2.processBlock(plain, 0, plain.length));
        req = secret(pubk, cipher, null);
        assertTrue(third.verifySecret(req));
        assertEquals("2:ZH", utils.jsonParams(req).get("b") + ":" + utils.jsonParams(req).get("i18n"));
        // A ciphertext cut to 40 hex characters, an unknown k or no k at all is refused.
        assertFalse(third.verifySecret(secret(pubk, cipher.substring(0, 40), null)));
        assertFalse(third.verifySecret(secret("nokey", cipher, null)));
        assertFalse(third.verifySecret(secret(null, cipher, null)));

        // API ticket with SM4: the cert comes from gconfService.appCert, then from Redis
        redis.del("a.T1");
        // Encrypts under the cert that Gconf.appCert returns for ticket T1.
        String json = Digest.sm4Encrypt("{'c':'3'}", "00112233445566778899aabbccddeeff");
        // Tickets are refused while IS_API_OPEN is off.
        assertFalse(third.verifySecret(secret(null, json, "T1")));
        ConfUtil.IS_API_OPEN = true;
        req = secret(null, json, "T1");
        assertTrue(third.verifySecret(req));
        assertEquals("3", utils.jsonParams(req).get("c"));
        // After a successful lookup the cert is cached in Redis under a.T1.
        assertEquals("00112233445566778899aabbccddeeff", redis.get("a.T1"));
        // An unknown ticket, or a cipher under a key other than the ticket's cert, is refused.
        assertFalse(third.verifySecret(secret(null, json, "T9")));
        assertFalse(third.verifySecret(secret(null, Digest.sm4Encrypt("{'c':'3'}", CERT), "T1")));
    }
}
