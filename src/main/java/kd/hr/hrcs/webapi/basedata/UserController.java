/*
 * Returns the number and name of the user bound to the current request, through a GET endpoint
 * under /openapi/base. It reads the user id from RequestContext, rejects a missing or non-positive
 * id, loads only the number and name of that bos_user record, and copies them into a UserResult.
 * Each failure path, including thrown exceptions, yields a failed CustomApiResult with its own
 * error code rather than an exception.
 */
package kd.hr.hrcs.webapi.basedata;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hrcs.webapi.basedata.model.UserResult;

/**
 * 用户信息查询控制器
 * <p>
 * 提供当前代理用户信息返回的 HTTP 接口，
 * 用于获取用户编码和名称信息。
 * </p>
 */
@ApiController(value = "userQuery", desc = "用户信息查询")
@ApiMapping("/openapi/base")
public class UserController {

    private static final Log log = LogFactory.getLog(UserController.class);
    /**
     * Module id used with ResManager.loadKDString for the localized error messages below.
     */
    private static final String MODULE_ID = "hrmp-hrcs-webapi";

    /** 用户上下文为空 */
    private static final String ERR_USER_CTX_EMPTY = "USER_CTX_EMPTY";
    /** 用户不存在 */
    private static final String ERR_USER_NOT_FOUND = "USER_NOT_FOUND";
    /** 系统运行时异常错误码 */
    private static final String ERROR_CODE_SYSTEM_ERROR = "SYSTEM_ERROR";

    /**
     * 获取用户编码和名称
     * <p>
     * 使用 BusinessDataServiceHelper.loadSingle 加载当前用户的 bos_user 数据，
     * 仅获取 number、name 字段。
     * </p>
     *
     * @return 成功时返回用户编码和名称，失败时返回错误码及消息：
     *         <ul>
     *           <li>USER_CTX_EMPTY — 用户上下文为空</li>
     *           <li>USER_NOT_FOUND — 用户在系统中不存在</li>
     *         </ul>
     */
    @ApiGetMapping(value = "/getUserInfo", desc = "获取用户编码和名称")
    public CustomApiResult<UserResult> getUserInfo() {
        log.info("====== [getUserInfo] input");
        try {
            RequestContext ctx = RequestContext.get();
            // A null context leaves userId null; otherwise the context's current user id is boxed.
            // Both a missing context and an id of 0 or below therefore end in USER_CTX_EMPTY.
            Long userId = ctx != null ? Long.valueOf(ctx.getCurrUserId()) : null;

            if (userId == null || userId <= 0) {
                log.warn("====== [getUserInfo] output(fail) errorCode={}, message=用户上下文为空",
                        ERR_USER_CTX_EMPTY);
                return CustomApiResult.fail(ERR_USER_CTX_EMPTY,
                        ResManager.loadKDString("用户上下文为空，请检查OpenAPI配置的代理用户",
                                "UserController_0", MODULE_ID));
            }

            // Loads the user record by primary key with only the number and name fields. A null
            // result means no bos_user row has this id.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user", "number,name");

            if (user == null) {
                log.warn("====== [getUserInfo] output(fail) errorCode={}, userId={}",
                        ERR_USER_NOT_FOUND, userId);
                // The localized template receives the user id through String.format, so the
                // message shows which id was not found.
                return CustomApiResult.fail(ERR_USER_NOT_FOUND,
                        String.format(
                                ResManager.loadKDString("用户信息不存在，userId=%1s",
                                        "UserController_1", MODULE_ID),
                                userId));
            }

            UserResult result = new UserResult();
            // Only the two loaded fields are read; any other field of bos_user is not available on
            // this object.
            result.setNumber(user.getString("number"));
            result.setName(user.getString("name"));

            log.info("====== [getUserInfo] output(success) userId={}, number={}", userId, result.getNumber());
            return CustomApiResult.success(result);
        } catch (Exception e) {
            log.error("====== [getUserInfo] exception: {}: {}", e.getClass().getSimpleName(), e.getMessage(), e);
            // The message has the same shape as in the base data controller: exception class,
            // message and top stack frame, under SYSTEM_ERROR.
            String errMsg = e.getClass().getSimpleName() + ": " + e.getMessage();
            if (e.getStackTrace() != null && e.getStackTrace().length > 0) {
                errMsg += " at " + e.getStackTrace()[0].toString();
            }
            return CustomApiResult.fail(ERROR_CODE_SYSTEM_ERROR, errMsg);
        }
    }
}
