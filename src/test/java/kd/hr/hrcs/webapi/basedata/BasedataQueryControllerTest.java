/*
 * Tests getBasedataList, over HTTP and once by a direct call. It covers the default enabled and
 * audited filters, keyword matching on name or number, query parameters that replace or drop those
 * filters, the boid of history-model rows, error codes for bad requests, and the cap on how many
 * rows are answered.
 */
package kd.hr.hrcs.webapi.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stub.HostTest;

class BasedataQueryControllerTest extends HostTest {

    private static final String LIST = "/openapi/base/getBasedataList?";

    @Test
    void listsEnabledAuditedRowsMatchingNameOrNumber() throws IOException {
        // Only enabled, audited rows appear. Row 101 matches the keyword by name and row 102 by
        // number.
        assertEquals("{\"status\":true,\"data\":[{\"id\":\"101\",\"number\":\"CT01\",\"name\":\"Labour contract\"},"
                        + "{\"id\":\"102\",\"number\":\"contract-02\",\"name\":\"Dispatch agreement\"}]}",
                get(LIST + "keyword=contract&entityNumber=hrcs_contracttype"));
    }

    @Test
    void givenFiltersReplaceTheDefaultsAndAllSkipsThem() throws IOException {
        // enable=0 replaces the default enable filter, so only the disabled row 103 comes back.
        assertEquals("[103]", ids("keyword=contract&entityNumber=hrcs_contracttype&enable=0"));
        // status=all drops the status filter while the default enable filter still applies. This
        // adds row 104 and keeps 103 out.
        assertEquals("[101, 102, 104]", ids("keyword=contract&entityNumber=hrcs_contracttype&status=all"));
        // The keyword and the values are trimmed, and ALL matches in any case. With both filters
        // dropped, all four rows come back.
        assertEquals("[101, 102, 103, 104]",
                ids("keyword=%20contract%20&entityNumber=hrcs_contracttype&enable=%20ALL%20&status=all"));
    }

    @Test
    void historyModelRowsCarryBoidAndFieldsTheEntityLacksAreNotFiltered() throws IOException {
        // Without a version parameter only current versions appear. Each row carries a boid, here
        // equal to its id.
        String current = get(LIST + "keyword=HR&entityNumber=hrcs_position");
        assertEquals("{\"status\":true,\"data\":[{\"id\":\"201\",\"number\":\"P01\",\"name\":\"HR manager\",\"boid\":\"201\"},"
                + "{\"id\":\"203\",\"number\":\"P02\",\"name\":\"HR specialist\",\"boid\":\"203\"}]}", current);
        // iscurrentversion=0 replaces the current-version default and gives the older row 202.
        assertEquals("[202]", ids("keyword=HR&entityNumber=hrcs_position&iscurrentversion=0"));
    }

    @Test
    void rejectsUnknownNonHrAndNonBasedataEntitiesAndAMissingKeyword() throws IOException {
        // An unknown entity, one outside hrcs and one that is not base data all give PARAM_ERROR.
        for (String entity : new String[]{"no_such_entity", "bd_currency", "hrcs_esigntask"}) {
            assertEquals("PARAM_ERROR", answer("keyword=C&entityNumber=" + entity).get("errorCode"), entity);
        }
        // A missing keyword ends as SYSTEM_ERROR, not PARAM_ERROR.
        assertEquals("SYSTEM_ERROR", answer("entityNumber=hrcs_contracttype").get("errorCode"));
    }

    @Test
    void answersAtMostTheFirstHundredRows() {
        // Adds 120 enabled, audited rows that all match the keyword. With the seeded rows, more
        // than 100 qualify, and the direct call with null filters answers exactly 100.
        for (int i = 0; i < 120; i++) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("hrcs_contracttype");
            row.set("number", "BULK" + i);
            row.set("name", "Bulk contract " + i);
            row.set("enable", "1");
            row.set("status", "C");
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
        assertEquals(100, new BasedataQueryController()
                .getBasedataList("contract", "hrcs_contracttype", null, null, null).getData().size());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> answer(String query) throws IOException {
        return SerializationUtils.fromJsonString(get(LIST + query), Map.class);
    }

    @SuppressWarnings("unchecked")
    private static String ids(String query) throws IOException {
        List<String> ids = new ArrayList<>();
        // Keeps the ids in answer order, so the assertions also check the order.
        for (Map<String, Object> row : (List<Map<String, Object>>) answer(query).get("data")) {
            ids.add((String) row.get("id"));
        }
        return ids.toString();
    }
}
