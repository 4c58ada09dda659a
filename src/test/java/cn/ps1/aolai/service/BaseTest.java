/*
 * Gives each service test the wired services and a shared setup that runs once per JVM: the schema
 * script, an emptied meta cache and a registered gconfService bean. Helpers build maps from
 * key-value pairs, write GMETA rows for a table and rebuild it, and make requests that pass
 * verifySecret.
 */
package cn.ps1.aolai.service;

import static org.junit.Assert.assertTrue;

import cn.ps1.aolai.utils.ConfUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Loads the library's context file against the machine's MariaDB and Redis, and the schema once.
 */
@RunWith(SpringRunner.class)
@ContextConfiguration("classpath:spring-aolai.xml")
public abstract class BaseTest {

    @Autowired AolaiService aolai;
    @Autowired RedisService redis;
    @Autowired UtilsService utils;
    @Autowired ThirdService third;
    @Autowired DataSource dataSource;
    @Autowired ConfigurableApplicationContext ctx;

    /**
     * Static because JUnit creates a new instance per test; it keeps the schema from being
     * reloaded and the bean from being registered twice, which registerSingleton would refuse.
     */
    private static boolean ready = false;

    /** The caller's optional bean gconfService. */
    public static class Gconf {
        public Object appGconf(Object args) {
            // Echoes its argument under app.code, which ConfTest reads back through
            // ConfUtil.invoke.
            return map("app.code", args);
        }
        public Object appCert(Object ticket) {
            // Only ticket T1 has a cert; any other ticket gets null, which verifySecret treats as
            // a refusal.
            return "T1".equals(ticket) ? map("certKey", "00112233445566778899aabbccddeeff") : null;
        }
    }

    @Before
    public void ready() {
        if (ready) return;
        new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource);
        redis.delKeys("m.*");
        ctx.getBeanFactory().registerSingleton("gconfService", new Gconf());
        ready = true;
    }

    static <T> Map<String, T> map(Object... kv) {
        Map<String, T> map = new HashMap<>();
        // Arguments alternate key and value; an odd count throws at kv[i + 1], and values are cast
        // unchecked to T.
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], (T) kv[i + 1]);
        return map;
    }

    /** Describes a table in GMETA, row by row: field, alias, type, null, i18n, pkey, default. */
    void meta(String table, String[]... rows) {
        String[] keys = { "field", "alias", "type", "null", "i18n", "pkey", "default" };
        // Old meta for the table is deleted first, so rows from earlier runs do not linger.
        aolai.delMeta(Arrays.asList(map("table", table)));
        for (int n = 0; n < rows.length; n++) {
            // sort follows the row order, so columns come back in the order given.
            Map<String, Object> meta = map("table", table, "name", rows[n][1], "width", "80", "sort", "" + n);
            for (int i = 0; i < keys.length; i++) meta.put(keys[i], rows[n][i]);
            aolai.addMeta(meta, false);
        }
        // Clears the cached meta so the next reads see the rows just written.
        redis.delKeys("m.*");
    }

    /** Describes a table and creates it anew in the base. */
    void table(Object base, String table, String[]... rows) {
        meta(table, rows);
        // Drops any existing table so createTable always builds it from the current meta.
        if (aolai.tableExists(base, table)) aolai.dropTable(base, table);
        aolai.createTable(base, table);
    }

    /** A request signed with the plain app key, its params left under "json" by verifySecret. */
    MockHttpServletRequest req(String uri, String json) {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", uri);
        // Signed with the plain app key and sent as unencrypted JSON, so verifySecret parses the
        // params directly.
        req.setParameter("k", ConfUtil.APP_KEY);
        req.setParameter("jsonstr", json);
        assertTrue(third.verifySecret(req));
        return req;
    }
}
