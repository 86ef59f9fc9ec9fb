package app.actiondata;

import java.util.Comparator;

import n8.ComparisonsKt;

public final class AggregateAmountComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        // Entries are ordered by aggregateRewardAmount as read back with getString.
        String amount1 = ((JsonData) first).getString("aggregateRewardAmount");
        String amount2 = ((JsonData) second).getString("aggregateRewardAmount");
        return ComparisonsKt.a(amount1, amount2);
    }
}
