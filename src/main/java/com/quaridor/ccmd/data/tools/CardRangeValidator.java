/*
 * Decides whether a card number falls in any of a set of numeric ranges described by one JsonData.
 * matchesCardRanges may first cut the number to the digits named by cardParseStartDigit and
 * cardParseLength, parses the result as a long, then walks the cardRanges list and stops at the
 * first range that contains it. Number-format failures are logged and count as no match instead of
 * being thrown.
 */
package com.quaridor.ccmd.data.tools;

import android.text.TextUtils;

import app.actiondata.JsonData;
import app.crypto.Logger;

import java.util.List;

public abstract class CardRangeValidator {
	private static final String logTag = "d";

	/**
	 * Cuts only when both fields parse and the cut fits in the number. For example,
	 * "4111222233334444" with start 0, length 6 gives "411122"; with start 10, length 6 it gives
	 * "334444".
	 */
	private static String truncateToCardRange(String number, JsonData cardRange) {

		String result = number;

		int startCut = parseIntField(cardRange, "cardParseStartDigit");
		int length = parseIntField(cardRange, "cardParseLength");

		// parseIntField returns -1 for a missing or unparsable field, so either one absent leaves
		// the number uncut.
		if (startCut != -1 && length != -1) {
			try {
				// A cut that runs past the end keeps the whole number: "41112222" with start 4 and
				// length 6 needs 10 digits, so all 8 are kept.
				if (startCut + length <= result.length()) {
					result = result.substring(startCut, startCut + length);
				}
			} catch (NumberFormatException e) {
				Logger.error(logTag, "Failed to parse card constraints", e);
			}
		}

		return result;
	}

	private static int parseIntField(JsonData json, String fieldName) {

		int result = -1;

		String string = json.getString(fieldName);

		// The text "null" in any case counts as absent, like an empty string, and gives -1.
		if (!TextUtils.isEmpty(string) && !"null".equalsIgnoreCase(string)) {
			try {
				result = Integer.parseInt(string);
			} catch (NumberFormatException e) {
				Logger.error(logTag, "Invalid card parse value", e);
			}
		}

		return result;
	}

	private static boolean isInRange(long cardNumber, JsonData range) {

		boolean result = false;

		long begin, end;

		try {

			begin = Long.parseLong(range.getString("rangeBegin"));
			end = Long.parseLong(range.getString("rangeEnd"));

			// Both bounds are inclusive: with rangeBegin 411100 and rangeEnd 411199, 411122
			// matches and 411200 does not.
			result = (cardNumber >= begin) && (cardNumber <= end);

			return result;
		} catch (NumberFormatException e) {
			Logger.error(logTag,
					"Failed to parse card rangeBegin or rangeEnd", e);
		}

		return false;
	}

	private static boolean isInAnyRange(long cardNumber, JsonData rangeArray) {

		boolean result = false;

		List<JsonData> rangeList = rangeArray.getList("cardRanges");

		// An empty list gives false.
		for (JsonData range : rangeList) {

			result = isInRange(cardNumber, range);

			if (result) {
				break;
			}
		}

		return result;
	}

	/**
	 * The same allowedRanges object supplies both the cut fields and the cardRanges list.
	 */
	public static boolean matchesCardRanges(String cardRangeNumber,
			JsonData allowedRanges) {

		boolean result = false;

		try {

			String truncatedNumber = truncateToCardRange(cardRangeNumber,
					allowedRanges);
			// Non-digit characters, or a value above Long.MAX_VALUE such as an uncut 20-digit
			// number, throw here and give false.
			long digits = Long.parseLong(truncatedNumber);

			result = isInAnyRange(digits, allowedRanges);

			return result;
		} catch (NumberFormatException e) {
			Logger.error(logTag, "Failed to parse number", e);
		}

		return false;
	}

}
