/*
 * Checks ConfUtil lookups from the properties files and from the caller's gconfService, and how
 * AdviceService turns exceptions into replies.
 */
package cn.ps1.aolai.service;

import static org.junit.Assert.*;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.method.annotation.ExceptionHandlerMethodResolver;

/** J1 settings, J15 error replies. */
public class ConfTest extends BaseTest {

    @Autowired AdviceService advice;

    @Test
    public void settings() {
        assertEquals("127.0.0.1", ConfUtil.getConf("redis.host"));
        assertEquals("def", ConfUtil.getConf("no.such.key", "def"));
        // A missing key without a default reads as an empty string, not null.
        assertEquals("", ConfUtil.getConf("no.such.key"));
        assertEquals("paramVal", ConfUtil.getParam("getParamVal"));
        assertEquals("needKey", ConfUtil.getValid("t/save"));
        assertEquals("", ConfUtil.getValid("t/list"));
        assertArrayEquals(new String[] { "ZH", "EN" }, ConfUtil.I18N_LOCALES);
        assertEquals(" regexp", ConfUtil.REGEXP);
        // gconfService, the caller's bean, through the Spring context
        assertEquals("X", ((Map<?, ?>) ConfUtil.invoke(null, "appGconf", "X")).get("app.code"));
        assertNull(ConfUtil.invoke(null, "noSuchMethod", "X"));
    }

    Map<String, String> reply(Exception ex) throws Exception {
        // Picks the handler the way Spring MVC would for the exception's type, then calls it
        // directly.
        Method m = new ExceptionHandlerMethodResolver(AdviceService.class).resolveMethod(ex);
        return (Map<String, String>) m.invoke(advice, ex);
    }

    @Test
    public void errorReplies() throws Exception {
        // FailedException replies with status 0 and its message key as info; other runtime
        // failures reply with doFailed, and a checked Exception with its own message.
        assertEquals("0:overCounts", reply(new FailedException("overCounts")).get("status") + ":"
                + reply(new FailedException("overCounts")).get("info"));
        assertEquals("doFailed", reply(new IllegalStateException("x")).get("info"));
        assertEquals("bad", reply(new Exception("bad")).get("info"));
    }
}
