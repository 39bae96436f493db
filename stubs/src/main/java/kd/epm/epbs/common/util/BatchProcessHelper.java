// Stand-in for the base module's batch helper: hands a list to a consumer in consecutive batches.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class BatchProcessHelper {

    /** A null or empty list consumes nothing; each batch is a copy of at most batchSize items. */
    public static <T> void batchConsume(List<T> list, int batchSize, Consumer<List<T>> consumer) {
        if (list == null) {
            return;
        }
        for (int from = 0; from < list.size(); from += batchSize) {
            consumer.accept(new ArrayList<>(list.subList(from, Math.min(from + batchSize, list.size()))));
        }
    }
}
