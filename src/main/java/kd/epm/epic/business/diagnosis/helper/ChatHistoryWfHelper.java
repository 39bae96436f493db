/*
 * Persists and reads workflow chat sessions stored as epic_chathistorywf records. Each session is
 * identified by its number and holds an entryentity collection of message rows. The save methods
 * append user or robot rows tagged with a run id and a message type, and
 * updateIndicatorRobotHistory later rewrites one element inside the newest matching robot row of a
 * run. Message content is kept in content_tag as a JSON array string, which queryChatHistory
 * parses back, refreshing url tokens on the way out. queryHistory and query list a user's sessions
 * page by page, and computeTime and formatTime render their timestamps.
 */
package kd.epm.epic.business.diagnosis.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.util.QueryByPageServiceHelper;
import kd.epm.epic.business.diagnosis.agentsse.AttachmentFile;
import kd.epm.epic.business.diagnosis.helper.dto.TableQueryResult;
import kd.epm.epic.business.file.EPICFileHelper;
import kd.epm.epic.common.diagnosis.enums.MsgTypeEnum;
import kd.epm.epic.common.diagnosis.msg.AgentMsg;
import kd.epm.epic.common.diagnosis.msg.MarkdownAgentMsg;

import org.apache.commons.lang3.time.DateUtils;

/**
 * @description: 工作流会话历史
 */
public class ChatHistoryWfHelper {

    private static final Log log = LogFactory.getLog(ChatHistoryWfHelper.class);

    /**
     * Replaces, in place, the element whose type equals interventionData's type inside the newest
     * robot row of the given run, then saves the whole session. Returns false when the session is
     * missing or the type is empty. Returns true both after saving and when no row matched; in the
     * second case nothing is written.
     */
    public static boolean updateIndicatorRobotHistory(String identifyId,
                                                      Map<String, Object> interventionData,
                                                      String thisTimeRunId) {
        DynamicObject history = BusinessDataServiceHelper.loadSingle("epic_chathistorywf",
                new QFilter[]{new QFilter("number", "=", identifyId)});

        if (history == null) {
            //不存在这个会话
            return false;
        }
        String type = (String) interventionData.get("type");
        if (StringUtils.isEmpty(type)) {
            log.info("updateIndicatorRobotHistory type is empty");
            return false;
        }
        DynamicObjectCollection chatRow = history.getDynamicObjectCollection("entryentity");
        // 获取工作流中同一次运行的所有机器人消息，按创建时间倒序
        List<DynamicObject> objects = chatRow.stream().filter(v -> thisTimeRunId.equals(v.getString("runid")) && "robot".equals(v.getString("usertype"))).sorted((o1, o2) -> o2.getDate("chatcreatetime").compareTo(o1.getDate("chatcreatetime"))).collect(Collectors.toList());
        // 寻找匹配 type 的记录
        DynamicObject matched = null;
        // The first row in this newest-first order that holds an element of the wanted type wins.
        // A row whose content_tag cannot be parsed, or that holds non-object elements, is logged
        // and skipped, and the search goes on.
        for (DynamicObject dynamicObject : objects) {
            try {
                JSONArray jsonArray = JSONObject.parseArray(dynamicObject.getString("content_tag"));
                if (jsonArray == null || jsonArray.isEmpty()) {
                    continue;
                }
                boolean found = jsonArray.stream().anyMatch(obj -> type.equals(((JSONObject) obj).getString("type")));
                if (!found) {
                    continue;
                }
                matched = dynamicObject;
                break;
            } catch (Exception e) {
                log.error("updateIndicatorRobotHistory parse content_tag error, skip this record", e);
            }
        }
        // No robot row of this run carries the type, so the call counts as done without a save.
        if (matched == null) {
            return true;
        }
        // Rebuilds the array in its original order, putting interventionData in place of every
        // element of that type; if two elements share the type, both become the same map.
        JSONArray jsonArray = JSONObject.parseArray(matched.getString("content_tag"));
        JSONArray newArray = new JSONArray();
        for (Object obj : jsonArray) {
            JSONObject jsonObject = (JSONObject) obj;
            if (type.equals(jsonObject.getString("type"))) {
                newArray.add(interventionData);
                continue;
            }
            newArray.add(jsonObject);
        }
        matched.set("content_tag", JSON.toJSONString(newArray));
        // Only the session timestamps change; the row's chatcreatetime stays, so its place in the
        // newest-first order is kept.
        history.set("operatetime", new Date());
        history.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{history});
        return true;
    }

    /**
     * Appends a robot message row to an existing session and saves it. Unlike saveUserChatHistory
     * it never creates a session and returns false when no session has this number. chatMsg is
     * stored as given, so callers pass the serialized JSON array that queryChatHistory expects;
     * comment starts as "0".
     */
    public static boolean saveRobotHistory(String identifyId, String chatMsg, String msgtype, String runid) {
        DynamicObject history = BusinessDataServiceHelper.loadSingle("epic_chathistorywf",
                new QFilter[]{new QFilter("number", "=", identifyId)});
        if (history == null) {
            //不存在这个会话
            log.info("saveRobotHistory history is null");
            return false;
        }
        history.set("operatetime", new Date());
        history.set("modifytime", new Date());
        DynamicObjectCollection chatRow = history.getDynamicObjectCollection("entryentity");
        DynamicObject chat = chatRow.addNew();
        chat.set("usertype", "robot");
        chat.set("chatcreatetime", new Date());
        chat.set("content_tag", chatMsg);
        chat.set("comment", "0");
        chat.set("runid", runid);
        chat.set("msgtype", msgtype);
        SaveServiceHelper.save(new DynamicObject[]{history});
        return true;
    }

    /**
     * Appends a user message row, first creating the session when none has this number. A new
     * session takes the first 25 characters of userInfo as its name, so a 40-character question
     * keeps only 25. It also gets the current user as chatuser, enable "1" and status "A". Always
     * returns true.
     */
    public static boolean saveUserChatHistory(String identifyId, String userInfo, List<AttachmentFile> attachments, String msgtype, String runid) {
        DynamicObject history = BusinessDataServiceHelper.loadSingle("epic_chathistorywf", new QFilter[]{new QFilter("number", "=", identifyId)});
        if (Objects.isNull(history)) {
            history = BusinessDataServiceHelper.newDynamicObject("epic_chathistorywf");
            String name = userInfo.length() <= 25 ? userInfo : userInfo.substring(0, 25);
            history.set("name", name);
            history.set("number", identifyId);
            history.set("chatuser", RequestContext.get().getCurrUserId());
            history.set("enable", "1");
            history.set("status", "A");
        }
        // The text and attachments are wrapped as a one-element list of MarkdownAgentMsg, the same
        // JSON array shape that queryChatHistory parses from content_tag.
        MarkdownAgentMsg okMsg = new MarkdownAgentMsg();
        okMsg.setContent(userInfo);
        if (attachments != null) {
            okMsg.setAttachments(attachments.stream().collect(Collectors.toList()));
        }
        String jsonStringOk = JSON.toJSONString(Collections.singletonList(okMsg));
        // One Date is shared so the session times and the row's chatcreatetime are identical.
        Date date = new Date();
        history.set("operatetime", date);
        history.set("modifytime", date);
        DynamicObjectCollection chatRow = history.getDynamicObjectCollection("entryentity");
        DynamicObject chat = chatRow.addNew();
        chat.set("usertype", "user");
        chat.set("chatcreatetime", date);
        chat.set("content_tag", jsonStringOk);
        chat.set("comment", "0");
        chat.set("runid", runid);
        chat.set("msgtype", msgtype);
        SaveServiceHelper.save(new DynamicObject[]{history});
        return true;
    }

    /**
     * Lists the current user's sessions whose operatetime falls within the last 30 days,
     * optionally filtered by a name substring, newest first, one page at a time. pageIndex is
     * 1-based and values below 1 are read as 1; a pageSize of 0 or less becomes 10. For example,
     * pageIndex 3 with pageSize 20 asks for zero-based page 2 of 20 rows.
     */
    public static List<Map<String, Object>> queryHistory(int pageIndex, int pageSize, String name) {
        List<QFilter> filters = new ArrayList<>(3);
        Date addDay = DateUtils.addDays(new Date(), -30);
        filters.add(new QFilter("chatuser", "=", RequestContext.get().getCurrUserId()));
        filters.add(new QFilter("operatetime", ">=", addDay));
        if (StringUtils.isNotEmpty(name)) {
            filters.add(new QFilter("name", "like", '%' + name + '%'));
        }
        // 每页展示的条数
        int safePageSize = pageSize <= 0 ? 10 : pageSize;
        // 页码转换为从 0 开始
        int zeroBasedPageIndex = Math.max(pageIndex, 1) - 1;
        DynamicObjectCollection historys = QueryByPageServiceHelper.queryByPage("epic_chathistorywf",
                ChatHistoryWfHelper.historyField(),
                filters.toArray(new QFilter[0]), "operatetime desc", zeroBasedPageIndex, safePageSize);
        List<Map<String, Object>> list = new ArrayList<>(historys.size());
        for (DynamicObject history : historys) {
            Map<String, Object> map = new HashMap<>(3);
            map.put("name", history.getString("name"));
            map.put("number", history.getString("number"));
            // The returned modifytime key carries the relative text of operatetime, not the
            // modifytime column.
            map.put("modifytime", computeTime(history.getString("operatetime")));
            list.add(map);
        }
        return list;
    }

    /**
     * Turns a stored timestamp string into display text relative to now: a month and day once a
     * full day has passed, otherwise whole hours ago or whole minutes ago. Anything under a minute
     * old gets a fixed one-minute text.
     */
    public static String computeTime(String time) {
        if (StringUtils.isEmpty(time)) {
            return time;
        }
        // The pattern is cut to the input's length, so a 19-character value is parsed with
        // yyyy-MM-dd HH:mm:ss and a 23-character one with milliseconds. An input that does not
        // match the cut pattern makes parse throw.
        String formatstr = "yyyy-MM-dd HH:mm:ss.SSS".substring(0, time.length());
        LocalDateTime parsedTime = LocalDateTime.parse(time, DateTimeFormatter.ofPattern(formatstr));
        LocalDateTime now = LocalDateTime.now();
        Duration duration = Duration.between(parsedTime, now);

        long days = duration.toDays();      // 天数差
        long hours = duration.toHours();    // 小时差
        long minutes = duration.toMinutes(); // 分钟差
        long seconds = duration.getSeconds(); // 秒数差

        // Example: a value 90 minutes old has days 0 and hours 1 and yields the hours text with 1.
        // A value 45 seconds old has hours and minutes 0 and yields the one-minute text.
        if (days > 0) {
            // Drops the time part after the last space and splits the date; a month of 05 and a
            // day of 09 become 5 and 9 before formatting.
            int index = time.lastIndexOf(" ");
            String handletime = time.substring(0, index);
            String[] dateParts = handletime.split("-");
            if (dateParts.length < 3) {
                return handletime;
            }
            dateParts[1] = dateParts[1].startsWith("0") ? dateParts[1].replace("0", "") : dateParts[1];
            dateParts[2] = dateParts[2].startsWith("0") ? dateParts[2].replace("0", "") : dateParts[2];
            return String.format(ResManager.loadKDString("%1$s月%2$s日", "ChatHistoryWfHelper_1", "epm-epic-business", new Object[0]), dateParts[1], dateParts[2]);
        }
        if (hours != 0) {
            return String.format(ResManager.loadKDString("%s小时前", "ChatHistoryWfHelper_2", "epm-epic-business", new Object[0]), hours);
        }
        if (minutes != 0) {
            return String.format(ResManager.loadKDString("%s分钟前", "ChatHistoryWfHelper_3", "epm-epic-business", new Object[0]), minutes);
        }
        // A time less than a minute in the future has zero hours and minutes but negative seconds,
        // so it falls through to the raw string.
        if (seconds >= 0) {
            return ResManager.loadKDString("1分钟前", "ChatHistoryWfHelper_4", "epm-epic-business", new Object[0]);
        }
        return time;
    }


    /**
     * Formats a Date without zero padding on month, day and hour, so month 3, day 9 and 8 o'clock
     * print as 3, 9 and 8. A null Date gives an empty string.
     */
    public static String formatTime(Date time) {
        if (time == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:mm:ss");
        return sdf.format(time);
    }

    /**
     * Returns the displayable messages of one session in conversation order, or an empty list when
     * the session is missing or has no rows. Rows are sorted by the string form of chatcreatetime
     * and then regrouped by runid. All messages of one run therefore sit together, and runs appear
     * in the order of their earliest message.
     */
    public static List<Map<String, Object>> queryChatHistory(String number) {
        List<Map<String, Object>> list = new ArrayList<>(1);
        QFilter qFilter = new QFilter("number", "=", number);
        DynamicObject history = BusinessDataServiceHelper.loadSingleFromCache("epic_chathistorywf", qFilter.toArray());
        if (Objects.isNull(history)) {
            //不存在这个会话
            return list;
        }
        DynamicObjectCollection contentCollection = history.getDynamicObjectCollection("entryentity");
        List<DynamicObject> originalContents = contentCollection.stream().sorted(Comparator.comparing(e -> e.getString("chatcreatetime"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(originalContents)) {
            return list;
        }
        // 按runId分组
        Map<String, List<DynamicObject>> runIdGroup = new LinkedHashMap<>(10);
        // LinkedHashMap keeps runids in first-seen order; rows with a null runid form one group of
        // their own.
        for (DynamicObject content : originalContents) {
            String runId = content.getString("runid");
            runIdGroup.computeIfAbsent(runId, k -> new ArrayList<>(4)).add(content);
        }

        List<DynamicObject> contents = new ArrayList<>(originalContents.size());
        for (Map.Entry<String, List<DynamicObject>> entry : runIdGroup.entrySet()) {
            contents.addAll(entry.getValue());
        }

        // seq counts only the rows that are emitted, so skipped message types leave no gaps in the
        // numbering.
        int count = 1;
        for (DynamicObject next : contents) {
            String msgtype = next.getString("msgtype");
            // Clarify results, method parameters and data queries are left out of the visible
            // history.
            if (MsgTypeEnum.CLARIFY_RESULT.getValue().equals(msgtype) || MsgTypeEnum.METHOD_PARAM.getValue().equals(msgtype) || MsgTypeEnum.DATA_QUERY.getValue().equals(msgtype)) {
                continue;
            }
            String parentId = "";
            // An answer is linked through parentId to a question or follow-up row of the same run.
            // When the run has no such row, the map gets no parentId key.
            if (MsgTypeEnum.ANSWER.getValue().equals(msgtype)) {
                String runId = next.getString("runid");
                Optional<DynamicObject> opt = contents.stream().filter(p -> p.getString("runid") != null
                        && p.getString("runid").equals(runId)
                        && (MsgTypeEnum.QUESTION.getValue().equals(p.getString("msgtype")) || MsgTypeEnum.FOLLOW_UP.getValue().equals(p.getString("msgtype")))).findAny();
                if (opt.isPresent()) {
                    parentId = opt.get().getPkValue().toString();
                }
            }
            Map<String, Object> map = new HashMap<>(6);
            map.put("historyid", history.getPkValue().toString());
            map.put("id", next.getPkValue().toString());
            map.put("seq", count++);
            if (StringUtils.isNotEmpty(parentId)) {
                map.put("parentId", parentId);
            }
            String usertype = next.getString("usertype");
            map.put("type", usertype);
            String msg = next.getString("content_tag");
            JSONArray json = new JSONArray(1);
            map.put("msg", json);
            // content_tag that is not a JSON array is shown as plain text inside one Markdown
            // message, and empty content leaves an empty array. Parsed arrays have their url
            // tokens refreshed before being returned.
            if (StringUtils.isNotEmpty(msg)) {
                try {
                    json = JSON.parseArray(msg);
                    refreshUrlTokenInArray(json);
                    map.put("msg", json);
                } catch (Exception e) {
                    List<AgentMsg> msgList = new ArrayList<>(1);
                    MarkdownAgentMsg msgFormat = new MarkdownAgentMsg();
                    msgFormat.setContent(msg);
                    msgList.add(msgFormat);
                    map.put("msg", msgList);
                }
            }
            map.put("createtime", next.getString("chatcreatetime"));
            map.put("comment", next.getString("comment"));
            list.add(map);
        }
        return Optional.ofNullable(list).orElseGet(() -> Collections.EMPTY_LIST);
    }

    /**
     * Deletes every session with this number and reports whether any record was removed.
     */
    public static boolean deleteHistory(String number) {
        int delete = DeleteServiceHelper.delete("epic_chathistorywf", new QFilter[]{new QFilter("number", "=", number)});
        return delete != 0;
    }

    /**
     * Select list for queryHistory's paged query; operatetime is the column shown to callers.
     */
    private static String historyField() {
        StringJoiner sj = new StringJoiner(",");
        sj.add("name");
        sj.add("number");
        sj.add("modifytime");
        sj.add("operatetime");
        return sj.toString();
    }

    /**
     * 遍历数组，刷新其中包含 url 的对象中的 token
     *
     * @param jsonArray 待处理的 JSONArray
     */
    private static void refreshUrlTokenInArray(JSONArray jsonArray) {
        if (jsonArray == null) {
            return;
        }
        // Walks every element, but visits only objects and nested arrays, since plain values at
        // array level have no key to test.
        for (int i = 0; i < jsonArray.size(); i++) {
            Object element = jsonArray.get(i);
            if (element instanceof JSONObject) {
                refreshUrlTokenInObject((JSONObject) element);
            } else if (element instanceof JSONArray) {
                // 递归处理嵌套数组
                refreshUrlTokenInArray((JSONArray) element);
            }
        }
    }

    /**
     * 遍历对象，刷新其中包含 url 的字段中的 token
     *
     * @param jsonObject 待处理的 JSONObject
     */
    private static void refreshUrlTokenInObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        for (String key : jsonObject.keySet()) {
            Object value = jsonObject.get(key);
            // 1. 如果值是字符串，且键或值包含 "url"，则处理 token
            if (value instanceof String) {
                String strValue = (String) value;
                // The value test is case-sensitive on "url", while the key test lowercases the
                // key. So a key named fileUrl qualifies, but a value containing only URL in
                // capitals does not. The refreshed string is written back under the same key.
                if (strValue.contains("url") || key.toLowerCase().contains("url")) {
                    // 刷新 token
                    String newValue = EPICFileHelper.refreshUrlToken(strValue);
                    jsonObject.put(key, newValue);
                }
            }
            // 2. 递归处理嵌套的 JSONObject
            else if (value instanceof JSONObject) {
                refreshUrlTokenInObject((JSONObject) value);
            }
            // 3. 递归处理嵌套的 JSONArray
            else if (value instanceof JSONArray) {
                refreshUrlTokenInArray((JSONArray) value);
            }
        }
    }

    /**
     * Lists all sessions of the given user, optionally filtered by a name substring, newest
     * operatetime first. Paging happens in memory, so total reports the full match count rather
     * than the page size. Each row exposes the session number as id and both times through
     * formatTime, next to localized column titles.
     */
    public static TableQueryResult query(int pageIndex, int pageSize, Long userId, String filter) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("chatuser", "=", userId));
        if (StringUtils.isNotEmpty(filter)) {
            filters.add(new QFilter("name", "like", '%' + filter + '%'));
        }
        DynamicObjectCollection allRecords = QueryServiceHelper.query(
                "epic_chathistorywf",
                "name,number,operatetime,modifytime",
                filters.toArray(new QFilter[0]),
                "operatetime desc"
        );

        // 2. 获取总记录数
        int total = allRecords.size();
        int safePageSize = pageSize <= 0 ? 10 : pageSize;
        int zeroBasedPageIndex = Math.max(pageIndex, 1) - 1;
        // Example: 25 matches with pageIndex 3 and pageSize 10 give fromIndex 20 and toIndex 25,
        // five rows. With pageIndex 5 both bounds clamp to 25, which returns an empty page instead
        // of failing.
        int fromIndex = Math.min(zeroBasedPageIndex * safePageSize, total);
        int toIndex = Math.min(fromIndex + safePageSize, total);
        // 3. 分页（手动从集合中截取子列表）
        List<DynamicObject> pageData = new ArrayList<>(allRecords).subList(fromIndex, toIndex);
        // 4. 转换数据
        List<Map<String, Object>> rows = new ArrayList<>(pageData.size());
        for (DynamicObject history : pageData) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("name", history.getString("name"));
            map.put("id", history.getString("number"));
            map.put("operatetime", ChatHistoryWfHelper.formatTime(history.getDate("operatetime")));
            map.put("modifytime", ChatHistoryWfHelper.formatTime(history.getDate("modifytime")));
            rows.add(map);
        }

        // 5. 构建返回结果
        List<TableQueryResult.Column> columns = new ArrayList<>(4);
        columns.add(new TableQueryResult.Column("name", ResManager.loadKDString("标题", "ChatHistoryWfHelper_5", "epm-epic-business", new Object[0])));
        columns.add(new TableQueryResult.Column("operatetime", ResManager.loadKDString("创建时间", "ChatHistoryWfHelper_6", "epm-epic-business", new Object[0])));
        columns.add(new TableQueryResult.Column("modifytime", ResManager.loadKDString("最后更新时间", "ChatHistoryWfHelper_7", "epm-epic-business", new Object[0])));
        TableQueryResult tableQueryResult = new TableQueryResult();
        TableQueryResult.TableData tableData = new TableQueryResult.TableData();
        tableData.setTitle(ResManager.loadKDString("历史会话", "ChatHistoryWfHelper_8", "epm-epic-business", new Object[0]));
        tableData.setRows(rows);
        tableData.setColumns(columns);
        tableData.setTotal(total);
        tableQueryResult.setData(tableData);
        return tableQueryResult;
    }
}
