package location

import android.content.Context

/** US state of a ZIP code, by the code's first three digits. */
class ZipCodeUtils {
    companion object {
        // Each entry: the highest three-digit prefix of a range, then the state.
        private const val RANGES = "009PR027MA029RI038NH049ME059VT069CT089NJ099AE149NY196PA199DE205DC219MD246VA268WV289NC299SC319GA349FL369AL385TN397MS399GA427KY459OH479IN499MI528IA549WI567MN577SD588ND599MT629IL658MO679KS693NE715LA729AR749OK799TX816CO831WY838ID847UT865AZ884NM898NV961CA968HI979OR994WA999AK"

        fun getStateAbbreviation(context: Context?, zipCode: String?): String {
            val prefix = zipCode?.trim()?.take(3)?.toIntOrNull() ?: return ""
            for (i in RANGES.indices step 5) {
                if (prefix <= RANGES.substring(i, i + 3).toInt()) return RANGES.substring(i + 3, i + 5)
            }
            return ""
        }
    }
}
