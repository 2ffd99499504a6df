/*
 * Exposes a GET endpoint under /openapi/base that lists the base data records of one entity by
 * keyword, with optional enable, status and current-version filters. The controller only
 * normalises the inputs and logs the outcome. The service it creates in its constructor validates
 * the entity, builds the filters, runs the query and caps the result. Every failure, whether the
 * service returns it or an exception is thrown, reaches the caller as a failed CustomApiResult
 * rather than an exception.
 */
package kd.hr.hrcs.webapi.basedata;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.hr.hrcs.webapi.basedata.model.BasedataResult;

/**
 * 基础资料查询控制器
 * 提供基础资料查询 HTTP 接口，支持按实体标识、关键词、启用状态、审核状态、当前版本进行过滤
 */
@ApiController(value = "basedataQuery", desc = "基础资料查询")
@ApiMapping("/openapi/base")
public class BasedataQueryController {

    private static final Log log = LogFactory.getLog(BasedataQueryController.class);

    /** 系统运行时异常错误码 */
    private static final String ERROR_CODE_SYSTEM_ERROR = "SYSTEM_ERROR";

    /**
     * Each controller instance builds its own service in the constructor. The service holds only
     * static constants, so sharing or recreating it carries no per-request state.
     */
    private final BasedataQueryService basedataQueryService;

    public BasedataQueryController() {
        this.basedataQueryService = new BasedataQueryService();
    }

    /**
     * 查询基础资料列表
     *
     * 根据实体标识（必填）、名称/编码关键词（必填）进行查询，可选支持启用状态、
     * 审核状态、当前版本进行过滤，返回匹配的基础资料列表
     *
     * @param keyword 关键词（必填），基础资料的名称或编码包含该关键词
     * @param entityNumber 实体标识（必填），基础资料实体标识（实体编码）
     * @param enable 启用状态（可选），默认1（启用），传0查禁用，传all不参与过滤
     * @param status 审核状态（可选），默认C（已审核），传入指定值过滤，传入all不参与过滤
     * @param iscurrentversion 当前版本（可选），默认1（当前版本），传入0查历史版本，传入all不参与过滤
     * @return 基础资料列表结果
     */
    @ApiGetMapping(value = "/getBasedataList", desc = "查询基础资料列表")
    public CustomApiResult<List<BasedataResult>> getBasedataList(
            @ApiParam(value = "基础资料名称或编码关键词，支持模糊匹配", required = true) String keyword,
            @ApiParam(value = "实体标识（实体编码）", required = true) String entityNumber,
            @ApiParam(value = "启用状态过滤，默认1（启用），传0查禁用，传all跳过", required = false) String enable,
            @ApiParam(value = "审核状态过滤，默认C（已审核），传all跳过", required = false) String status,
            @ApiParam(value = "当前版本过滤，默认1（当前版本），传0查历史版本，传all跳过", required = false) String iscurrentversion) {

        log.info("====== [getBasedataList] input keyword={}, entityNumber={}, enable={}, status={}, iscurrentversion={}",
                keyword, entityNumber, enable, status, iscurrentversion);
        // Any exception inside is caught below and turned into a SYSTEM_ERROR result. This
        // includes a NullPointerException from trimming a null keyword or entityNumber.
        try {
            // 空白字符串转为null
            enable = trimOptional(enable);
            status = trimOptional(status);
            iscurrentversion = trimOptional(iscurrentversion);

            // The required values are trimmed but not checked for emptiness. An empty keyword
            // yields the pattern "%%", which matches every row up to the service's 100-row cap.
            CustomApiResult<List<BasedataResult>> result = basedataQueryService.queryBasedataList(
                    keyword.trim(),
                    entityNumber.trim(),
                    enable,
                    status,
                    iscurrentversion);

            // On success the service always returns a list, possibly empty, so size() needs no
            // null check here.
            if (result.isStatus()) {
                log.info("====== [getBasedataList] output(success) size={}", result.getData().size());
            } else {
                log.warn("====== [getBasedataList] output(fail) errorCode={}, message={}",
                        result.getErrorCode(), result.getMessage());
            }
            return result;

        } catch (Exception e) {
            log.error("====== [getBasedataList] exception: {}: {}", e.getClass().getSimpleName(), e.getMessage(), e);
            // The message carries the exception class, its message and the top stack frame. For
            // example, a NullPointerException with no message gives "NullPointerException: null"
            // followed by " at " and the first frame.
            String errMsg = e.getClass().getSimpleName() + ": " + e.getMessage();
            if (e.getStackTrace() != null && e.getStackTrace().length > 0) {
                errMsg += " at " + e.getStackTrace()[0].toString();
            }
            return CustomApiResult.fail(ERROR_CODE_SYSTEM_ERROR, errMsg);
        }
    }

    /**
     * 对可选参数进行trim，空字符串返回null
     */
    private String trimOptional(String value) {
        // Returns null for null or whitespace-only input and the trimmed text otherwise, so " a "
        // becomes "a" and "   " becomes null.
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
