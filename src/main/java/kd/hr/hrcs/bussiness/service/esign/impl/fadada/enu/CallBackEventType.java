/*
 * The e-sign provider's callback events, each with the code it sends in the X-FASC-Event header.
 * tranEnum maps a header value back to its constant, or to null for an event not listed here.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu;

/**
 * 电子签回调事件类型
 */
public enum CallBackEventType {

    SIGN_TASK_FINISHED("sign-task-finished"),
    SIGN_TASK_SIGNED("sign-task-signed"),
    SIGN_TASK_SIGN_REJECTED("sign-task-sign-rejected"),
    SIGN_TASK_SIGN_FAILED("sign-task-sign-failed"),
    SEAL_VERIFY_SUCCESSED("seal-verify-successed"),
    SEAL_VERIFY_FAILED("seal-verify-failed"),
    CORP_AUTHORIZE("corp-authorize"),
    SEAL_AUTHORIZE_FREE_SIGN("seal-authorize-free-sign"),
    SIGN_TASK_CANCELED("sign-task-canceled"),
    SIGN_TASK_ABOLISH("sign-task-abolish"),
    SIGN_TASK_EXPIRE("sign-task-expire");

    /** 回调事件编码（X-FASC-Event） */
    private final String x_FASC_Event;

    CallBackEventType(String x_FASC_Event) {
        this.x_FASC_Event = x_FASC_Event;
    }

    public String getX_FASC_Event() {
        return x_FASC_Event;
    }

    /**
     * 根据事件编码获取事件类型
     *
     * @param event X-FASC-Event 请求头的值
     * @return 对应的事件类型，未定义的事件返回null
     */
    public static CallBackEventType tranEnum(String event) {
        for (CallBackEventType type : values()) {
            if (type.x_FASC_Event.equals(event)) {
                return type;
            }
        }
        return null;
    }
}
