package kd.epm.epic.common.flow.canvas;

/** A task offered on the flow canvas as a sub-task node. */
public class FlowTask extends FlowNode {
}
