/*
 * Looks up the base data records of one entity whose name or number contains a keyword. The public
 * method first validates the entity: its metadata must load, its definition must belong to an HR
 * business app, and its type must be base data. It then ORs like filters on the entity's own name
 * and number properties. It adds equality filters on enable, status and current version where the
 * entity has those fields. HisModelServiceHelper decides whether boid is selected,
 * QueryServiceHelper.query runs the search, and at most the first 100 rows are converted.
 * Validation failures come back as a failed result, while other exceptions propagate to the
 * caller.
 */
package kd.hr.hrcs.webapi.basedata;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hrcs.webapi.basedata.model.BasedataResult;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

/**
 * 基础资料查询服务
 */
public class BasedataQueryService {

    private static final Log log = LogFactory.getLog(BasedataQueryService.class);
    /**
     * Module id passed to ResManager.loadKDString when loading the localized validation message.
     */
    private static final String MODULE_ID = "hrmp-hrcs-webapi";

    /** 最大返回结果数量 */
    private static final int MAX_RESULT_SIZE = 100;

    /** 实体校验失败错误码 */
    private static final String ERROR_CODE_ENTITY_INVALID = "PARAM_ERROR";

    /** 默认启用状态：启用 */
    private static final String DEFAULT_ENABLE = "1";
    /** 默认审核状态：已审核 */
    private static final String DEFAULT_STATUS = "C";
    /** 默认当前版本：是 */
    private static final String DEFAULT_IS_CURRENT_VERSION = "1";

    /** 查询参数传"all"表示跳过该过滤条件 */
    private static final String FILTER_SKIP_VALUE = "all";

    /** 实体校验使用的预置元数据实体标识 */
    private static final String ENTITY_BOS_ENTITYOBJECT = "bos_entityobject";

    /**
     * 查询基础资料列表（带默认过滤）
     *
     * @param keyword 关键词
     * @param entityNumber 实体标识
     * @param enable 启用状态过滤（null表示用默认值1，"all"表示不过滤）
     * @param status 审核状态过滤（null表示用默认值C，"all"表示不过滤）
     * @param iscurrentversion 当前版本过滤（null表示用默认值1，"all"表示不过滤）
     * @return 查询结果
     */
    public CustomApiResult<List<BasedataResult>> queryBasedataList(String keyword, String entityNumber,
            String enable, String status, String iscurrentversion) {

        log.info("queryBasedataList start, keyword={}, entityNumber={}, enable={}, status={}, iscurrentversion={}",
                keyword, entityNumber, enable, status, iscurrentversion);

        // 1. 校验实体标识是否合法（存在 + 属于HR领域 + 为基础资料类型）
        CustomApiResult<BasedataEntityType> validateResult = validateAndGetEntityType(entityNumber);
        // The failure is rewrapped because the generic result types differ. The error code and
        // message are passed on unchanged.
        if (!validateResult.isStatus()) {
            return CustomApiResult.fail(validateResult.getErrorCode(), validateResult.getMessage());
        }
        BasedataEntityType basedataEntityType = validateResult.getData();
        // The name and number property names come from metadata, so the filters and the select
        // list follow whatever fields the entity declares.
        String nameProperty = basedataEntityType.getNameProperty();
        String numberProperty = basedataEntityType.getNumberProperty();

        log.debug("queryBasedataList entityNumber={}, nameProperty={}, numberProperty={}",
                entityNumber, nameProperty, numberProperty);

        // 2. 构建双属性 OR 过滤：name like '%keyword%' OR number like '%keyword%'
        String likePattern = "%" + keyword + "%";
        // Both filters use the same pattern. The keyword is placed between % signs without any
        // escaping, so "HR" becomes "%HR%".
        QFilter nameFilter = new QFilter(nameProperty, "like", likePattern);
        QFilter numberFilter = new QFilter(numberProperty, "like", likePattern);
        QFilter combinedFilter = nameFilter.or(numberFilter);

        // 3. 构建过滤条件列表
        List<QFilter> filterList = new ArrayList<>(10);
        // The array passed to the query holds this OR filter plus one equality filter per field
        // added below. Each added field therefore narrows the keyword match further.
        filterList.add(combinedFilter);

        // 3.1 启用状态过滤
        addDefaultFilter(filterList, basedataEntityType, "enable", enable, DEFAULT_ENABLE);

        // 3.2 审核状态过滤
        addDefaultFilter(filterList, basedataEntityType, "status", status, DEFAULT_STATUS);

        // 3.3 当前版本过滤
        addDefaultFilter(filterList, basedataEntityType, "iscurrentversion", iscurrentversion, DEFAULT_IS_CURRENT_VERSION);

        log.debug("queryBasedataList entityNumber={}, filterCount={}", entityNumber, filterList.size());

        // 4. 判断是否为支持历史版本的实体，决定是否查询 boid
        boolean isHisModel = HisModelServiceHelper.isInheritHisModelTemplate(entityNumber);
        log.debug("queryBasedataList entityNumber={}, isHisModel={}", entityNumber, isHisModel);

        // 5. 使用 QueryServiceHelper 动态查询（返回字段：id,name,number，支持历史版本的实体额外返回 boid）
        String selectFields = "id," + nameProperty + "," + numberProperty;
        // boid is selected only for history-model entities. This matches the isHisModel branch in
        // convertToResultList, which reads it back, so the two must stay in step.
        if (isHisModel) {
            selectFields += ",boid";
        }
        // The query itself has no row limit. The 100-row cap is applied afterwards in
        // convertToResultList.
        DynamicObjectCollection queryResults = QueryServiceHelper.query(
                entityNumber,
                selectFields,
                filterList.toArray(new QFilter[0]));

        // 6. 转换结果
        List<BasedataResult> resultList = convertToResultList(queryResults, nameProperty, numberProperty, isHisModel);
        log.info("queryBasedataList end, entityNumber={}, resultSize={}", entityNumber, resultList.size());
        return CustomApiResult.success(resultList);
    }

    /**
     * 添加默认过滤条件
     * 逻辑：
     * 1. 若实体没有该字段，跳过过滤
     * 2. 若参数值为"all"（不区分大小写），跳过过滤
     * 3. 若参数为null，使用默认值过滤
     * 4. 否则使用参数值过滤
     *
     * @param filterList 过滤条件列表
     * @param basedataEntityType 基础资料实体类型
     * @param fieldName 字段名
     * @param paramValue 用户传入的参数值（null/"all"/具体值）
     * @param defaultValue 默认值
     */
    private void addDefaultFilter(List<QFilter> filterList, BasedataEntityType basedataEntityType,
            String fieldName, String paramValue, String defaultValue) {
        // This check runs first, so an entity without the field is never filtered on it, even when
        // the caller passed an explicit value.
        if (!basedataEntityType.getProperties().containsKey(fieldName)) {
            log.debug("addDefaultFilter: entity {} does not have field {}, skipped",
                    basedataEntityType.getName(), fieldName);
            return;
        }

        // 参数值为"all"，跳过该过滤条件
        if (FILTER_SKIP_VALUE.equalsIgnoreCase(paramValue)) {
            log.debug("addDefaultFilter: field {} skipped by user param 'all'", fieldName);
            return;
        }

        // 参数为null时使用默认值，否则使用参数值
        String filterValue = paramValue != null ? paramValue : defaultValue;
        // Examples for enable, whose default is 1: null gives enable = 1, "0" gives enable = 0,
        // and "ALL" adds nothing. Any other value is compared as the exact string passed.
        filterList.add(new QFilter(fieldName, "=", filterValue));
        log.debug("addDefaultFilter: field {} = {}", fieldName, filterValue);
    }

    /**
     * 校验实体标识合法性并返回实体类型
     * 校验规则：
     * 1. 实体标识必须存在（能被 EntityMetadataCache 加载到实体类型）
     * 2. 实体必须属于HR领域
     * 3. 实体必须为基础资料类型（BasedataEntityType）
     *
     * @param entityNumber 实体标识（实体编码）
     * @return 校验结果
     */
    private CustomApiResult<BasedataEntityType> validateAndGetEntityType(String entityNumber) {
        // One message is used for every validation failure, so callers cannot tell a missing
        // entity from a non-HR or non-base-data one. Only the log lines differ.
        String errorMsg = ResManager.loadKDString("实体编码不存在或不在HR领域范围内",
                "BasedataQueryService_0", MODULE_ID);
        MainEntityType mainEntityType;
        // A metadata lookup that throws is reported like a missing entity, as PARAM_ERROR, rather
        // than as a system error.
        try {
            // 检查实体是否存在
            mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            log.warn("validateAndGetEntityType failed for entityNumber={}: {}", entityNumber, e.getMessage(), e);
            return CustomApiResult.fail(ERROR_CODE_ENTITY_INVALID, errorMsg);
        }
        if (mainEntityType == null) {
            return CustomApiResult.fail(ERROR_CODE_ENTITY_INVALID, errorMsg);
        }

        // 检查实体是否在HR领域范围内
        if (!isHRDomainEntity(entityNumber)) {
            log.warn("validateAndGetEntityType: entityNumber={} is not an HR domain entity", entityNumber);
            return CustomApiResult.fail(ERROR_CODE_ENTITY_INVALID, errorMsg);
        }

        // 检查是否为基础资料类型
        if (!(mainEntityType instanceof BasedataEntityType)) {
            log.warn("validateAndGetEntityType: entityNumber={} is not BasedataEntityType, actualType={}",
                    entityNumber, mainEntityType.getClass().getSimpleName());
            return CustomApiResult.fail(ERROR_CODE_ENTITY_INVALID, errorMsg);
        }

        return CustomApiResult.success((BasedataEntityType) mainEntityType);
    }

    /**
     * 校验实体是否属于HR领域
     * 通过业务应用ID判断：使用 HRAppServiceHelper.getAllHRAppIds() 获取HR领域所有业务应用ID，
     * 再通过 bos_entityobject 查询实体定义，判断 bizappid 是否在HR领域ID集合中
     *
     * @param entityNumber 实体标识
     * @return true-属于HR领域，false-不属于
     */
    private boolean isHRDomainEntity(String entityNumber) {
        // 获取HR领域所有业务应用ID
        Set<String> hrAppIds = HRAppServiceHelper.getAllHRAppIds();
        // With no HR app ids, every entity is rejected, so each request fails validation with
        // PARAM_ERROR.
        if (hrAppIds == null || hrAppIds.isEmpty()) {
            log.warn("isHRDomainEntity: hrAppIds is empty, entityNumber={}", entityNumber);
            return false;
        }
        QFilter numberFilter = new QFilter("number", "=", entityNumber);
        QFilter appIdFilter = new QFilter("bizappid", "in", hrAppIds);
        // The check is true only when a bos_entityobject row has this number and a bizappid in the
        // HR set.
        return QueryServiceHelper.exists(ENTITY_BOS_ENTITYOBJECT, new QFilter[]{numberFilter, appIdFilter});
    }

    /**
     * 转换查询结果为返回对象列表，最多返回 MAX_RESULT_SIZE 条
     *
     * @param queryResults 查询结果
     * @param nameProperty 名称字段名
     * @param numberProperty 编码字段名
     * @param isHisModel 是否为支持历史版本的实体
     * @return 结果列表
     */
    private List<BasedataResult> convertToResultList(DynamicObjectCollection queryResults,
            String nameProperty, String numberProperty, boolean isHisModel) {
        // Null or empty results give a new empty list, so the service always hands a non-null list
        // to CustomApiResult.success.
        if (queryResults == null || queryResults.isEmpty()) {
            return new ArrayList<>(0);
        }
        // Rows beyond the first 100 are dropped in the order the query returned them, so 250
        // matches give 100 items.
        int size = Math.min(queryResults.size(), MAX_RESULT_SIZE);
        List<BasedataResult> resultList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            DynamicObject dy = queryResults.get(i);
            // The id and boid are read as long and turned into decimal strings. Number and name
            // are read through the entity's own property names.
            BasedataResult item = new BasedataResult(
                    String.valueOf(dy.getLong("id")),
                    dy.getString(numberProperty),
                    dy.getString(nameProperty));
            if (isHisModel) {
                item.setBoid(String.valueOf(dy.getLong("boid")));
            }
            resultList.add(item);
        }
        return resultList;
    }
}
