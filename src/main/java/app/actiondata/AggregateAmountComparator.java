/*
 * Orders JsonData entries by their aggregateRewardAmount using Kotlin compareValues, which puts a
 * null amount before any number; deriveOfferData sorts per-tag totals with it.
 */
package app.actiondata;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class AggregateAmountComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        // Entries are ordered by aggregateRewardAmount as a number.
        Double amount1 = ((JsonData) first).getDouble("aggregateRewardAmount");
        Double amount2 = ((JsonData) second).getDouble("aggregateRewardAmount");
        return ComparisonsKt.compareValues(amount1, amount2);
    }
}
