package app.rewards;

import android.text.TextUtils;

import app.actiondata.DataList;
import app.actiondata.JsonData;

import java.util.List;

/**
 * The payment card participants of the card config (derivedData.paymentCardConfig), each with the
 * card number ranges (start, end, length) it takes.
 */
public class RewardsConfig {
    private final List configs;

    public RewardsConfig(List configs) {
        this.configs = configs;
    }

    /** The participants with a range that holds the card number. */
    public DataList findMatches(String cardNumber) {
        DataList matches = new DataList();
        if (configs == null) {
            return matches;
        }
        for (Object item : configs) {
            JsonData participant = ((JsonData) item).getJson("participant");
            if (participant == null) {
                continue;
            }
            for (JsonData range : participant.getList("ranges")) {
                if (inRange(cardNumber, range)) {
                    matches.add(participant);
                    break;
                }
            }
        }
        return matches;
    }

    private static boolean inRange(String cardNumber, JsonData range) {
        String start = range.getString("start");
        String end = range.getString("end");
        String length = range.getString("length");
        if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end) || cardNumber.length() < start.length()) {
            return false;
        }
        try {
            if (!TextUtils.isEmpty(length) && cardNumber.length() != Integer.parseInt(length)) {
                return false;
            }
            long prefix = Long.parseLong(cardNumber.substring(0, start.length()));
            return prefix >= Long.parseLong(start) && prefix <= Long.parseLong(end);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
