/*
 * Checks the built-in assistants as fastjson serialises them for the front end, and EpicLlmStyle's
 * name parsing. The assistant order is fixed, so the JSON is read by array index, and nested
 * agents, params and plugin configs are checked at chosen positions.
 */
package kd.epm.epic.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epic.business.assistant.IAgentAssistant;
import kd.epm.epic.business.enums.EpicLlmStyle;

class AgentAssistantsHelperTest {

    @Test
    void assistantsAsTheFrontEndReadsThem() {
        List<IAgentAssistant> assistants = AgentAssistantsHelper.getAgentAssistants();
        assertEquals("xk-default,xk-budget,xk-merge,xk-emr,xk-analysis,xk-setting",
                assistants.stream().map(IAgentAssistant::getNumber).collect(Collectors.joining(",")));
        // The list goes through a fastjson round trip, so the checks see the property names the
        // getters produce, not the Java objects.
        JSONArray json = JSON.parseArray(JSON.toJSONString(assistants));
        // Index 4 is xk-analysis, following the order asserted just above.
        JSONObject analysis = json.getJSONObject(4);
        assertEquals(5, analysis.getJSONArray("categories").size());
        assertEquals("[\"open-code\",\"open-pdf\"]", analysis.getJSONObject("pluginConfig").getJSONArray("supportedEvents").toJSONString());
        JSONObject kanban = analysis.getJSONArray("agents").getJSONObject(3);
        assertEquals("kanban-generate", kanban.getString("code"));
        assertEquals("reportType", kanban.getJSONArray("params").getJSONObject(0).getString("type"));
        assertEquals("月度", kanban.getJSONArray("params").getJSONObject(0).getString("value"));
        // Index 5 is xk-setting. Its first agent has its own plugin config, separate from the
        // assistant's.
        JSONObject rule = json.getJSONObject(5).getJSONArray("agents").getJSONObject(0);
        assertEquals("rule_config_node", rule.getString("code"));
        assertEquals("open-pdf", rule.getJSONObject("pluginConfig").getJSONArray("supportedEvents").getString(0));
    }

    @Test
    void llmStyleParsing() {
        // Parsing ignores case. Unknown names and null give null rather than throwing.
        assertEquals(EpicLlmStyle.BALANCE, EpicLlmStyle.parse("Balance"));
        assertEquals(EpicLlmStyle.CUSTOM, EpicLlmStyle.parse("custom"));
        assertNull(EpicLlmStyle.parse("fast"));
        assertNull(EpicLlmStyle.parse(null));
    }
}
