/*
 * Orders JsonData items by several path keys in turn, comparing each key the way KeyComparator
 * does, with empty values last. A later key only decides items that tie on all earlier keys, and
 * all keys share one direction.
 */
package app.actiondata

import com.quaridor.ccmd.data.tools.DataTools

class MultiKeyComparator constructor(keys: Array<String>, ascending: Boolean) : Comparator<JsonData> {
    private val keys: Array<String> = keys
    private val ascending: Boolean = ascending

    override fun compare(a: JsonData, b: JsonData): Int {
        var comparison = 0
        for(key in keys){
            var k = key.trim()
            // A blank key has no first character and throws here. One leading dot is dropped, so
            // ".age" reads the path "age".
            if (k[0] == '.') {
                k = k.substring(1)
            }
            val aValue = a.getPathValue(k)
            val bValue = b.getPathValue(k)

            // Empty values sort last; later keys only break ties.
            comparison = if (aValue!!.isEmpty()) {
                // Empty values go last whether ascending or not; two empty values are equal.
                if (bValue!!.isEmpty()) 0 else 1
            } else if (bValue!!.isEmpty()) {
                -1
            } else if (DataTools.isLong(aValue) && DataTools.isLong(bValue)) {
                if (this.ascending) aValue.trim().toBigInteger().compareTo(bValue.trim().toBigInteger()) else bValue.trim().toBigInteger().compareTo(aValue.trim().toBigInteger())
            } else if (DataTools.isFloat(aValue) && DataTools.isFloat(bValue)) {
                if (this.ascending) aValue.toFloat().compareTo(bValue.toFloat()) else bValue.toFloat().compareTo(aValue.toFloat())
            } else {
                if (this.ascending) aValue.compareTo(bValue) else bValue.compareTo(aValue)
            }
            if (comparison != 0) {
                break
            }
        }
        // Returns zero when every key ties or keys is empty, because comparison starts at 0.
        return comparison
    }
}
