/*
 * Exercises the record service `aolai` against the table T_REC, which `records()` creates and
 * fills with R1, R2 and R3 before each test. The tests cover single and batch writes, lookups,
 * counts and maxima, `{field}` query expressions, paging, a second database prefix, joined tables
 * and generated tree codes. Expectations are traced from the seeded rows: R1 (recQty 3, group A),
 * R2 (5, A) and R3 (7, B). Two tests flip static `ConfUtil` flags and restore them in `finally`,
 * so later tests see the defaults.
 */
package cn.ps1.aolai.service;

import static org.junit.Assert.*;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import java.sql.Connection;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** J4 records, J5 queries, J7 tree nodes. */
public class RecordTest extends BaseTest {

    /**
     * Each row gives a column name, its camel-case field key, a SQL type and four further values
     * passed to `table()`. The same array is reused at 115 to build the table under a second
     * database prefix.
     */
    static final String[][] REC = { { "REC_ID", "recId", "VARCHAR(8)", "1", "0", "1", "" },
            { "REC_NAME", "recName", "VARCHAR(16)", "1", "1", "0", "''" },
            { "REC_QTY", "recQty", "INTEGER", "1", "0", "0", "0" },
            { "REC_GRP", "recGrp", "VARCHAR(4)", "0", "0", "0", "" } };

    @Before
    public void records() {
        table(null, "T_REC", REC);
        // R1 is written on its own with a ZH name. R2 and R3 go through `batchAdd` under EN, so
        // the i18n lookups at 40 and 79 read different language columns.
        aolai.addRecord("T_REC", map("recId", "R1", "recName", "甲", "recQty", 3, "recGrp", "A", "i18n", "ZH"));
        List<Map<String, Object>> items = Arrays.asList(map("recId", "R2", "recName", "pear", "recQty", 5, "recGrp", "A"),
                map("recId", "R3", "recName", "plum", "recQty", 7, "recGrp", "B"));
        assertEquals("1", aolai.batchAdd("T_REC", items, "EN").get("status"));
    }

    @Test
    public void recordCalls() {
        // dupl: insert or update
        assertEquals("1", aolai.addRecord(null, "T_REC", map("recId", "R1", "recQty", 4), true).get("status"));
        assertEquals("4", aolai.findOne("T_REC", map("recId", "R1", "i18n", "EN")).get("recQty"));
        assertEquals("甲", aolai.findOne("T_REC", map("recId", "R1", "i18n", "ZH")).get("recName"));
        assertEquals("0", aolai.findOne("T_REC", map("recId", "R9", "i18n", "EN")).get("status"));

        assertEquals("1", aolai.update("T_REC", map("recQty", 6), map("recId", "R2")).get("status"));
        // An update that matches no row reports status "0" rather than throwing.
        assertEquals("0", aolai.update("T_REC", map("recQty", 6), map("recId", "R9")).get("status"));
        assertTrue(aolai.exists("T_REC", map("recQty", 6)));
        assertEquals(2, aolai.count("T_REC", map("recGrp", "A")));
        // After the updates, recQty is R1 4, R2 6 and R3 7, so the maximum is 7. Limited to group
        // A (R1 4, R2 6), it is 6.
        assertEquals(7, aolai.getMaxCode(null, "T_REC", "recQty"));
        assertEquals(6, aolai.getMaxCode(null, "T_REC", "recQty", map("recGrp", "A")));
        List<Map<String, String>> groups = aolai.groupCount(null, "T_REC", new String[] { "recGrp" }, map("{recQty} >", 0));
        assertEquals(2, groups.size());
        // The order of the groups is not assumed. The expected count is chosen from the first
        // group's name: A has 2 rows and B has 1.
        assertEquals(groups.get(0).get("recGrp").equals("A") ? "2" : "1", groups.get(0).get("count"));

        assertEquals("1", aolai.delete("T_REC", map("recId", "R3")).get("status"));
        // R9 does not exist, yet the batch still reports status "1". Only R1 is left afterwards.
        assertEquals("1", aolai.batchDelete("T_REC", "[{'recId':'R2'},{'recId':'R9'}]").get("status"));
        assertEquals(1, aolai.count("T_REC", null));
        try {
            // A condition on a field the table lacks must throw and must not delete anything.
            aolai.delete("T_REC", map("nothing", "1"));
            fail();
        } catch (FailedException e) {
        }

        aolai.addRecord("PARAM", map("paramKey", "t.key", "paramVal", "v1"), true);
        assertEquals("v1", aolai.getParam((Object) null, "t.key"));

        // The EN alias reads the language column `REC_NAME_EN` and casts the integer column so
        // that values come back as text. This is why counts elsewhere are compared as strings.
        assertTrue(aolai.setAlias("T_REC", "EN").contains("REC_NAME_EN as \"recName\""));
        assertTrue(aolai.setAlias("T_REC", "EN").contains("CAST(REC_QTY as CHAR) as \"recQty\""));
        assertTrue(aolai.getAlias("getMenuRole", "EN").contains("PAGE_NAME_EN as \"pageName\""));
        assertEquals("PARAM_KEY as \"paramKey\"", aolai.getField("PARAM", null).split(",")[0]);
        assertEquals("REC_NAME_ZH like", aolai.getWhere(aolai.getDto("T_REC"), "{recName} like", "ZH"));
    }

    @Test
    public void queries() {
        // {field} expressions: an operator, a list, inlined values
        assertEquals(2, aolai.findList("T_REC", map("{recQty} >", 3, "i18n", "ZH")).size());
        assertEquals(2, aolai.findList("T_REC", map("{recId} in", Arrays.asList("R1", "R3"), "i18n", "ZH")).size());
        // Each `{}` takes the next array element, so the query becomes between 4 and 6. That
        // matches only R2 with 5.
        assertEquals("R2", aolai.findList("T_REC", map("{recQty} between {} and {}", new String[] { "4", "6" }, "i18n", "ZH")).get(0).get("recId"));
        // i18n columns
        assertEquals("plum", aolai.findList("T_REC", map("recName", "plum", "i18n", "EN")).get(0).get("recName"));
        // an operator outside sql.expr is refused
        try {
            aolai.findList("T_REC", map("{recQty} > 0 union select", 1));
            fail();
        } catch (FailedException e) {
        }
        // and so is text after an inlined value or an unknown field
        for (String key : new String[] { "{recQty} > {} union select", "{recQty} > {nothing} union select" }) {
            try {
                aolai.findList("T_REC", map(key, new String[] { "0" }));
                fail();
            } catch (FailedException e) {
            }
        }

        // order and paging
        Map<String, String> order = map("recQty", "desc");
        Map<String, String> args = map("table", "T_REC");
        // Ordered by recQty descending, the rows are R3 7, R2 5 and R1 3. Page 2 of size 1 is
        // therefore R2.
        List<Map<String, String>> page = aolai.findList(args, map("pageNo", 2, "pageSize", 1, "i18n", "ZH"), order);
        assertEquals("R2", page.get(0).get("recId"));
        // With "1" as the fourth element only one row comes back. With "0" all rows come back in
        // order, R3 first.
        assertEquals(1, aolai.findAll(map("i18n", "ZH"), order, new String[] { null, "T_REC", null, "1" }).size());
        assertEquals("R3", aolai.findAll(map("i18n", "ZH"), order, new String[] { null, "T_REC", null, "0" }).get(0).get("recId"));

        Map<String, Object> res = aolai.queryList("T_REC", map("pageNo", 1, "pageSize", 2, "i18n", "ZH"));
        // The total counts every matching row (3), while the items are limited to the page size
        // (2).
        assertEquals(3, res.get("total"));
        assertEquals(2, ((List<?>) res.get("items")).size());
        res = aolai.queryList(map("table", "T_REC"), map("recGrp", "A", "i18n", "ZH"));
        assertEquals(2, res.get("total"));
    }

    @Test
    public void queryListInBase() throws Exception {
        try (Connection conn = dataSource.getConnection()) {
            // The second database must exist before `table()` can create T_REC under the
            // `aolai_b2.` prefix.
            conn.createStatement().execute("CREATE DATABASE IF NOT EXISTS aolai_b2");
        }
        table("aolai_b2.", "T_REC", REC);
        aolai.addRecord("aolai_b2.", "T_REC", map("recId", "B1", "recQty", 1));
        Map<String, Object> res = aolai.queryList("aolai_b2.", "T_REC", null, map("pageNo", 1, "pageSize", 5, "i18n", "ZH"));
        // Only B1 is counted, so the prefixed query never reaches the default T_REC and its three
        // rows.
        assertEquals(1, res.get("total"));
        assertEquals("B1", ((List<Map<String, String>>) res.get("items")).get(0).get("recId"));
    }

    @Test
    public void joinedTables() {
        table(null, "T_GRP", new String[] { "GRP_ID", "grpId", "VARCHAR(4)", "1", "0", "1", "" },
                new String[] { "GRP_NAME", "grpName", "VARCHAR(16)", "1", "0", "0", "" });
        aolai.addRecord("T_GRP", map("grpId", "A", "grpName", "first"));
        // Old FIELD rows for the URI are removed first, so repeated runs do not stack duplicate
        // aliases.
        aolai.delete("FIELD", map("fieldUri", "/rec/join"));
        // The FIELD rows under `/rec/join` list the aliases that the joined queries select while
        // IS_CUSTOM_COLS is set.
        for (String alias : new String[] { "recId", "recQty", "recGrp", "grpId", "grpName" })
            aolai.addRecord("FIELD", map("fieldUri", "/rec/join", "fieldAlias", alias));

        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        tables.put("T_REC", map());
        // T_GRP joins on grpId = recGrp. A LinkedHashMap keeps T_REC as the first, driving table.
        tables.put("T_GRP", map("grpId", "recGrp"));
        ConfUtil.IS_CUSTOM_COLS = true;
        try {
            List<Map<String, String>> list = aolai.findAll(null, tables, "/rec/join", map("{recQty} <", 7), map("recId", "asc"));
            // recQty < 7 leaves R1 (3) and R2 (5). Both are in group A, which T_GRP names "first".
            assertEquals("R1:first,R2:first", list.get(0).get("recId") + ":" + list.get(0).get("grpName") + ","
                    + list.get(1).get("recId") + ":" + list.get(1).get("grpName"));
            Map<String, Object> res = aolai.queryList(null, tables, "/rec/join", map("pageNo", 1, "pageSize", 1), null, "0");
            // All 3 rows are counted, including R3, whose group B has no T_GRP row.
            assertEquals(3, res.get("total"));
            assertEquals(1, ((List<?>) res.get("items")).size());
            // With "inner", R3 drops out because group B has no match, leaving 2 rows.
            assertEquals(2, aolai.findList(null, tables, "/rec/join", null, null, "inner", "0").size());
        } finally {
            ConfUtil.IS_CUSTOM_COLS = false;
        }
    }

    @Test
    public void treeNodes() {
        table(null, "T_TREE", new String[] { "TREE_COMP", "treeComp", "VARCHAR(8)", "1", "0", "1", "" },
                new String[] { "TREE_ID", "treeId", "VARCHAR(16)", "1", "0", "1", "" },
                new String[] { "TREE_PID", "treePid", "VARCHAR(16)", "1", "0", "0", "" },
                new String[] { "TREE_LEAF", "treeLeaf", "VARCHAR(1)", "1", "0", "0", "" },
                new String[] { "TREE_LEVEL", "treeLevel", "INTEGER", "1", "0", "0", "" },
                new String[] { "TREE_USER", "treeUser", "VARCHAR(8)", "0", "0", "0", "" });
        // Names the table first, then the field keys in the order `addTreeNode` reads them:
        // company, id, parent, leaf flag, level and user.
        String[] keys = { "T_TREE", "treeComp", "treeId", "treePid", "treeLeaf", "treeLevel", "treeUser" };
        // With width 2 under root "0", the three nodes get codes 01, 02 and 03.
        for (int i = 0; i < 3; i++) aolai.addTreeNode(map("treeComp", "C1", "treePid", "0", "treeUser", "u"), keys, 2);
        aolai.delete("T_TREE", map("treeId", "02"));
        // The freed code 02 is handed out again rather than 04, as 160 checks.
        aolai.addTreeNode(map("treeComp", "C1", "treePid", "0", "treeUser", "u"), keys, 2);
        assertTrue(aolai.exists("T_TREE", map("treeId", "02")));
        // A child of 01 gets the code 0101, with parent code plus two digits.
        assertEquals("1", aolai.addTreeNode(map("treeComp", "C1", "treePid", "01", "treeUser", "v"), keys, 2).get("status"));

        Map<String, String> leaf = aolai.findOne("T_TREE", map("treeId", "0101"));
        // The new node is a leaf at level 2.
        assertEquals("1:2", leaf.get("treeLeaf") + ":" + leaf.get("treeLevel"));
        Map<String, String> parent = aolai.findOne("T_TREE", map("treeId", "01"));
        // Adding the child turned 01 into a non-leaf and stamped it with the child's treeUser "v".
        assertEquals("0:v", parent.get("treeLeaf") + ":" + parent.get("treeUser"));
        // a tier of width 1 holds 9 nodes
        for (int i = 0; i < 9; i++) aolai.addTreeNode(map("treeComp", "C2", "treePid", "0"), keys, 1);
        try {
            aolai.addTreeNode(map("treeComp", "C2", "treePid", "0"), keys, 1);
            fail();
        } catch (FailedException e) {
            // The refusal is signalled by the message "overCounts", not by a status field.
            assertEquals("overCounts", e.getMessage());
        }
    }
}
