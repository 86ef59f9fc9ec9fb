package transactions

import app.actiondata.JsonData

/** A transaction detail answer gains derivedData.cpgRewards: its rewards of issuance type CPG. */
object TransactionDetailParser {
    fun parse(data: JsonData): JsonData {
        val cpgRewards = data.getList("rewards").filter { it.getString("issuanceType").equals("CPG", ignoreCase = true) }
        val derived = data.getChild("derivedData")
        derived.putList("cpgRewards", cpgRewards)
        data.putObject("derivedData", derived)
        return data
    }
}
