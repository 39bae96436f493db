/*
 * Keeps per-user dashboard boards in the epic_tb_kanban_list entity and maps each row to a
 * KanbanItemDTO. Every read and write is scoped to the user of the current request through
 * creatorid, so boards of other users are never loaded. Deletion is soft: is_deleted holds "0" or
 * "1", and the list, detail, update, delete and default methods only see rows with "0".
 * createKanban is idempotent on number per user and may revive a soft-deleted row. createKanban
 * and setDefaultKanban maintain the is_default flag, and all timestamps leave through
 * formatDateISO as UTC strings.
 */
package kd.epm.epic.business.kanban;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 指标卡看板 CRUD 工具类
 */
public class KanbanHelper {

	private static final Log log = LogFactory.getLog(KanbanHelper.class);

	private static final String ENTITY = "epic_tb_kanban_list";
	/**
	 * Column list loaded by every query here; toDTO reads id, number, name, is_default,
	 * createtime, modifytime and config_json from it, so a column dropped from this list is not
	 * available when mapping.
	 */
	private static final String SELECT_FIELDS =
			"id,number,name,is_default,config_json,createtime,modifytime,"
					+ "creatorid,modifierid,is_deleted,delete_time,deleter";

	// ========== 查询 ==========

	/**
	 * 查询当前用户的所有看板列表
	 */
	public static List<KanbanItemDTO> listKanbans() {
		long userId = getCurrentUserId();
		QFilter creatorFilter = new QFilter("creatorid", "=", userId);
		QFilter notDeleted = new QFilter("is_deleted", "=", "0");
		// Only the user's active rows, most recently modified first; with no rows the result is an
		// empty list, not null.
		DynamicObject[] rows = BusinessDataServiceHelper.load(
				ENTITY, SELECT_FIELDS,
				new QFilter[]{creatorFilter, notDeleted},
				"modifytime desc");

		List<KanbanItemDTO> list = new ArrayList<KanbanItemDTO>(rows.length);
		for (DynamicObject dy : rows) {
			list.add(toDTO(dy));
		}
		return list;
	}

	/**
	 * 查询单条看板详情
	 *
	 * @param kanbanId 看板ID
	 * @return 看板DTO，不存在返回null
	 */
	public static KanbanItemDTO getKanbanDetail(long kanbanId) {
		DynamicObject dy = loadActiveKanban(kanbanId);
		if (dy == null) {
			return null;
		}
		return toDTO(dy);
	}

	// ========== 新增 ==========

	/**
	 * 新建看板
	 *
	 * @param input 请求DTO（number/name/config_json）
	 * @return 看板DTO
	 */
	public static KanbanItemDTO createKanban(KanbanItemDTO input) {
		long userId = getCurrentUserId();
		Date now = new Date();

		// 幂等：按 number + creatorid 查已有记录
		DynamicObject existing = null;
		// The lookup runs only for a non-empty number, and it has no is_deleted filter, so a
		// soft-deleted row with the same number is matched and revived; a null or empty number
		// goes straight to inserting a new row.
		if (input.getNumber() != null && !input.getNumber().isEmpty()) {
			existing = BusinessDataServiceHelper.loadSingle(
					ENTITY, SELECT_FIELDS,
					new QFilter[]{
							new QFilter("number", "=", input.getNumber()),
							new QFilter("creatorid", "=", userId)
					});
		}

		// On a match, a null name or config leaves the stored value as it is; the modifier and
		// modify time are still refreshed.
		if (existing != null) {
			// 更新已有记录（保留 id）
			if (input.getName() != null) {
				existing.set("name", input.getName());
			}
			if (input.getConfigJson() != null) {
				existing.set("config_json", input.getConfigJson());
			}
			existing.set("modifierid", userId);
			existing.set("modifytime", now);
			// Revives a soft-deleted match; creator and createtime are kept as they were, and
			// is_default is set as for a new board (default only when no other board is active).
			if ("1".equals(existing.getString("is_deleted"))) {
				// The check runs while the matched row is still marked deleted and unsaved, so the
				// row does not count itself as an active board.
				existing.set("is_default", QueryServiceHelper.exists(ENTITY, new QFilter[]{
						new QFilter("creatorid", "=", userId),
						new QFilter("is_deleted", "=", "0")}) ? "0" : "1");
			}
			// Must come after the default check above, which relies on the old flag value.
			existing.set("is_deleted", "0");
			SaveServiceHelper.save(new DynamicObject[]{existing});
			return toDTO(existing);
		}

		// 新建
		DynamicObject kanban = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		kanban.set("number", input.getNumber());
		// Only null falls back to the resource text; an empty string is stored as given.
		String name = input.getName() != null ? input.getName()
				: ResManager.loadKDString("新看板", "KanbanHelper_1", "epm-epic-business");
		kanban.set("name", name);
		if (input.getConfigJson() != null) {
			kanban.set("config_json", input.getConfigJson());
		}
		kanban.set("creatorid", userId);
		kanban.set("modifierid", userId);
		kanban.set("createtime", now);
		kanban.set("modifytime", now);
		kanban.set("is_deleted", "0");

		// 第一条看板自动设为默认
		boolean isFirst = !QueryServiceHelper.exists(
				ENTITY, new QFilter[]{
						new QFilter("creatorid", "=", userId),
						new QFilter("is_deleted", "=", "0")
				});
		kanban.set("is_default", isFirst ? "1" : "0");

		SaveServiceHelper.save(new DynamicObject[]{kanban});
		return toDTO(kanban);
	}

	// ========== 编辑（配置整体替换） ==========

	/**
	 * 修改看板（名字/配置单独更新，配置整体替换）
	 *
	 * @param kanbanId 看板ID
	 * @param input    请求DTO
	 * @return 更新后的看板DTO，不存在返回null
	 */
	public static KanbanItemDTO updateKanban(long kanbanId, KanbanItemDTO input) {
		// Returns null when the id is unknown, belongs to another user or is soft-deleted;
		// createtime and is_default are left unchanged.
		DynamicObject kanban = loadActiveKanban(kanbanId);
		if (kanban == null) {
			return null;
		}

		long userId = getCurrentUserId();
		if (input.getName() != null) {
			kanban.set("name", input.getName());
		}
		if (input.getConfigJson() != null) {
			// 配置整体替换
			kanban.set("config_json", input.getConfigJson());
		}
		kanban.set("modifierid", userId);
		kanban.set("modifytime", new Date());

		SaveServiceHelper.save(new DynamicObject[]{kanban});
		return toDTO(kanban);
	}

	// ========== 软删除 ==========

	/**
	 * 软删看板
	 *
	 * @param kanbanId 看板ID
	 * @return true=成功
	 */
	public static boolean deleteKanban(long kanbanId) {
		// Gives false for a missing, foreign or already deleted board, so a second delete of the
		// same id returns false.
		DynamicObject kanban = loadActiveKanban(kanbanId);
		if (kanban == null) {
			return false;
		}

		long userId = getCurrentUserId();
		kanban.set("is_deleted", "1");
		kanban.set("delete_time", new Date());
		kanban.set("deleter", userId);
		SaveServiceHelper.save(new DynamicObject[]{kanban});
		return true;
	}

	// ========== 默认看板 ==========

	/**
	 * 切换默认看板（旧的置0 + 新的置1）
	 *
	 * @param kanbanId 看板ID
	 * @return true=成功
	 */
	public static boolean setDefaultKanban(long kanbanId) {
		long userId = getCurrentUserId();

		// 取旧默认看板
		DynamicObject[] oldDefaults = BusinessDataServiceHelper.load(
				ENTITY, SELECT_FIELDS,
				new QFilter[]{
						new QFilter("creatorid", "=", userId),
						new QFilter("is_deleted", "=", "0"),
						new QFilter("is_default", "=", "1")
				});

		// 目标看板
		DynamicObject target = loadActiveKanban(kanbanId);
		// Returns before anything is modified or saved when the target is not an active board of
		// this user.
		if (target == null) {
			return false;
		}

		// 批量更新
		List<DynamicObject> toSave = new ArrayList<DynamicObject>(oldDefaults.length + 1);
		Date now = new Date();
		for (DynamicObject old : oldDefaults) {
			old.set("is_default", "0");
			old.set("modifierid", userId);
			old.set("modifytime", now);
			toSave.add(old);
		}
		target.set("is_default", "1");
		target.set("modifierid", userId);
		target.set("modifytime", now);
		toSave.add(target);

		// Old defaults and the target go to the store in one save call.
		SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
		return true;
	}

	// ========== 内部方法 ==========

	/**
	 * 按 id 加载当前用户未删除的看板
	 */
	private static DynamicObject loadActiveKanban(long kanbanId) {
		// Combining id with creatorid means a known id of another user's board still yields null
		// here.
		return BusinessDataServiceHelper.loadSingle(
				ENTITY, SELECT_FIELDS,
				new QFilter[]{
						new QFilter("id", "=", kanbanId),
						new QFilter("creatorid", "=", getCurrentUserId()),
						new QFilter("is_deleted", "=", "0")
				});
	}

	/**
	 * DynamicObject -> KanbanItemDTO 映射
	 */
	private static KanbanItemDTO toDTO(DynamicObject dy) {
		KanbanItemDTO dto = new KanbanItemDTO();
		// The numeric id is passed to the DTO as a decimal string.
		dto.setId(String.valueOf(dy.getLong("id")));
		dto.setNumber(dy.getString("number"));
		dto.setName(dy.getString("name"));

		// is_default: 兼容字符串 "1" 与布尔值
		Object isDefault = dy.get("is_default");
		// True for the string "1" or Boolean.TRUE; null, "0" or any other value gives false.
		dto.setIsDefault("1".equals(isDefault) || Boolean.TRUE.equals(isDefault));

		dto.setCreatedAt(formatDateISO(dy.getDate("createtime")));
		dto.setUpdatedAt(formatDateISO(dy.getDate("modifytime")));

		dto.setConfigJson(dy.getString("config_json"));

		return dto;
	}

	/**
	 * Reads the user of the RequestContext bound to the current request.
	 */
	private static long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}

	/**
	 * 格式化为 ISO 8601 UTC 字符串
	 */
	private static String formatDateISO(Date date) {
		if (date == null) {
			return null;
		}
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe; an
		// instant at 08:30 local time in UTC+8 prints as 00:30:00Z, with milliseconds dropped.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}
}
