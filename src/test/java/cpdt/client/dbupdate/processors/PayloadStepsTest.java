package cpdt.client.dbupdate.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cpdt.client.dbupdate.DerbyTestSupport;
import cpdt.client.exception.ClientCommonException;
import cpdt.domain.mapper.JavaXMLMapper;

import org.junit.Test;

/**
 * The steps that fill new DELIVERY_REQUEST columns from each row's XML payload.
 */
public class PayloadStepsTest extends DerbyTestSupport {

    private static final String ANN = "<name>Ann Smith</name><customerClientId>C-17</customerClientId>"
            + "<country>CA</country><postalZipCode>K1A0B1</postalZipCode>";

    private final JavaXMLMapper mapper = new JavaXMLMapper();

    private void deliveryRequests(String... payloads) throws Exception {
        // Only the columns the payload steps start from; each step adds the rest.
        sql("create table delivery_request (dr_id varchar(35), xml_payload clob)");
        for (int i = 0; i < payloads.length; i++) {
            // Ids DR-1, DR-2… follow payload order, so "order by dr_id" matches it.
            insert("insert into delivery_request values (?, ?)", "DR-" + (i + 1), payloads[i]);
        }
    }

    @Test
    public void addDRCategoryFillsCategoryFromPayload() throws Exception {
        deliveryRequests(payload("SHP", ANN), payload("RTN", null));

        run(new AddDRCategory(mapper));

        assertEquals("SHP|RTN", rows("select category_cd from delivery_request order by dr_id"));
        // Every row also gets LAST_MODIFIED_DATE.
        assertEquals("", rows("select * from delivery_request where last_modified_date is null"));
        // The step's helper column is gone afterwards.
        assertFalse(hasColumn("DELIVERY_REQUEST", "DO_CATEGORY_POPULATE"));
    }

    @Test
    public void addDRColsForSortingFillsNamePinAndContract() throws Exception {
        deliveryRequests(payload("SHP", ANN), payload("SHP", null));

        run(new AddDRColsForSorting(mapper));

        // A payload without destination leaves DEST_NAME null while PIN and CONTRACT_ID still
        // fill.
        assertEquals("Ann Smith,1234567890123,0040012345|null,1234567890123,0040012345",
                rows("select dest_name, pin, contract_id from delivery_request order by dr_id"));
        assertFalse(hasColumn("DELIVERY_REQUEST", "DO_SORT_POPULATE"));
    }

    @Test
    public void aStepThatFailsPartWayLeavesNoChangeAndReportsConversionError() throws Exception {
        // Only the second payload lacks a category, so the failure comes after a row was already
        // converted.
        deliveryRequests(payload("SHP", ANN), payload(null, ANN));

        try {
            run(new AddDRCategory(mapper));
            fail("a payload without a category must fail the step");
        } catch (ClientCommonException e) {
            assertEquals("CLIENT_DATABASE_CONVERSION_ERROR", e.getMessage());
        }

        // Neither added column survives: the whole step is undone, not just the failing row.
        assertFalse(hasColumn("DELIVERY_REQUEST", "CATEGORY_CD"));
        assertFalse(hasColumn("DELIVERY_REQUEST", "LAST_MODIFIED_DATE"));
        assertTrue(hasColumn("DELIVERY_REQUEST", "XML_PAYLOAD"));
    }

}
