/*
 * Holds an ordered, mutable list of JsonData items and offers lookup, grouping, sorting and
 * formula filtering over it. Lookups return the first match in list order, or a new JsonData()
 * when nothing matches. Sorting hands one key to KeyComparator and several keys to
 * MultiKeyComparator. It returns new lists and leaves the order of items unchanged.
 */
package app.actiondata

import com.quaridor.ccmd.data.tools.FormulaEvaluator
import org.json.JSONException
import org.json.JSONObject

class DataList : Iterable<JsonData> {
    var items: MutableList<JsonData> = mutableListOf()

    constructor()

    /**
     * The given list is kept as is, not copied, so later changes made through either reference
     * show in both.
     */
    constructor(dataList: MutableList<JsonData>) {
        this.items = dataList
    }

    fun add(data: JsonData) {
        items.add(data)
    }

    fun insert(index: Int, data: JsonData) {
        items.add(index, data)
    }

    fun isEmpty(): Boolean {
        return items.isEmpty()
    }

    fun remove(data: JsonData) {
        items.remove(data)
    }

    override fun iterator(): Iterator<JsonData> {
        return items.iterator()
    }

    /**
     * Compares with ==, so the key's string must equal value exactly, and a null value matches an
     * item whose getString gives null.
     */
    fun findByKey(key: String, value: Any?): JsonData {
        for (data in items) {
            val v = data.getString(key)
            if (v == value) {
                return data
            }
        }
        return JsonData()
    }

    /**
     * The first item whose text form contains value, ignoring case.
     */
    fun findByText(value: String): JsonData {
        for (data in items) {
            val v = data.toString()
            if (v.contains(value, true)) {
                return data
            }
        }
        return JsonData()
    }

    fun groupBy(key: String): MutableMap<String, MutableList<JsonData>> {
        return groupByKey(key, items)
    }

    /**
     * Groups by each item's path value for key. mutableMapOf keeps groups in the order their
     * values first appear, and each group keeps item order. Example: values a, b, a give {a=[1st,
     * 3rd], b=[2nd]}.
     */
    fun groupByKey(key: String, list: MutableList<JsonData>): MutableMap<String, MutableList<JsonData>> {
        val map: MutableMap<String, MutableList<JsonData>> = mutableMapOf()
        for (data in list) {
            val value = data.getPathValue(key)
            if (map.containsKey(value)) {
                map[value]?.add(data)
            } else {
                map[value] = mutableListOf(data)
            }
        }
        return map
    }

    @Throws(JSONException::class)
    fun projectKey(key: String): JsonData {
        for (item in items) {
            if (item.hasKey(key)){
                val tempJson = JSONObject()
                // Stores the whole item's json under key, not just that key's value.
                tempJson.put(key, item.json)
                return JsonData(tempJson)
            }
        }
        return JsonData()
    }

    fun sortedBy(key: String, ascending: Boolean): DataList {
        return DataList(items.sortedWith(keyComparator(key, ascending)).toMutableList())
    }

    fun sortedByKeys(keys: Array<String>, ascending: Boolean): MutableList<JsonData> {
        return items.sortedWith(multiKeyComparator(keys, ascending)).toMutableList()
    }

    /**
     * A new FormulaEvaluator is built for every item, with that item as its data.
     */
    fun filter(conditions: String): MutableList<JsonData> {
        val filteredItems: MutableList<JsonData> = mutableListOf()
        for (item in items){
            val tempFormula = FormulaEvaluator(conditions, item)
            if (tempFormula.evaluateBoolean()){
                filteredItems.add(item)
            }
        }
        return filteredItems
    }

    private fun keyComparator(key: String, ascending: Boolean) : Comparator<JsonData> {
        return KeyComparator(key, ascending)
    }

    private fun multiKeyComparator(keys: Array<String>, ascending: Boolean) : Comparator<JsonData> {
        return MultiKeyComparator(keys, ascending)
    }
}
