/*
 * Tests the callback endpoint over HTTP through HostTest. Each call posts bizContent as a form
 * body with X-FASC headers, then checks the answer body and the rows loaded from stubs/data.json,
 * which is reloaded before each test. Most signatures are computed with FddCallBackService.sign
 * and the demo app's secret; one test uses a fixed literal sign.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import stub.HostTest;

class HRESignCallBackTest extends HostTest {

    private static final String SUCCESS = "{\"msg\":\"success\"}";
    private static final String FAIL = "{\"msg\":\"fail\"}";
    /**
     * A fixed timestamp, so a sign depends only on the other headers and the content.
     */
    private static final String TIMESTAMP = "1765872000000";
    private static final String ST1001_FINISHED = "{\"signTaskId\":\"ST1001\",\"signTaskStatus\":\"task_finished\"}";

    @Test
    void handlesTheProvidersSignedCallback() throws IOException {
        // The sign below is a literal rather than computed here, so this test pins the algorithm
        // of FddCallBackService.sign: any change to the sorting, hashing or key derivation makes
        // it fail.
        Map<String, String> headers = headers("hrcs-demo-app", "sign-task-finished", "a1b2c3d4");
        headers.put("X-FASC-Sign", "11ab1c813769db4ec0e6f16bfe71132bca70719e06a7b2f57ee78bd9fdedcc22");
        assertEquals(SUCCESS, post(headers, ST1001_FINISHED));
        // Task 601 is the row whose signtaskid is ST1001, so the status posted is written there.
        assertEquals("task_finished", field("hrcs_esigntask", 601L, "taskstatus"));
        // The handled callback is stored under its nonce, with the event code and the raw content.
        DynamicObject callBack = BusinessDataServiceHelper.loadSingle("hrcs_esigncallback",
                "event,bizcontent,invokestatus", new QFilter[]{new QFilter("nonce", "=", "a1b2c3d4")});
        assertEquals("sign-task-finished", callBack.getString("event"));
        assertEquals(ST1001_FINISHED, callBack.getString("bizcontent"));
        assertEquals("success", callBack.getString("invokestatus"));
    }

    @Test
    void aWrongSignOrAnUnknownAppFailsAndSavesNothing() throws IOException {
        Map<String, String> headers = signed("hrcs-demo-app", "sign-task-finished", ST1001_FINISHED);
        String sign = headers.get("X-FASC-Sign");
        // Swaps the first hex digit for a different one, so the sign is wrong in exactly one
        // character whatever it started with.
        headers.put("X-FASC-Sign", (sign.charAt(0) == '0' ? "1" : "0") + sign.substring(1));
        assertEquals(FAIL, post(headers, ST1001_FINISHED));
        // Signed with the demo secret but under another app id, so the check fails for that app
        // too.
        assertEquals(FAIL, post(signed("other-app", "sign-task-finished", ST1001_FINISHED), ST1001_FINISHED));
        // sign_progress is the status the data file starts with, so neither failed call saved
        // anything.
        assertEquals("sign_progress", field("hrcs_esigntask", 601L, "taskstatus"));
        assertEquals(0, callBackCount());
    }

    @Test
    void blankContentMissingHeadersAndUnhandledEventsSaveNothing() throws IOException {
        // Blank content is answered with success, but no callback row is written.
        assertEquals(SUCCESS, post(signed("hrcs-demo-app", "sign-task-finished", ST1001_FINISHED), " "));
        Map<String, String> noNonce = signed("hrcs-demo-app", "sign-task-finished", ST1001_FINISHED);
        noNonce.remove("X-FASC-Nonce");
        // Without a nonce the call still answers success and records nothing.
        assertEquals(SUCCESS, post(noNonce, ST1001_FINISHED));
        // Neither the URL-verify event nor an undefined event code writes a row.
        assertEquals(SUCCESS, post(signed("hrcs-demo-app", "notifyUrlVerify", ST1001_FINISHED), ST1001_FINISHED));
        assertEquals(SUCCESS, post(signed("hrcs-demo-app", "no-such-event", ST1001_FINISHED), ST1001_FINISHED));
        assertEquals(0, callBackCount());

        // sign-task-expire is recorded as a callback but leaves the task status as it was. The
        // count is 1 because this is the only call in this test that wrote a row.
        assertEquals(SUCCESS, post(signed("hrcs-demo-app", "sign-task-expire", ST1001_FINISHED), ST1001_FINISHED));
        assertEquals("sign_progress", field("hrcs_esigntask", 601L, "taskstatus"));
        assertEquals(1, callBackCount());
    }

    @Test
    void eachHandlerUpdatesItsRecord() throws IOException {
        // Seal 501 is the one with verifyId V1001. On success, both the status and the sealId are
        // stored.
        callBack("seal-verify-successed", "{\"verifyId\":\"V1001\",\"sealId\":\"S1001\"}");
        assertEquals("successed", field("hrcs_esignseal", 501L, "verifystatus"));
        assertEquals("S1001", field("hrcs_esignseal", 501L, "sealid"));

        // On a failed verification the sealId in the content is ignored, so S1002 stays in place
        // of S9999.
        callBack("seal-verify-failed", "{\"verifyId\":\"V1002\",\"sealId\":\"S9999\"}");
        assertEquals("failed", field("hrcs_esignseal", 502L, "verifystatus"));
        assertEquals("S1002", field("hrcs_esignseal", 502L, "sealid"));

        // expiresTime arrives as a JSON number. It reads back as "1766000000000" because it is
        // parsed as a long and getString uses String.valueOf; a double would read "1.766E12".
        callBack("seal-authorize-free-sign", "{\"sealId\":\"S1002\",\"businessId\":\"B01\",\"expiresTime\":1766000000000}");
        assertEquals("B01", field("hrcs_esignseal", 502L, "freesignbizid"));
        assertEquals("1766000000000", field("hrcs_esignseal", 502L, "freesignexpires"));

        // corp-001 is the clientcorpid of app 401.
        callBack("corp-authorize", "{\"clientCorpId\":\"corp-001\",\"openCorpId\":\"OC01\",\"authResult\":\"success\"}");
        assertEquals("OC01", field("hrcs_esignapp", 401L, "opencorpid"));
        assertEquals("success", field("hrcs_esignapp", 401L, "authresult"));

        callBack("sign-task-sign-rejected", "{\"signTaskId\":\"ST1002\",\"signTaskStatus\":\"sign_rejected\"}");
        assertEquals("sign_rejected", field("hrcs_esigntask", 602L, "taskstatus"));
    }

    @Test
    void anEventWithoutItsLocalRecordFails() throws IOException {
        String unknownTask = "{\"signTaskId\":\"ST9999\",\"signTaskStatus\":\"task_finished\"}";
        // No task has signTaskId ST9999, so the answer is fail and both task rows keep their
        // starting status.
        assertEquals(FAIL, post(signed("hrcs-demo-app", "sign-task-finished", unknownTask), unknownTask));
        assertEquals("sign_progress", field("hrcs_esigntask", 601L, "taskstatus"));
        assertEquals("sign_progress", field("hrcs_esigntask", 602L, "taskstatus"));
    }

    private static void callBack(String event, String bizContent) throws IOException {
        // The event code is the assertion message, so a failure names the event that failed.
        assertEquals(SUCCESS, post(signed("hrcs-demo-app", event, bizContent), bizContent), event);
    }

    private static Map<String, String> headers(String appId, String event, String nonce) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-FASC-App-Id", appId);
        headers.put("X-FASC-Sign-Type", "HMAC-SHA256");
        headers.put("X-FASC-Timestamp", TIMESTAMP);
        headers.put("X-FASC-Nonce", nonce);
        headers.put("X-FASC-Event", event);
        return headers;
    }

    /** The headers of a callback signed with the demo app's secret, under a nonce of its own. */
    private static Map<String, String> signed(String appId, String event, String bizContent) {
        // nanoTime gives each call its own nonce, so each call gets its own callback row.
        Map<String, String> headers = headers(appId, event, "n-" + System.nanoTime());
        // Copies the headers before bizContent is added and before X-FASC-Sign is set. The signed
        // map is therefore the five headers plus bizContent, without the sign itself.
        Map<String, String> paramMap = new HashMap<>(headers);
        paramMap.put("bizContent", bizContent);
        headers.put("X-FASC-Sign", FddCallBackService.sign(paramMap, TIMESTAMP, "hrcs-demo-secret"));
        return headers;
    }

    private static String post(Map<String, String> headers, String bizContent) throws IOException {
        // The content is URL-encoded into the form. The sign was computed over the decoded text,
        // so the host must decode it before checking.
        return call("/openapi/hresign/fdd/callBackService", headers, "bizContent=" + URLEncoder.encode(bizContent, "UTF-8"));
    }

    private static String field(String entity, long id, String field) {
        // Loads by primary id, not by the business key the callback used.
        return BusinessDataServiceHelper.loadSingle(id, entity, field).getString(field);
    }

    private static int callBackCount() {
        // Counts every callback row in the store, with no filter.
        return QueryServiceHelper.query("hrcs_esigncallback", "nonce", new QFilter[0]).size();
    }
}
