/*
 * Placeholder that returns a new, empty, mutable list of canvas tasks on each call, without
 * loading anything.
 */
package kd.epm.epic.business.flow;

import com.google.common.collect.Lists;

import java.util.List;

import kd.epm.epic.common.flow.canvas.FlowTask;

/**
 * 画布节点获取
 */
public class FlowCanvasServiceHelper {

    /**
     * 获取任务
     */
    public static List<FlowTask> getFlowTaskList(){
        return Lists.newArrayList();
    }
}
