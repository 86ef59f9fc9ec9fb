package app.actiondata;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class AggregateAmountComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        // Entries are ordered by aggregateRewardAmount as read back with getString.
        String amount1 = ((JsonData) first).getString("aggregateRewardAmount");
        String amount2 = ((JsonData) second).getString("aggregateRewardAmount");
        return ComparisonsKt.compareValues(amount1, amount2);
    }
}
