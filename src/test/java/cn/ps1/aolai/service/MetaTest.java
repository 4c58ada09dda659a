/*
 * Tests the meta layer that describes tables in GMETA, and the per-URI field settings, against the
 * live database. Meta rows are written through request-style calls and addMeta, read back as lists
 * and as per-table meta, and removed again. Meta is also turned into real tables with i18n columns
 * and constraints. Field settings for a URI feed getMetaDto when cols.custom is on.
 */
package cn.ps1.aolai.service;

import static org.junit.Assert.*;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.FailedException;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** J2 meta items, J3 tables from meta, J6 user field settings. */
public class MetaTest extends BaseTest {

    @Test
    public void metaItems() {
        // A complete meta item whose closing brace is left off, so the next calls can append to
        // it.
        String item = "{'table':'T_META','field':'M_A','alias':'mA','name':'A','type':'VARCHAR(8)','null':'1',"
                + "'i18n':'0','pkey':'1','width':'80','default':'','sort':'1'";
        assertEquals("1", aolai.setMetaItem(req("/m", item + "}")).get("status"));
        // same key again: an upsert
        aolai.setMetaItem(req("/m", item.replace("'A'", "'A2'") + ",'x':'1'}"));
        aolai.addMeta(map("table", "T_META", "field", "M_B", "alias", "mB", "name", "B", "type", "INTEGER",
                "null", "0", "i18n", "0", "pkey", "0", "width", "80", "default", "0", "sort", "2"), true);

        Map<String, Object> res = aolai.getMetaList(req("/m", "{'table':'T_META'}"));
        List<Map<String, String>> list = (List<Map<String, String>>) res.get("info");
        assertEquals(2, list.size());
        assertEquals("A2", list.get(0).get("name"));
        // getTableMeta keeps the sort order, so M_B with sort 2 comes second.
        assertEquals("mB", aolai.getTableMeta("T_META").get(1).get("alias"));
        assertTrue(aolai.getMetaTable().contains("T_META"));
        assertEquals(4, aolai.getMeta("getMenuRole").size());

        // a missing key is refused
        try {
            // Without name, type and the other keys, the item is refused with a FailedException
            // whose message is null.
            aolai.setMetaItem(req("/m", "{'table':'T_META','field':'M_C','alias':'mC'}"));
            fail();
        } catch (FailedException e) {
            assertNull(e.getMessage());
        }
        // delMetaItem takes a single where map and delMetaItems a list of them; each removes only
        // the matching alias.
        assertEquals("1", aolai.delMetaItem(req("/m", "{'where':{'table':'T_META','alias':'mA'}}")).get("status"));
        assertEquals(1, aolai.getMetaList("T_META").size());
        assertEquals("1", aolai.delMetaItems(req("/m", "{'where':[{'table':'T_META','alias':'mB'}]}")).get("status"));
        assertTrue(aolai.getMetaList("T_META").isEmpty());
        try {
            // An empty where is refused rather than deleting every row.
            aolai.delMetaItem(req("/m", "{'where':{}}"));
            fail();
        } catch (FailedException e) {
        }
    }

    @Test
    public void tablesFromMeta() {
        // Rows are field, alias, type, null, i18n, pkey and default: TAB_ID is the key, and
        // TAB_NAME is not null, stored per locale, with the SQL literal 'x' as default.
        table(null, "T_TAB", new String[] { "TAB_ID", "tabId", "VARCHAR(8)", "1", "0", "1", "" },
                new String[] { "TAB_NAME", "tabName", "VARCHAR(16)", "1", "1", "0", "'x'" },
                new String[] { "TAB_QTY", "tabQty", "INTEGER", "0", "0", "0", "" });
        assertTrue(aolai.tableExists(null, "T_TAB"));
        List<Map<String, String>> cols = aolai.getColumns(null, "T_TAB", null);
        // The i18n column expands into one column per locale in I18N_LOCALES, ZH then EN, in place
        // of TAB_NAME.
        assertEquals("TAB_ID,TAB_NAME_ZH,TAB_NAME_EN,TAB_QTY", cols.get(0).get("field") + "," + cols.get(1).get("field")
                + "," + cols.get(2).get("field") + "," + cols.get(3).get("field"));
        // A lower-case column name filters the list to that column, whose type is reported as int.
        assertEquals("int", aolai.getColumns(null, "T_TAB", "tab_qty").get(0).get("type"));

        // DEFAULT and PRIMARY KEY
        aolai.addRecord("T_TAB", map("tabId", "1"));
        // With no tabName given the default fills it, and i18n EN reads the TAB_NAME_EN column.
        assertEquals("x", aolai.findOne("T_TAB", map("tabId", "1", "i18n", "EN")).get("tabName"));
        try {
            // A second row with the same key breaks the primary key.
            aolai.addRecord("T_TAB", map("tabId", "1"));
            fail();
        } catch (RuntimeException e) {
        }
        // NOT NULL
        try {
            // A null tabName for ZH violates NOT NULL, and the failed insert leaves no row behind.
            aolai.addRecord("T_TAB", map("tabId", "2", "tabName", null, "i18n", "ZH"));
            fail();
        } catch (RuntimeException e) {
            assertFalse(aolai.exists("T_TAB", map("tabId", "2")));
        }

        assertEquals("1", aolai.dropTable(null, "T_TAB").get("status"));
        assertFalse(aolai.tableExists(null, "T_TAB"));
        try {
            // A table name containing a semicolon is refused with FailedException.
            aolai.createTable(null, "T_TAB;");
            fail();
        } catch (FailedException e) {
        }
    }

    @Test
    public void fieldSettings() {
        meta("T_FLD", new String[] { "FLD_ID", "fldId", "VARCHAR(8)", "1", "0", "1", "" },
                new String[] { "FLD_NAME", "fldName", "VARCHAR(16)", "0", "1", "0", "" });
        // Clears this URI's field settings left from earlier runs.
        aolai.delete("FIELD", map("fieldUri", "/fld/list"));
        // fieldSort is not required
        assertEquals("1", aolai.setFieldItem(req("/f", "{'fieldUri':'/fld/list','fieldAlias':'fldName'}")).get("status"));
        try {
            aolai.setFieldItem(req("/f", "{'fieldUri':'/fld/list'}"));
            fail();
        } catch (FailedException e) {
        }
        String items = "{'table':'FIELD','items':[{'fieldUri':'/fld/list','fieldAlias':'fldName','fieldSort':2},"
                + "{'fieldUri':'/fld/list','fieldAlias':'fldId','fieldSort':1}]}";
        // setFieldItems saves several settings at once, given the table name and an items list.
        assertEquals("1", aolai.setFieldItems(req("/f", items)).get("status"));

        List<Map<String, String>> list = aolai.getFieldList(req("/fld/list", "{}"));
        assertEquals(2, list.size());
        // getFieldList takes the URI from the request path and sorts by fieldSort, so fldId, with
        // sort 1, comes first.
        assertEquals("fldId", list.get(0).get("fieldAlias"));
        assertEquals("2", list.get(1).get("fieldSort"));

        // cols.custom: the user's fields name the select list
        ConfUtil.IS_CUSTOM_COLS = true;
        try {
            // With IS_CUSTOM_COLS on, the DTO for /fld/list maps each chosen alias to its column,
            // and fldName!i marks the i18n field with 1.
            Map<String, String> dto = aolai.getMetaDto(null, "/fld/list");
            assertEquals("FLD_ID", dto.get("fldId"));
            assertEquals("1", dto.get("fldName!i"));
        } finally {
            // The static switch is reset in finally, so a failed assertion does not carry it into
            // other tests.
            ConfUtil.IS_CUSTOM_COLS = false;
        }

        String where = "{'where':[{'fieldUri':'/fld/list','fieldAlias':'fldName'}]}";
        assertEquals("1", aolai.delFieldInfo(req("/f", where)).get("status"));
        // Only the matching alias is removed, leaving fldId.
        assertEquals(1, aolai.getFieldList(req("/fld/list", "{}")).size());
    }
}
