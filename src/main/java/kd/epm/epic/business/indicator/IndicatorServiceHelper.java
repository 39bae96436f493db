/*
 * Reads indicator records from the "epic_indicator" entity and returns them as Indicator beans,
 * plain maps, or IndicatorInfoBean views that are joined with their EpicDimension records. Formula
 * helpers take the variable numbers out of a calculation expression and then follow indicator
 * references recursively. They can go down to the data-source indicators, or up to every indicator
 * that references a given number. These walks feed intersections of common dimensions and common
 * views across the referenced indicators and their business-model fields. A cached lookup maps a
 * business number to its dataset id from "epic_agent_config". The class holds no instance state,
 * only static constants and a lazily built singleton.
 */
package kd.epm.epic.business.indicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.computing.fel.FelExpressionValidator;
import kd.epm.epbs.common.bean.IBean;
import kd.epm.epbs.common.cache.factory.CacheGenFactory;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.QueryByPageServiceHelper;
import kd.epm.epic.business.bizmodel.EpicBizModelServiceHelper;
import kd.epm.epic.business.bizmodel.bean.EpicBizModelFieldBean;
import kd.epm.epic.business.dimension.EpicDimensionServiceHelper;
import kd.epm.epic.business.dimension.bean.EpicDimension;
import kd.epm.epic.business.indicator.api.IndicatorDimBean;
import kd.epm.epic.business.indicator.api.IndicatorInfoBean;
import kd.epm.epic.common.enums.IndicatorTypeEnum;

public class IndicatorServiceHelper {

	/**
	 * Entity key for indicator records, passed to the load, query and exists calls on indicators
	 * below.
	 */
	public static final String SERVICE_ID = "epic_indicator";

	/**
	 * Field list that findById and findList load. It includes the filterlist and dimlist sub-entry
	 * fields that Indicator.dyToBean reads. A field dropped from this list is absent from the
	 * loaded record.
	 */
	public static final String fields = "id,name,alias,number,group_id,enable,type,metric,datatype,datasourcetype,aggtype,unittype,"
			+ "filterlist.filterdim,filterlist.qcp,filterlist.filtervalue," + "dimlist.id,dimlist.dimnumber,dimlist.dimname,dimlist.member,dimlist.refdim_id,"
			+ "unit_id,currency_id,indicatorformula,datamodel_id,precision,showunit";

	/**
	 * Holder idiom: INSTANCE is built on the first get() call, and JVM class initialization
	 * guarantees a single instance even when several threads call get() at once.
	 */
	private static class InstanceHolder {
		private static final IndicatorServiceHelper INSTANCE = new IndicatorServiceHelper();
	}

	public static IndicatorServiceHelper get() {
		return IndicatorServiceHelper.InstanceHolder.INSTANCE;
	}

	private IndicatorServiceHelper() {
	}

	/**
	 * Returns null without querying when IDUtils.isNull rejects the id; otherwise loads one record
	 * by id with the full field list.
	 */
	public Indicator findById(Long id) {
		if (IDUtils.isNull(id)) {
			return null;
		}

		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(SERVICE_ID,
				fields, new QFilter[] { new QFilter("id", "=", id) });
		return Indicator.dyToBean(dynamicObject);
	}

	public List<Indicator> findList(QFilter qFilter) {
		// A null filter becomes a null filter array, not an array holding a null element.
		DynamicObject[] dynamicObject = BusinessDataServiceHelper.load(SERVICE_ID,
				fields, qFilter == null ? null : new QFilter[] { qFilter });
		return Arrays.stream(dynamicObject).map(Indicator::dyToBean).collect(Collectors.toList());
	}

	public List<Map<String,Object>> findAll(){
		// This local field list shadows the static one, so only id, number and name are read, with
		// no filter. Each row becomes a new map.
		final String fields = "id,number,name";
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(SERVICE_ID,fields,null);
		return dynamicObjects.stream().map(dynamicObject -> {
			Map<String,Object> map = new HashMap<>(16);
			map.put("id",dynamicObject.getLong("id"));
			map.put("number",dynamicObject.getString("number"));
			map.put("name",dynamicObject.getString("name"));
			return map;
		}).collect(Collectors.toList());
	}


	public List<IndicatorInfoBean> findBeansByPage(int pageIndex, int pageSize) {
		final String fs = "id,number,name,alias";
		// Rows are sorted by id, which gives successive pages a stable order. The numbering base
		// of pageIndex is defined by QueryByPageServiceHelper.
		DynamicObjectCollection dynamicObjects = QueryByPageServiceHelper.queryByPage(SERVICE_ID, fs,null,"id", pageIndex, pageSize);
		List<IndicatorInfoBean> result = new ArrayList<>(dynamicObjects.size());
		for (DynamicObject o : dynamicObjects) {
			result.add(new IndicatorInfoBean(o.getLong("id"),
					o.getString("number"),
					o.getString("name"),
					o.getString("alias")));
		}
		return result;
	}

	/**
	 * 查询数据集id，结果会被缓存，绑定数据集发生变化后需等缓存失效才真正生效
	 *
	 * @param bizNumber 业务编码
	 * @return 数据集id，未绑定时为空字符串
	 */
	public String queryDatasetByBizNumber(String bizNumber) {
		// The cache key includes bizNumber, so each business number has its own entry. An unbound
		// number loads as "" and is cached like any other value until the entry expires.
		return CacheGenFactory.getStaticMapCache().getOrLoad(
				"indicatorDataset_cache_" + bizNumber, () -> {
					DynamicObject dynamicObject = QueryServiceHelper.queryOne(
							"epic_agent_config", "dataset",
							new QFilter("biznumber", "=", bizNumber).toArray());
					if (dynamicObject != null) {
						return dynamicObject.getString("dataset");
					}
					return "";
				});
	}

	/**
	 * 所有业务编码与对应的数据集
	 * @return 注意返回值中的map.get("datasetId") 可以为null
	 */
	public List<Map<String,String>> listDatasets() {
		// No filter is applied, so there is one map per config row.
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("epic_agent_config","dataset,biznumber",null);
		return dynamicObjects.stream().map(o->MapInitHelper.ofMap("bizNumber",o.getString("biznumber"),"datasetId",o.getString("dataset"))).collect(Collectors.toList());
	}

	public boolean exists(QFilter qFilter) {
		return QueryServiceHelper.exists(SERVICE_ID, qFilter == null ? null : new QFilter[] { qFilter });
	}

	/**
	 * When several records share the number, the first one returned by findList wins. No sort
	 * order is requested.
	 */
	public Indicator findByNumber(String number) {
		List<Indicator> indicators = this.findList(new QFilter("number", "=", number));
		return indicators.isEmpty() ? null : indicators.get(0);
	}

	/**
	 * 根据指标id获取指标基础信息接口
	 * @param id 指标id
	 * @return 指标信息
	 */
	public IndicatorInfoBean findInfoBeanById(Long id) {
		Indicator indicator = this.findById(id);
		if(indicator == null){
			return null;
		}
		// Collects the distinct dimension ids referenced by the analysis dims, so all dimensions
		// are fetched in one query.
		Set<Long> refDimSet = indicator.getDimlist().stream().map(AnalysisDim::getDimensionId).collect(Collectors.toSet());
		//查询指标维度
		List<EpicDimension> dimensions = EpicDimensionServiceHelper.get().find(new QFilter("id", "in", refDimSet));
		//转为map
		Map<Long, EpicDimension> dimMap = dimensions.stream().collect(Collectors.toMap(EpicDimension::getId, o -> o, (o1, o2) -> o1));

		/*
		 * 拼装维度
		 * 拼装基础结构 数据源指标+计算指标
		 * */
		List<IndicatorDimBean> dimBeans = new ArrayList<>(dimensions.size());
		for (AnalysisDim analysisDim : indicator.getDimlist()) {
			EpicDimension dimension = dimMap.get(analysisDim.getDimensionId());
			// Analysis dims whose dimension record is not found are skipped, so the result can
			// hold fewer entries than dimlist. No alias is set here.
			if (dimension != null) {
				final IndicatorDimBean dimBean = new IndicatorDimBean();
				dimBean.setId(analysisDim.getId());
				dimBean.setNumber(analysisDim.getNumber());
				dimBean.setName(analysisDim.getNameString());
				dimBean.setDimtype(dimension.getDimType());
				dimBean.setRefDimId(dimension.getId());
				dimBean.setDatasetId(dimension.getDatasetId());
				dimBean.setViews(analysisDim.getViews());
				dimBean.setModelId(dimension.getModelId());
				dimBeans.add(dimBean);
			}
		}
		IndicatorInfoBean bean = new IndicatorInfoBean();
		bean.setId(indicator.getId());
		bean.setNumber(indicator.getNumber());
		bean.setName(indicator.getNameString());
		bean.setDimensions(dimBeans);
		return bean;
	}

	/**
	 * 根据指标编码获取指标基础信息接口
	 * @param number 指标编码
	 * @return 指标信息
	 */
	public Map<String, Object> findInfoByNumber(String number) {
		// A number that is not found reaches findInfo as null, which raises the "indicator does
		// not exist" exception.
		Indicator indicator = IndicatorServiceHelper.get().findByNumber(number);
		return this.findInfo(indicator);
	}

	/**
	 * 根据指标编码获取指标基础信息接口
	 * @param number 指标编码
	 * @return 指标信息
	 */
	public IndicatorInfoBean findInfoBeanByNumber(String number) {
		Indicator indicator = IndicatorServiceHelper.get().findByNumber(number);
		if(indicator == null){
			// Unlike findInfoBeanById, which returns null, a missing indicator throws here.
			throw new KDBizException(ResManager.loadKDString("指标不存在。",
					"IndicatorServiceHelper_1",
					"epm-epic-business",
					new Object[0]));
		}
		Set<Long> refDimSet = indicator.getDimlist().stream().map(AnalysisDim::getDimensionId).collect(Collectors.toSet());
		//查询指标维度
		List<EpicDimension> dimensions = EpicDimensionServiceHelper.get().find(new QFilter("id", "in", refDimSet));
		//转为map
		Map<Long, EpicDimension> dimMap = dimensions.stream().collect(Collectors.toMap(EpicDimension::getId, o -> o, (o1, o2) -> o1));

		/*
		 * 拼装维度
		 * 拼装基础结构 数据源指标+计算指标
		 * */
		List<IndicatorDimBean> dimBeans = new ArrayList<>(dimensions.size());
		for (AnalysisDim analysisDim : indicator.getDimlist()) {
			EpicDimension dimension = dimMap.get(analysisDim.getDimensionId());
			// Every analysis dim produces a bean with id, number and name. The type, referenced
			// dimension, dataset, views and model are filled in only when the dimension record
			// exists, so no dim is dropped.
			IndicatorDimBean dimBean = new IndicatorDimBean(analysisDim.getId(),analysisDim.getNumber(),analysisDim.getNameString());
			if (dimension != null) {
				dimBean.setDimtype(dimension.getDimType());
				dimBean.setRefDimId(dimension.getId());
				dimBean.setDatasetId(dimension.getDatasetId());
				dimBean.setViews(analysisDim.getViews());
				dimBean.setModelId(dimension.getModelId());
			}
			dimBeans.add(dimBean);
		}
		IndicatorInfoBean bean = new IndicatorInfoBean();
		bean.setId(indicator.getId());
		bean.setNumber(indicator.getNumber());
		bean.setName(indicator.getNameString());
		// Only this variant sets the alias.
		bean.setAlias(indicator.getAliasString());
		bean.setDimensions(dimBeans);
		return bean;
	}


	/**
	 * Map form of the indicator info. Unlike the bean variants it carries no modelId, and it
	 * throws on a null indicator.
	 */
	public Map<String, Object> findInfo(Indicator indicator) {
		if(indicator == null){
			throw new KDBizException(ResManager.loadKDString("指标不存在。",
					"IndicatorServiceHelper_1",
					"epm-epic-business",
					new Object[0]));
		}
		Set<Long> refDimSet = indicator.getDimlist().stream().map(AnalysisDim::getDimensionId).collect(Collectors.toSet());
		Map<String, Object> indicatorMap = MapInitHelper.ofMap("id", indicator.getId(),"number",
				indicator.getNumber(),"name",indicator.getNameString());
		//查询指标维度
		List<EpicDimension> dimensions = EpicDimensionServiceHelper.get().find(new QFilter("id", "in", refDimSet));
		//转为map
		Map<Long, EpicDimension> dimMap = dimensions.stream().collect(Collectors.toMap(EpicDimension::getId, d -> d, (d1, d2) -> d1));
		List<Map<String, Object>> list = new ArrayList<>(dimensions.size());
		for (AnalysisDim analysisDim : indicator.getDimlist()) {
			Map<String, Object> dimInfo = MapInitHelper.ofMap("id", analysisDim.getId(),"number",
					analysisDim.getNumber(),"name",analysisDim.getNameString());
			EpicDimension dimension = dimMap.get(analysisDim.getDimensionId());
			// A dim without a matching dimension record is left out of the "dimensions" list.
			if (dimension != null){
				dimInfo.put("dimtype",dimension.getDimType());
				dimInfo.put("refDimId",dimension.getId());
				dimInfo.put("datasetId",dimension.getDatasetId());
				dimInfo.put("views",analysisDim.getViews());
				list.add(dimInfo);
			}
		}
		indicatorMap.put("dimensions",list);
		return indicatorMap;
	}

	/**
	 * 获取计算表达式中包含的指标编码，可以是数据源或者计算指标
	 * @param indicatorFormula 计算表达式
	 * @return 不会重复
	 */
	public Set<String> getCalcNumbers(String indicatorFormula) {
		return FelExpressionValidator.extractVariables(indicatorFormula);
	}

	/**
	 * 获取指标包含的所有业务模型id
	 * @param indicatorFormula 计算表达式
	 * @return 可能有null值
	 */
	public Set<Long> getAllDataModelIds(String indicatorFormula) {
		// Collecting into a set merges base indicators that share a data model.
		return getAllBaseIndicators(indicatorFormula).stream().map(Indicator::getDatamodelId).collect(Collectors.toSet());
	}

	/**
	 * 获取指标包含的所有数据源指标
	 * @param indicatorFormula 计算表达式
	 * @return 数据源指标
	 */
	public Collection<Indicator> getAllBaseIndicators(String indicatorFormula) {
		// Results are keyed by number, so a base indicator reached through several paths appears
		// once.
		Set<String> visited = new HashSet<>(16);
		Map<String, Indicator> baseIndicatorMap = new HashMap<>(16);
		collectBaseIndicators(indicatorFormula, baseIndicatorMap, visited);
		return baseIndicatorMap.values();
	}

	/**
	 * 递归收集所有基础指标
	 */
	private void collectBaseIndicators(String indicatorFormula, Map<String, Indicator> baseIndicatorMap, Set<String> visited) {
		// For each formula, one query loads the indicators it names. Calculation indicators
		// recurse into their own formula, and the others are stored as bases. visited holds only
		// the numbers on the current path: a number is added before descending and removed
		// afterwards. This cuts cycles such as A referencing B referencing A, while a base shared
		// by two branches is still reached from both. Example: "A+B" with A = "C*2", where C and B
		// are bases, yields {C, B}.
		Set<String> numbers = this.getCalcNumbers(indicatorFormula);
		List<Indicator> list = IndicatorServiceHelper.get().findList(new QFilter("number", "in", numbers));
		for (Indicator indicator : list) {
			String number = indicator.getNumber();
			if (visited.contains(number)) {
				continue;
			}
			visited.add(number);
			if (IndicatorTypeEnum.CALC_INDICATOR.getValue().equals(indicator.getType())) {
				collectBaseIndicators(indicator.getIndicatorFormula(), baseIndicatorMap, visited);
			} else {
				baseIndicatorMap.put(number, indicator);
			}
			//回溯处理
			visited.remove(number);
		}
	}


	/**
	 * 以指标编码为dfs根节点，查询所有引用此指标的指标数组
	 * 此处可能存在栈溢出问题
	 * @param indicatorNumber	指标编码
	 * @return 引用此指标的所有指标
	 */
	public Collection<Indicator> getAllRefIndicators(String indicatorNumber) {
		// Walks upward from the number: first every indicator whose ref.refnumber equals it, then
		// the referrers of those, and so on. visited is never cleared, so each number is queried
		// once and cycles end. Example: B references A and C references B, so "A" yields {B, C}.
		// If a cycle leads back, the start indicator itself can appear in the result.
		Set<String> visited = new HashSet<>(16);
		Map<String, Indicator> indicatorMap = new HashMap<>(16);
		collectAllRefNumbers(indicatorNumber, indicatorMap, visited);
		return indicatorMap.values();
	}


	private void collectAllRefNumbers(String currentNumber, Map<String, Indicator> indicatorMap, Set<String> visited) {
		if (visited.contains(currentNumber)) {
			return;
		}
		visited.add(currentNumber);
		// One query per visited number, and the recursion depth grows with the length of the
		// reference chain.
		List<Indicator> list = IndicatorServiceHelper.get().findList(new QFilter("ref.refnumber", "=", currentNumber));
		for (Indicator refIndicator : list) {
			indicatorMap.put(refIndicator.getNumber(), refIndicator);
			collectAllRefNumbers(refIndicator.getNumber(), indicatorMap, visited);
		}
	}

	/**
	 * 获取引用指标的共同维度
	 * @param indicatorFormula 指标的计算表达式
	 * @return		公共维度
	 */
	public List<AnalysisDim> getCommonDims(String indicatorFormula) {
		Set<String> numbers = IndicatorServiceHelper.get().getCalcNumbers(indicatorFormula);
		List<Indicator> list = IndicatorServiceHelper.get().findList(new QFilter("number", "in", numbers));
		if(list.isEmpty()){
			return Collections.emptyList();
		}
		if(list.size() == 1){
			// With a single referenced indicator, a copy of its full dimlist is returned.
			return new ArrayList<>(list.get(0).getDimlist());
		}
		// Each indicator's dim numbers go into a fresh set, and the sets are intersected with
		// retainAll. Because every set is built by collect, mutating set1 touches nothing outside.
		// Example: {org, period, product} and {org, period} give {org, period}.
		Set<String> commonDimNumbers = list.stream().map(indicator -> indicator.getDimlist().stream().
				map(AnalysisDim::getNumber).
				collect(Collectors.toSet())).reduce((set1, set2) -> {set1.retainAll(set2);
			return set1;}).orElseGet(Collections::emptySet);
		if(commonDimNumbers.isEmpty()){
			return Collections.emptyList();
		}
		// The returned AnalysisDim objects come from the first indicator, so its order and its
		// dimension ids are kept.
		return list.get(0).getDimlist().stream().filter(dim-> commonDimNumbers.contains(dim.getNumber())).collect(Collectors.toList());
	}

	/**
	 * 获取指标引用指标的公共视图
	 *
	 * @param indicatorFormula 指标的计算表达式
	 * @param fieldNumber      维度编码
	 * @param dimensionId      维度(用户录入时可能还没有保存)
	 * @return 公共 视图
	 */
	public Set<Long> getCommonViews(String indicatorFormula, String fieldNumber,long dimensionId) {
		// A dimensionId of 0 means no dimension was given, for example one not yet saved, so the
		// business-model path below is used.
		if(dimensionId != 0L){
			//判断是否共享维度 单独维护的视图则不属于底层业务数据
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("epic_dimension", "model", new QFilter[]{new QFilter("id", "=", dimensionId)});
			// A dimension whose model is 0 is maintained on its own, and its views come straight
			// from epic_dimension_view. If the dimension record is missing, the code falls through
			// to the model path.
			if(dynamicObject != null && dynamicObject.getLong("model") == 0L) {
				DynamicObjectCollection viewDys = QueryServiceHelper.query("epic_dimension_view", "id",
						new QFilter[]{new QFilter("dimension", "=", dimensionId)});
				return viewDys.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
			}
		}
		//获取基础指标
		Collection<Indicator> allBaseIndicators = this.getAllBaseIndicators(indicatorFormula);
		Set<Long> ids = allBaseIndicators.stream().map(BaseBean::getId).collect(Collectors.toSet());
		QFilter qFilter = new QFilter("id", "in", ids);
		// Reads the data model of each base indicator found through the formula.
		DynamicObjectCollection query = QueryServiceHelper.query("epic_indicator","datamodel", qFilter.toArray());
		Set<Long> commonViews = null;
		for (DynamicObject dynamicObject : query) {
			long dataModelId = dynamicObject.getLong("datamodel");
			// 没有业务模型 可能是自定义数据源指标
			if(dataModelId == 0L){
				return Collections.emptySet();
			}
			EpicBizModelFieldBean bizModelFieldBean = EpicBizModelServiceHelper.get().getBizModelField(dataModelId, fieldNumber);
			//过滤非model维度
			if(bizModelFieldBean == null || bizModelFieldBean.getDimensionId() == 0L){
				return Collections.emptySet();
			}
			List<Long> viewIds = bizModelFieldBean.getViews();
			// The first row seeds the set and later rows intersect with it. Example: {1,2,3} and
			// {2,3,4} give {2,3}. The loop stops as soon as the set is empty.
			if(commonViews == null){
				commonViews = new HashSet<>(viewIds);
			} else {
				commonViews.retainAll(viewIds);
			}
			if(commonViews.isEmpty()){
				break;
			}
		}
		// commonViews is still null when there were no base indicators to read.
		return commonViews==null?Collections.emptySet():commonViews;
	}

	/**
	 * 获取基准维度支持的视图
	 *
	 * @param indicator   指标
	 * @param fieldNumber 维度编码
	 * @return 视图id
	 */
	public Set<Long> getDimViews(Indicator indicator,String fieldNumber) {
		// 数据源指标的维度视图在业务模型上维护
		if(IndicatorTypeEnum.BASE_INDICATOR.getValue().equals(indicator.getType())) {
			// A base indicator takes the views of its own business-model field. Having no data
			// model, or a field without a dimension, yields an empty set.
			if(indicator.getDatamodelId() != 0L) {
				EpicBizModelFieldBean bizModelField = EpicBizModelServiceHelper.get().getBizModelField(indicator.getDatamodelId(), fieldNumber);
				if (bizModelField != null && bizModelField.getDimensionId() != 0){
					return new HashSet<>(bizModelField.getViews());
				}
			}
			return Collections.emptySet();
		}
		// A calculation indicator looks up the dimension id of the analysis dim with this number,
		// using 0 if there is none, and then intersects the views across its base indicators.
		long dimId = indicator.getDimlist().stream().filter(o -> o.getNumber().equals(fieldNumber)).
				mapToLong(AnalysisDim::getDimensionId).findFirst().orElse(0L);
		return IndicatorServiceHelper.get().getCommonViews(indicator.getIndicatorFormula(),fieldNumber,dimId);
	}

	/**
	 * 校验维度是否删除
	 * @param id 指标id
	 * @param dimNumber 维度编码
	 * @return 不能删除时的提示信息，否则为null
	 */
	public String validDims(long id, String dimNumber){
		// An id of 0 means an unsaved indicator, which nothing can reference yet, so null is
		// returned.
		if(id != 0L){
			Indicator indicator = this.findById(id);
			// Finds indicators that both reference this indicator's number and have an analysis
			// dim numbered dimNumber.
			QFilter qFilter  = new QFilter("dimlist.dimnumber","=",dimNumber).and("ref.refnumber","=",indicator.getNumber());
			List<Indicator> list = this.findList(qFilter);
			if(!list.isEmpty()){
				// The names of the referencing indicators are joined with a localized separator
				// and put into the message together with the dimension number.
				return String.format(ResManager.loadKDString(
						"名称为“%1$s”的指标的“分析维度”字段引用了编码为“%2$s”维度，不能删除。",
						"IndicatorServiceHelper_2",
						"epm-epic-business", new Object[0]),
						list.stream().map(IBean::getNameString).collect(
								Collectors.joining(ResManager.loadKDString("，",
								"IndicatorServiceHelper_3", "epm-epic-business", new Object[0]))),
						dimNumber);
			}
		}
		return null;
	}
}
