// Stand-in for the base module's agent dataset platform client: deletions are recorded in memory.
package kd.epm.epbs.business.dataset;

import java.util.ArrayList;
import java.util.List;

public class AgentDataSetService {

    private static final AgentDataSetService INSTANCE = new AgentDataSetService();

    private final List<String> deleted = new ArrayList<>();

    public static AgentDataSetService get() {
        return INSTANCE;
    }

    public synchronized void deleteDatasets(List<String> datasetIds) {
        deleted.addAll(datasetIds);
    }

    /** The ids of all datasets deleted so far, for tests. */
    public synchronized List<String> getDeletedDatasets() {
        return new ArrayList<>(deleted);
    }
}
