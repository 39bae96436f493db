/*
 * Pairs a stage name with an action. The action receives an IntConsumer through which it can
 * report progress.
 */
package kd.epm.epic.business.task.service;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * 同步阶段信息
 */
public class StageInfo {

    final String name;
    final Consumer<IntConsumer> action;

    public StageInfo(String name, Consumer<IntConsumer> action) {
        this.name = name;
        this.action = action;
    }
}
