/*
 * Verifies one callback of the e-sign provider and applies its event to the local records.
 * checkService loads the app secret of the X-FASC-App-Id value from hrcs_esignapp and compares the
 * provider's signature of the parameter map with the sign header. Each handler reads bizContent,
 * loads the record the event is about by filter, sets the values the event carries and saves it.
 * Where no local record matches, nothing is saved and the handler answers {"msg":"fail"}.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;

/**
 * 电子签回调服务
 */
public class FddCallBackService {

    private static final Log LOGGER = LogFactory.getLog(FddCallBackService.class);

    private static final String MSG_SUCCESS = "{\"msg\":\"success\"}";
    private static final String MSG_FAIL = "{\"msg\":\"fail\"}";

    /** 电子签应用 */
    private static final String ENTITY_ESIGN_APP = "hrcs_esignapp";
    private static final String ESIGN_APP_FIELDS = "appid,appsecret,clientcorpid,opencorpid,authresult";
    /** 电子签印章 */
    private static final String ENTITY_ESIGN_SEAL = "hrcs_esignseal";
    private static final String ESIGN_SEAL_FIELDS = "verifyid,sealid,verifystatus,freesignbizid,freesignexpires";
    /** 电子签签署任务 */
    private static final String ENTITY_ESIGN_TASK = "hrcs_esigntask";
    private static final String ESIGN_TASK_FIELDS = "signtaskid,taskstatus";

    private static final String HMAC_SHA256 = "HmacSHA256";

    /**
     * Holds the request headers plus bizContent. sign covers every entry, so an entry added or
     * removed here changes the expected signature.
     */
    private final Map<String, String> paramMap;
    private final String sign;
    private final String timestamp;
    private final CallBackEventType callBackEventType;

    public FddCallBackService(Map<String, String> paramMap, String sign, String timestamp,
            CallBackEventType callBackEventType) {
        this.paramMap = paramMap;
        this.sign = sign;
        this.timestamp = timestamp;
        this.callBackEventType = callBackEventType;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public CallBackEventType getCallBackEventType() {
        return callBackEventType;
    }

    /**
     * 校验回调签名：应用不存在或签名不一致时返回false
     */
    public boolean checkService() {
        String appId = paramMap.get("X-FASC-App-Id");
        DynamicObject app = BusinessDataServiceHelper.loadSingle(ENTITY_ESIGN_APP, ESIGN_APP_FIELDS,
                new QFilter[]{new QFilter("appid", "=", appId)});
        String appSecret = app != null ? app.getString("appsecret") : null;
        if (StringUtils.isBlank(appSecret)) {
            LOGGER.warn("checkService: no app secret for appId={}", appId);
            return false;
        }
        // The comparison is exact and case-sensitive against lowercase hex, and a null sign header
        // never matches.
        boolean passed = sign(paramMap, timestamp, appSecret).equals(sign);
        if (!passed) {
            LOGGER.warn("checkService: sign mismatch, appId={}", appId);
        }
        return passed;
    }

    /**
     * 计算回调签名：参数按键排序拼接后取 SHA-256，再以时间戳派生的密钥做 HMAC-SHA256
     */
    static String sign(Map<String, String> paramMap, String timestamp, String appSecret) {
        // The TreeMap sorts the keys, so the order in which they were put does not matter: {b=2,
        // a=1} gives "a=1&b=2". Values are joined raw, with no encoding.
        String paramText = new TreeMap<>(paramMap).entrySet().stream()
                .map(param -> param.getKey() + "=" + param.getValue())
                .collect(Collectors.joining("&"));
        try {
            // The SHA-256 digest is turned into a hex string, and that text, not the raw bytes, is
            // what gets signed. The key is HMAC-SHA256(appSecret, timestamp), then
            // HMAC-SHA256(key, hexDigest) gives the result.
            String signText = hex(MessageDigest.getInstance("SHA-256")
                    .digest(paramText.getBytes(StandardCharsets.UTF_8)));
            byte[] signKey = hmacSha256(appSecret.getBytes(StandardCharsets.UTF_8), timestamp);
            return hex(hmacSha256(signKey, signText));
        } catch (GeneralSecurityException e) {
            // Checked crypto exceptions are wrapped, so callers see an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmacSha256(byte[] key, String text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC_SHA256);
        // A new Mac on each call keeps this static method free of shared state between threads.
        mac.init(new SecretKeySpec(key, HMAC_SHA256));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] digest) {
        // The BigInteger with signum 1 reads the bytes as unsigned but drops leading zeros. %064x
        // pads back to 64 digits, 32 bytes times two, so a digest starting 0x00 0x0f still starts
        // with "000f".
        return String.format("%064x", new BigInteger(1, digest));
    }

    /**
     * All six task events share updateSignTask. The status stored comes from the content's
     * signTaskStatus, not from which event arrived.
     */
    public String signTaskFinished() {
        return updateSignTask();
    }

    public String signTaskSigned() {
        return updateSignTask();
    }

    public String signTaskSignReject() {
        return updateSignTask();
    }

    public String signTaskSignFailed() {
        return updateSignTask();
    }

    public String cancelTask() {
        return updateSignTask();
    }

    public String abolishTask() {
        return updateSignTask();
    }

    /**
     * 印章审核结果：审核成功时同时记录印章ID
     */
    public String sealVerify() {
        Map<String, Object> bizContent = getBizContent();
        DynamicObject seal = loadByKey(ENTITY_ESIGN_SEAL, ESIGN_SEAL_FIELDS, "verifyid", bizContent.get("verifyId"));
        if (seal == null) {
            return MSG_FAIL;
        }
        // Every event other than SEAL_VERIFY_SUCCESSED counts as failed. On failure the sealid
        // already stored is left untouched.
        boolean successed = callBackEventType == CallBackEventType.SEAL_VERIFY_SUCCESSED;
        seal.set("verifystatus", successed ? "successed" : "failed");
        if (successed) {
            seal.set("sealid", bizContent.get("sealId"));
        }
        return save(seal);
    }

    /**
     * 印章免验证签授权
     */
    public String sealAuthorizeFreeSign() {
        Map<String, Object> bizContent = getBizContent();
        DynamicObject seal = loadByKey(ENTITY_ESIGN_SEAL, ESIGN_SEAL_FIELDS, "sealid", bizContent.get("sealId"));
        if (seal == null) {
            return MSG_FAIL;
        }
        seal.set("freesignbizid", bizContent.get("businessId"));
        // Stored as the JSON parser gives it, with no conversion here: a number stays a number.
        seal.set("freesignexpires", bizContent.get("expiresTime"));
        return save(seal);
    }

    /**
     * 企业授权结果
     */
    public String corporateAuth() {
        Map<String, Object> bizContent = getBizContent();
        // The app is found by clientcorpid here, unlike checkService, which looks it up by appid.
        DynamicObject app = loadByKey(ENTITY_ESIGN_APP, ESIGN_APP_FIELDS, "clientcorpid", bizContent.get("clientCorpId"));
        if (app == null) {
            return MSG_FAIL;
        }
        app.set("opencorpid", bizContent.get("openCorpId"));
        app.set("authresult", bizContent.get("authResult"));
        return save(app);
    }

    /**
     * 签署任务状态变更：记录回调中的任务状态
     */
    private String updateSignTask() {
        Map<String, Object> bizContent = getBizContent();
        DynamicObject task = loadByKey(ENTITY_ESIGN_TASK, ESIGN_TASK_FIELDS, "signtaskid", bizContent.get("signTaskId"));
        if (task == null) {
            return MSG_FAIL;
        }
        // Written as given. A content without signTaskStatus overwrites the status with null.
        task.set("taskstatus", bizContent.get("signTaskStatus"));
        return save(task);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getBizContent() {
        // The content is parsed again on each call; each handler calls this once.
        return SerializationUtils.fromJsonString(paramMap.get("bizContent"), Map.class);
    }

    /**
     * Loads at most one row by a single equality on the business key. A miss is logged with the
     * event code and answered as fail by the caller.
     */
    private DynamicObject loadByKey(String entity, String fields, String keyField, Object keyValue) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(entity, fields,
                new QFilter[]{new QFilter(keyField, "=", keyValue)});
        if (record == null) {
            LOGGER.warn("{}: no {} with {}={}", callBackEventType.getX_FASC_Event(), entity, keyField, keyValue);
        }
        return record;
    }

    private String save(DynamicObject record) {
        // Always answers success once the save returns. A failing save surfaces as an exception,
        // not as the fail message.
        SaveServiceHelper.save(new DynamicObject[]{record});
        return MSG_SUCCESS;
    }
}
