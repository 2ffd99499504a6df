/*
 * Records each handled e-sign callback in hrcs_esigncallback: one row per X-FASC-Nonce, found by
 * its nonce or else created, holding the event code, the bizContent and the invoke status.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;

/**
 * 电子签回调记录服务
 */
public class HRCSCallBackServiceHelper {

    /** 电子签回调记录 */
    private static final String ENTITY_ESIGN_CALLBACK = "hrcs_esigncallback";
    private static final String INVOKE_STATUS_SUCCESS = "success";

    private HRCSCallBackServiceHelper() {
    }

    /**
     * 记录回调处理成功
     *
     * @param callBackEventType 回调事件类型
     * @param paramMap 回调参数
     */
    public static void updateInvokeSucess(CallBackEventType callBackEventType, Map<String, String> paramMap) {
        String nonce = paramMap.get("X-FASC-Nonce");
        DynamicObject callBack = BusinessDataServiceHelper.loadSingle(ENTITY_ESIGN_CALLBACK,
                "nonce,event,bizcontent,invokestatus", new QFilter[]{new QFilter("nonce", "=", nonce)});
        if (callBack == null) {
            callBack = BusinessDataServiceHelper.newDynamicObject(ENTITY_ESIGN_CALLBACK);
            callBack.set("nonce", nonce);
        }
        callBack.set("event", callBackEventType.getX_FASC_Event());
        callBack.set("bizcontent", paramMap.get("bizContent"));
        callBack.set("invokestatus", INVOKE_STATUS_SUCCESS);
        SaveServiceHelper.save(new DynamicObject[]{callBack});
    }
}
