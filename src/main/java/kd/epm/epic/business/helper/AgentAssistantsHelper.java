/*
 * Builds the fixed catalogue of agent assistants entirely in code, with no data access.
 * getAgentAssistants calls six private builders in a fixed order. Each builder creates its
 * categories and agents and passes them to the small factories assistant, category, agent, param
 * and pluginConfig, which only copy arguments onto new objects. Display names come from
 * ResManager.loadKDString under the epm-epic-business project, so a key reused in several
 * builders, such as AgentAssistantsHelper_3, yields the same localized label. New objects are
 * built on every call, so nothing is shared between calls.
 */
package kd.epm.epic.business.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epic.business.assistant.IAgent;
import kd.epm.epic.business.assistant.IAgentAssistant;
import kd.epm.epic.business.assistant.IAgentCategory;
import kd.epm.epic.business.assistant.IAgentParam;
import kd.epm.epic.business.assistant.IAgentPluginConfig;

/**
 * 智能体助理配置
 */
public class AgentAssistantsHelper {

    /**
     * 获取所有智能体助理
     * @return 智能体助理列表
     */
    public static List<IAgentAssistant> getAgentAssistants() {
        // List order is the call order below, starting with xk-default; Arrays.asList gives a
        // fixed-size list, so callers can replace entries but not add or remove them.
        return Arrays.asList(
                buildXkDefault(),
                buildXkBudget(),
                buildXkMerge(),
                buildXkEmr(),
                buildXkAnalysis(),
                buildXkSetting()
        );
    }

    private static IAgentAssistant buildXkDefault() {
        // Categories are created afresh in each builder, so assistants listing the same category
        // hold separate but equal objects.
        IAgentCategory general = category("general", ResManager.loadKDString("不区分领域", "AgentAssistantsHelper_1", "epm-epic-business", new Object[0]));
        IAgentCategory basic = category("basic", ResManager.loadKDString("基础服务", "AgentAssistantsHelper_2", "epm-epic-business", new Object[0]));
        IAgentCategory budget = category("budget", ResManager.loadKDString("预算", "AgentAssistantsHelper_3", "epm-epic-business", new Object[0]));
        IAgentCategory bcm = category("bcm", ResManager.loadKDString("合并", "AgentAssistantsHelper_4", "epm-epic-business", new Object[0]));
        IAgentCategory emr = category("emr", ResManager.loadKDString("管报", "AgentAssistantsHelper_5", "epm-epic-business", new Object[0]));

        // Its domain "all" is the value shared by the cross-domain agents, while domain-specific
        // agents name a category number such as "budget".
        IAgent knowledgeQaAgent = agent(
                "knowledge_qa_agent",
                ResManager.loadKDString("智能问答", "AgentAssistantsHelper_6", "epm-epic-business", new Object[0]),
                "ask",
                false,
                null,
                Collections.emptyList(),
                Collections.singletonList("all")
        );

        // xk-default is the only assistant given a type ("default"); the other assistants pass
        // null, and every assistant uses an empty icon string.
        return assistant(
                "xk-default",
                ResManager.loadKDString("智能模式", "AgentAssistantsHelper_26", "epm-epic-business", new Object[0]),
                "",
                "default",
                null,
                Arrays.asList(general, basic, budget, bcm, emr),
                Collections.singletonList(knowledgeQaAgent)
        );
    }

    /**
     * One category and three agents, each limited to the budget domain and none declaring
     * parameters.
     */
    private static IAgentAssistant buildXkBudget() {
        IAgentCategory budget = category("budget", ResManager.loadKDString("预算", "AgentAssistantsHelper_3", "epm-epic-business", new Object[0]));
        IAgent budgetChatBi = agent(
                "budget-chatbi-agent",
                ResManager.loadKDString("预算报表问数", "AgentAssistantsHelper_8", "epm-epic-business", new Object[0]),
                "index",
                false,
                null,
                Collections.emptyList(),
                Collections.singletonList("budget")
        );
        IAgent budgetPredict = agent(
                "budget-predict",
                ResManager.loadKDString("智能预测", "AgentAssistantsHelper_9", "epm-epic-business", new Object[0]),
                "predict",
                false,
                null,
                Collections.emptyList(),
                Collections.singletonList("budget")
        );
        IAgent budgetSimulate = agent(
                "budget-simulate",
                ResManager.loadKDString("沙盘模拟", "AgentAssistantsHelper_10", "epm-epic-business", new Object[0]),
                "simulate",
                false,
                null,
                Collections.emptyList(),
                Collections.singletonList("budget")
        );

        return assistant(
                "xk-budget",
                ResManager.loadKDString("预算智能体", "AgentAssistantsHelper_7", "epm-epic-business", new Object[0]),
                "",
                null,
                null,
                Collections.singletonList(budget),
                Arrays.asList(budgetChatBi, budgetPredict, budgetSimulate)
        );
    }

    /**
     * Numbered xk-merge but built on the bcm category; both of its agents are limited to the bcm
     * domain.
     */
    private static IAgentAssistant buildXkMerge() {
        IAgentCategory bcm = category("bcm", ResManager.loadKDString("合并", "AgentAssistantsHelper_4", "epm-epic-business", new Object[0]));
        // The icon value "index" is also used by agents in the budget, emr and analysis
        // assistants, so icons are not unique and only code identifies an agent.
        IAgent bcmAskReport = agent(
                "bcm-ask-report",
                ResManager.loadKDString("合并报表问数", "AgentAssistantsHelper_12", "epm-epic-business", new Object[0]),
                "index",
                false,
                null,
                Collections.emptyList(),
                Collections.singletonList("bcm")
        );
        IAgent bcmFlowOperate = agent(
                "bcm_flow_operate",
                ResManager.loadKDString("智能流程", "AgentAssistantsHelper_13", "epm-epic-business", new Object[0]),
                "flow",
                false,
                null,
                Collections.emptyList(),
                Collections.singletonList("bcm")
        );

        return assistant(
                "xk-merge",
                ResManager.loadKDString("合并智能体", "AgentAssistantsHelper_11", "epm-epic-business", new Object[0]),
                "",
                null,
                null,
                Collections.singletonList(bcm),
                Arrays.asList(bcmAskReport, bcmFlowOperate)
        );
    }

    /**
     * Same shape as buildXkMerge, for the emr category with two emr-only agents.
     */
    private static IAgentAssistant buildXkEmr() {
        IAgentCategory emr = category("emr", ResManager.loadKDString("管报", "AgentAssistantsHelper_5", "epm-epic-business", new Object[0]));
        IAgent emrAskReport = agent(
                "emr-ask-report",
                ResManager.loadKDString("管报问数", "AgentAssistantsHelper_15", "epm-epic-business", new Object[0]),
                "index",
                false,
                null,
                Collections.emptyList(),
                Collections.singletonList("emr")
        );
        IAgent emrIntelligentAllocation = agent(
                "emr-intelligent-allocation",
                ResManager.loadKDString("智能分摊", "AgentAssistantsHelper_16", "epm-epic-business", new Object[0]),
                "allocation",
                false,
                null,
                Collections.emptyList(),
                Collections.singletonList("emr")
        );

        return assistant(
                "xk-emr",
                ResManager.loadKDString("管报智能体", "AgentAssistantsHelper_14", "epm-epic-business", new Object[0]),
                "",
                null,
                null,
                Collections.singletonList(emr),
                Arrays.asList(emrAskReport, emrIntelligentAllocation)
        );
    }

    /**
     * Spans all five categories and carries the only assistant-level plugin config: no URL,
     * rerender false, and the two events open-code and open-pdf.
     */
    private static IAgentAssistant buildXkAnalysis() {
        IAgentCategory general = category("general", ResManager.loadKDString("不区分领域", "AgentAssistantsHelper_1", "epm-epic-business", new Object[0]));
        IAgentCategory basic = category("basic", ResManager.loadKDString("基础服务", "AgentAssistantsHelper_2", "epm-epic-business", new Object[0]));
        IAgentCategory budget = category("budget", ResManager.loadKDString("预算", "AgentAssistantsHelper_3", "epm-epic-business", new Object[0]));
        IAgentCategory bcm = category("bcm", ResManager.loadKDString("合并", "AgentAssistantsHelper_4", "epm-epic-business", new Object[0]));
        IAgentCategory emr = category("emr", ResManager.loadKDString("管报", "AgentAssistantsHelper_5", "epm-epic-business", new Object[0]));

        IAgent indexAnalysis = agent(
                "index_analysis",
                ResManager.loadKDString("指标问数", "AgentAssistantsHelper_18", "epm-epic-business", new Object[0]),
                "index",
                false,
                null,
                Collections.emptyList(),
                Collections.singletonList("all")
        );
        IAgent dimensionAttribution = agent(
                "dimension_attribution",
                ResManager.loadKDString("归因分析", "AgentAssistantsHelper_19", "epm-epic-business", new Object[0]),
                "attribution",
                false,
                null,
                Collections.emptyList(),
                Collections.singletonList("all")
        );
        // hasParams is true while the params list is empty, because agent() stores the flag and
        // the list independently.
        IAgent reportGeneration = agent(
                "report_generation",
                ResManager.loadKDString("报告生成", "AgentAssistantsHelper_20", "epm-epic-business", new Object[0]),
                "report",
                true,
                null,
                Collections.emptyList(),
                Collections.singletonList("all")
        );
        // This is the only agent with a parameter: a reportType entry whose label and value are
        // both localized strings.
        IAgent kanbanGenerate = agent(
                "kanban-generate",
                ResManager.loadKDString("看板生成", "AgentAssistantsHelper_21", "epm-epic-business", new Object[0]),
                "kanban",
                true,
                null,
                Collections.singletonList(param("reportType", ResManager.loadKDString("报表类型", "AgentAssistantsHelper_22", "epm-epic-business", new Object[0]), ResManager.loadKDString("月度", "AgentAssistantsHelper_23", "epm-epic-business", new Object[0]))),
                Collections.singletonList("all")
        );

        return assistant(
                "xk-analysis",
                ResManager.loadKDString("分析智能体", "AgentAssistantsHelper_17", "epm-epic-business", new Object[0]),
                "",
                null,
                pluginConfig(null, false, "open-code", "open-pdf"),
                Arrays.asList(general, basic, budget, bcm, emr),
                Arrays.asList(indexAnalysis, dimensionAttribution, reportGeneration, kanbanGenerate)
        );
    }

    /**
     * All five categories and a single rule agent; it is the only agent that carries its own
     * plugin config, with a URL and the open-pdf event.
     */
    private static IAgentAssistant buildXkSetting() {
        IAgentCategory general = category("general", ResManager.loadKDString("不区分领域", "AgentAssistantsHelper_1", "epm-epic-business", new Object[0]));
        IAgentCategory basic = category("basic", ResManager.loadKDString("基础服务", "AgentAssistantsHelper_2", "epm-epic-business", new Object[0]));
        IAgentCategory budget = category("budget", ResManager.loadKDString("预算", "AgentAssistantsHelper_3", "epm-epic-business", new Object[0]));
        IAgentCategory bcm = category("bcm", ResManager.loadKDString("合并", "AgentAssistantsHelper_4", "epm-epic-business", new Object[0]));
        IAgentCategory emr = category("emr", ResManager.loadKDString("管报", "AgentAssistantsHelper_5", "epm-epic-business", new Object[0]));

        IAgent ruleConfigNode = agent(
                "rule_config_node",
                ResManager.loadKDString("智能规则", "AgentAssistantsHelper_25", "epm-epic-business", new Object[0]),
                "rule",
                false,
                pluginConfig("https://devtest.example:2024/epmai?formId=epic_bizruleedit", false, "open-pdf"),
                Collections.emptyList(),
                Collections.singletonList("all")
        );

        return assistant(
                "xk-setting",
                ResManager.loadKDString("配置智能体", "AgentAssistantsHelper_24", "epm-epic-business", new Object[0]),
                "",
                null,
                null,
                Arrays.asList(general, basic, budget, bcm, emr),
                Collections.singletonList(ruleConfigNode)
        );
    }

    /**
     * Copies each argument onto a new IAgentAssistant without checks, so a null type or plugin
     * config stays null.
     */
    private static IAgentAssistant assistant(String number, String name, String icon, String type, IAgentPluginConfig pluginConfig, List<IAgentCategory> categories, List<IAgent> agents) {
        IAgentAssistant agentAssistant = new IAgentAssistant();
        agentAssistant.setNumber(number);
        agentAssistant.setName(name);
        agentAssistant.setIcon(icon);
        agentAssistant.setType(type);
        agentAssistant.setPluginConfig(pluginConfig);
        agentAssistant.setCategories(categories);
        agentAssistant.setAgents(agents);
        return agentAssistant;
    }

    /**
     * The numbers used here (budget, bcm, emr) are the same strings that agents list as their
     * domains.
     */
    private static IAgentCategory category(String number, String name) {
        IAgentCategory agentCategory = new IAgentCategory();
        agentCategory.setNumber(number);
        agentCategory.setName(name);
        return agentCategory;
    }

    /**
     * Copies arguments onto a new IAgent; hasParams is stored as given and is not derived from
     * params.
     */
    private static IAgent agent(String code, String name, String icon, boolean hasParams, IAgentPluginConfig pluginConfig, List<IAgentParam> params, List<String> domains) {
        IAgent agent = new IAgent();
        agent.setCode(code);
        agent.setName(name);
        agent.setIcon(icon);
        agent.setHasParams(hasParams);
        agent.setPluginConfig(pluginConfig);
        agent.setParams(params);
        agent.setDomains(domains);
        return agent;
    }

    /**
     * Arguments reach the IAgentParam constructor in type, label, value order.
     */
    private static IAgentParam param(String type, String label, String value) {
        return new IAgentParam(type, label, value);
    }

    /**
     * Arrays.asList wraps the varargs array, so the supported-events list is fixed-size, and
     * passing no events gives an empty list. rerender is a boxed Boolean and could be null, though
     * every caller here passes false.
     */
    private static IAgentPluginConfig pluginConfig(String pluginUrl, Boolean rerender, String... events) {
        IAgentPluginConfig cfg = new IAgentPluginConfig();
        cfg.setPluginUrl(pluginUrl);
        cfg.setRerender(rerender);
        cfg.setSupportedEvents(Arrays.asList(events));
        return cfg;
    }
}
