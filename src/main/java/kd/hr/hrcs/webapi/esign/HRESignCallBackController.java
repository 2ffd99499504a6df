/*
 * Receives signing-event callbacks posted to /openapi/hresign/fdd/callBackService and passes them
 * to FddCallBackService. fddEventCallback reads the X-FASC-* request headers and the bizContent
 * body into a parameter map, and checks that every required value is present. It then maps the
 * event header to a CallBackEventType. For a supported event it builds the service, which must
 * pass checkService. invoke then picks the handler for that event type and records the successful
 * call through HRCSCallBackServiceHelper.
 */
package kd.hr.hrcs.webapi.esign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.util.CollectionUtils;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddCallBackService;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSCallBackServiceHelper;
import kd.hr.hrcs.webapi.esign.constant.FddConst;

import org.apache.commons.lang3.ObjectUtils;

/**
 * HR电子签 回调处理接口
 */
@ApiController(value = "HRESignCallBack", desc = "HR电子签回调服务")
@ApiMapping("/openapi/hresign/fdd")
public class HRESignCallBackController implements FddConst {

    private static final Log LOGGER = LogFactory.getLog(HRESignCallBackController.class);

    /**
     * Shared reply for requests that are dropped early: blank body, missing parameters, the
     * address-check event, and event types not in the enum. The caller gets "success" in each of
     * these cases.
     */
    private static final CustomApiResult<@ApiResponseBody String> success = CustomApiResult.success("{\"msg\":\"success\"}");

    /**
     * Built with CustomApiResult.success too, so it differs from success only in its msg text. It
     * is returned only when service.checkService() is false.
     */
    private static final CustomApiResult<@ApiResponseBody String> fail = CustomApiResult.success("{\"msg\":\"fail\"}");

    /**
     * 处理电子签回调事件
     *
     * @param bizContent esign 响应参数 data
     */
    @ApiPostMapping(value = "/callBackService", desc = "hrESign callBackService")
    public CustomApiResult<@ApiResponseBody String> fddEventCallback(
            @ApiParam("bizContent") String bizContent) {
        LOGGER.info("hrESign callBackService start");

        // A blank body ends the call before any header is read.
        if (StringUtils.isBlank(bizContent)) {
            LOGGER.warn("bizContent is null");
            return success;
        }
        // 请求头
        Map<String, String> requestHeaders = ServiceApiContext.getRequest().getRequestHeaders();
        LOGGER.info("hrESign callBackService requestHeaders:{}", requestHeaders);

        // Each header is read by getHeadVal, which tries the exact name first and then the
        // lowercase name.
        String appId = getHeadVal(requestHeaders, "X-FASC-App-Id");
        String signType = getHeadVal(requestHeaders, "X-FASC-Sign-Type");
        String sign = getHeadVal(requestHeaders, "X-FASC-Sign");
        String timestamp = getHeadVal(requestHeaders, "X-FASC-Timestamp");
        String nonce = getHeadVal(requestHeaders, "X-FASC-Nonce");
        String event = getHeadVal(requestHeaders, "X-FASC-Event");
        // The map holds six entries. The sign header is kept out of it and passed on its own to
        // checkRequiredParams and the service.
        Map<String, String> paramMap = new HashMap<>(6);
        paramMap.put("X-FASC-App-Id", appId);
        // 签名方式，缺省为 HMAC-SHA256
        paramMap.put("X-FASC-Sign-Type", StringUtils.isNotBlank(signType) ? signType : "HMAC-SHA256");
        paramMap.put("X-FASC-Timestamp", timestamp);
        paramMap.put("X-FASC-Nonce", nonce);
        paramMap.put("X-FASC-Event", event);
        paramMap.put("bizContent", bizContent);
        LOGGER.info("hr电子签回调服务 reqParamMap={}", paramMap);
        // 校验必传参数
        if (!checkRequiredParams(paramMap, sign)) {
            return success;
        }
        // notifyUrlVerify 表示回调地址的校验事件，收到请求后直接返回即可
        if ("notifyUrlVerify".equals(event)) {
            return success;
        }

        // An event name that tranEnum cannot map yields an empty value and is answered with
        // success without further handling.
        CallBackEventType callBackEventType = CallBackEventType.tranEnum(event);
        if (ObjectUtils.isEmpty(callBackEventType)) {
            LOGGER.warn("invoke callBackEventType not yet supported, please confirm that it has been implemented:{}", event);
            return success;
        }
        // The service gets the map, sign, timestamp and event type. checkService must pass before
        // any handler runs.
        FddCallBackService service = new FddCallBackService(paramMap, sign, timestamp, callBackEventType);
        if (!service.checkService()) {
            return fail;
        }
        return getCustomApiResult(service);
    }

    private CustomApiResult<@ApiResponseBody String> getCustomApiResult(FddCallBackService service) {
        // invoke's message string becomes the body of a success result, and the whole result is
        // logged as JSON.
        CustomApiResult<@ApiResponseBody String> res = CustomApiResult.success(this.invoke(service));
        LOGGER.info("hrESign callBackService res{}", SerializationUtils.toJsonString(res));
        LOGGER.info("hrESign callBackService end");
        return res;
    }

    private String invoke(FddCallBackService service) {
        CallBackEventType callBackEventType = service.getCallBackEventType();
        LOGGER.info("invoke callBackEventType={}", callBackEventType.getX_FASC_Event());
        String resultMsg = "";
        // Both seal verification events share sealVerify. Types without a case fall to default,
        // which returns the same JSON as the success constant.
        switch (callBackEventType) {
            case SIGN_TASK_FINISHED:
                resultMsg = service.signTaskFinished();
                break;
            case SIGN_TASK_SIGNED:
                resultMsg = service.signTaskSigned();
                break;
            case SIGN_TASK_SIGN_REJECTED:
                resultMsg = service.signTaskSignReject();
                break;
            case SIGN_TASK_SIGN_FAILED:
                resultMsg = service.signTaskSignFailed();
                break;
            case SEAL_VERIFY_SUCCESSED:
            case SEAL_VERIFY_FAILED:
                resultMsg = service.sealVerify();
                break;
            case CORP_AUTHORIZE:
                resultMsg = service.corporateAuth();
                break;
            case SEAL_AUTHORIZE_FREE_SIGN:
                resultMsg = service.sealAuthorizeFreeSign();
                break;
            case SIGN_TASK_CANCELED:
                resultMsg = service.cancelTask();
                break;
            case SIGN_TASK_ABOLISH:
                resultMsg = service.abolishTask();
                break;
            default:
                LOGGER.info("hrESign callBackService event:{} Not configured on [kd.hr.hrcs.webapi.esign.HRESignCallBackController.EventType], please cofug", callBackEventType.getX_FASC_Event());
                resultMsg = "{\"msg\":\"success\"}";
                break;
        }
        // Runs after every branch, including default. If a handler throws, this line is never
        // reached.
        HRCSCallBackServiceHelper.updateInvokeSucess(callBackEventType, service.getParamMap());
        return resultMsg;
    }


    /**
     * A blank key gives "". Otherwise a miss on the exact name retries the lowercase form, so
     * "X-FASC-Nonce" falls back to "x-fasc-nonce". When neither name is present, whatever the map
     * returns for the lowercase key is passed on, and the required check treats it as blank.
     */
    private String getHeadVal(Map<String, String> requestHeaders, String key) {
        if (StringUtils.isBlank(key)) {
            return "";
        }
        String headVal = requestHeaders.get(key);
        if (StringUtils.isBlank(headVal)) {
            headVal = requestHeaders.get(key.toLowerCase(Locale.ROOT));
        }
        return headVal;
    }

    /**
     * 校验必传参数
     */
    private boolean checkRequiredParams(Map<String, String> paramMap, String sign) {
        // Every blank value is collected before deciding, so one warning names them all. For
        // example, a missing nonce and a missing sign log two messages joined by a comma.
        List<String> paramErrList = new ArrayList<>(6);
        for (Map.Entry<String, String> param : paramMap.entrySet()) {
            String key = param.getKey();
            String value = param.getValue();
            if (StringUtils.isBlank(value)) {
                paramErrList.add("required parameter[" + key + "] is null");
            }
        }
        if (StringUtils.isBlank(sign)) {
            paramErrList.add("required parameter[sign] is null");
        }
        if (CollectionUtils.isNotEmpty(paramErrList)) {
            LOGGER.warn(String.join(",", paramErrList));
            return false;
        }
        return true;
    }


}
