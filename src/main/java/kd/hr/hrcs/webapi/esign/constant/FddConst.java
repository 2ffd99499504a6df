/*
 * Constants of the e-sign provider's callback, implemented by HRESignCallBackController. The
 * controller uses none of them yet, so the interface is empty.
 */
package kd.hr.hrcs.webapi.esign.constant;

/**
 * 电子签回调常量
 */
public interface FddConst {
}
