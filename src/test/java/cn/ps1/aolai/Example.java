/*
 * Runs the library end to end against a live context. Meta rows for DEMO are written first and the
 * table is built from them. Records are then inserted and read back by alias.
 */
package cn.ps1.aolai;

import cn.ps1.aolai.service.AolaiService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The README's example, not a test: loads the library's context file, describes a small table in
 * GMETA, creates it from those rows, adds two records and prints a queryList page and a findOne.
 */
public class Example {

    public static void main(String[] args) {
        ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("spring-aolai.xml");
        AolaiService aolai = ctx.getBean(AolaiService.class);

        // field, alias, type, not null, primary key, sort
        String[][] metas = { { "DEMO_ID", "demoId", "VARCHAR(8)", "1", "1", "1" },
                { "DEMO_NAME", "demoName", "VARCHAR(32)", "1", "0", "2" },
                { "DEMO_QTY", "demoQty", "INTEGER", "0", "0", "3" } };
        for (String[] m : metas) {
            Map<String, Object> meta = new HashMap<>();
            String[] keys = { "field", "alias", "type", "null", "pkey", "sort" };
            // Copies the six columns by position under the meta keys; the display name below
            // reuses the alias.
            for (int i = 0; i < keys.length; i++) meta.put(keys[i], m[i]);
            meta.put("table", "DEMO");
            meta.put("name", m[1]);
            meta.put("i18n", "0");
            meta.put("width", "100");
            meta.put("default", "");
            aolai.addMeta(meta, true);
        }
        // Dropping an existing DEMO first lets the example run again, since createTable builds the
        // table from the meta just written.
        if (aolai.tableExists(null, "DEMO")) aolai.dropTable(null, "DEMO");
        aolai.createTable(null, "DEMO");

        String[][] rows = { { "D1", "apple", "3" }, { "D2", "pear", "5" } };
        for (String[] r : rows) {
            Map<String, Object> rec = new HashMap<>();
            // Records are keyed by alias, not by column name.
            rec.put("demoId", r[0]);
            rec.put("demoName", r[1]);
            rec.put("demoQty", r[2]);
            aolai.addRecord("DEMO", rec);
        }

        // pageNo and pageSize ask queryList for the first page of up to 10 rows.
        Map<String, Object> where = new HashMap<>();
        where.put("pageNo", 1);
        where.put("pageSize", 10);
        System.out.println("queryList: " + aolai.queryList("DEMO", where));
        where.clear();
        where.put("demoId", "D2");
        // Reuses the same map as a plain condition, so findOne looks up the row whose demoId is
        // D2.
        System.out.println("findOne: " + aolai.findOne("DEMO", where));
        ctx.close();
    }
}
