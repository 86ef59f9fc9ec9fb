/*
 * Orders JsonData items by one key's string value and puts empty values last in either direction.
 * It compares numerically when both values parse as numbers.
 */
package app.actiondata

import com.quaridor.ccmd.data.tools.DataTools

class KeyComparator constructor(key: String, ascending: Boolean) : Comparator<JsonData> {
    private val key: String = key
    private val ascending: Boolean = ascending

    override fun compare(a: JsonData, b: JsonData): Int {
        val aValue = a.getString(this.key)
        val bValue = b.getString(this.key)

        // Empty values sort last.
        if (aValue!!.isEmpty()) {
            // Empty values stay last in both directions; two empty values are equal.
            return if (bValue!!.isEmpty()) 0 else 1
        }
        if (bValue!!.isEmpty()) {
            return -1
        }

        // Integer-like pairs compare as BigInteger, so long digit strings cannot overflow. Mixed
        // or text pairs fall back to case-sensitive string order. Example: "9" comes before "10"
        // numerically, but "10" comes before "9" as text.
        return if (DataTools.isLong(aValue) && DataTools.isLong(bValue)) {
            if (this.ascending) aValue.trim().toBigInteger().compareTo(bValue.trim().toBigInteger()) else bValue.trim().toBigInteger().compareTo(aValue.trim().toBigInteger())
        } else if (DataTools.isFloat(aValue) && DataTools.isFloat(bValue)) {
            if (this.ascending) aValue.toFloat().compareTo(bValue.toFloat()) else bValue.toFloat().compareTo(aValue.toFloat())
        } else {
            if (this.ascending) aValue.compareTo(bValue) else bValue.compareTo(aValue)
        }
    }
}
