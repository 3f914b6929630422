package cpdt.client.dbupdate.processors;

import static org.junit.Assert.assertEquals;

import cpdt.client.dbupdate.DerbyTestSupport;

import org.junit.Test;

public class UpdateUaDiEditTableTest extends DerbyTestSupport {

    @Test
    public void renumbersEachNodeOnItsOwnAndAddsOverridesAfterCounts() throws Exception {
        sql("create table user_prefs_value (node_id varchar(36), name varchar(200), value varchar(200))");
        for (String node : new String[] { "N1", "N2" }) {
            // Each node starts with positions 0, 1 and 2.
            insert("insert into user_prefs_value values (?, 'DIEditor.tblUADIEdits.route.pos', '0'),"
                    + " (?, 'DIEditor.tblUADIEdits.houseCount.pos', '1'), (?, 'DIEditor.tblUADIEdits.apartmentCount.pos', '2')",
                    node, node, node);
        }

        run(new UpdateUaDiEditTable());

        // Counts move up one to leave room for their overrides: houseCount 1→2, override 3,
        // apartmentCount 2→4, override 5.
        String expected = "route,0|houseCount,2|overrideHouseCount,3|apartmentCount,4|overrideApartmentCount,5";
        for (String node : new String[] { "N1", "N2" }) {
            // substr strips the 22-character "DIEditor.tblUADIEdits." prefix and the 4-character
            // ".pos" suffix; values are single digits, so string order equals numeric order.
            assertEquals(expected, rows("select substr(name, 23, length(name) - 26), value from user_prefs_value"
                    + " where node_id = '" + node + "' order by value"));
        }
    }

}
