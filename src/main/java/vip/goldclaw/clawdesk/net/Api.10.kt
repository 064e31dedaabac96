package vip.goldclaw.clawdesk.net

object Api {

    /**
     * filingNumber 可空。
     */
    data class DisclosedModel(val vendor: String, val model: String, val usage: String, val filingNumber: String?)

    data class CallVoice(val id: String, val name: String, val gender: String, val description: String)

    data class CallVoiceCatalog(
        val voices: List<CallVoice>,
        val defaultVoice: String,
        val currentVoice: String?,
        val engine: String,
        val stepConsentRequired: Boolean,
    )

    data class Conversation(
        val id: String,
        val title: String,
        val lastAt: String?,
        val pinned: Boolean = false,
        val sourceType: String? = null,
    )

    data class BrainPage(
        val id: String,
        val type: String,
        val title: String,
        val summary: String,
        val sourceCount: Int,
        val updatedAt: String,
    )

    data class DeliveryReceipt(val state: String) {
        /**
         * Any state other than accepted, rejected or sending, including an empty or unknown one,
         * gets the pending text. Every text says attachments were unchecked, and accepted never
         * claims the device received it.
         */
        val text: String
            get() =
                when (state) {
                    "accepted" -> "微信文字接口已返回成功，设备是否收到未知；附件未检查。"
                    "rejected" -> "微信文字接口已拒收；附件未检查。"
                    "sending" -> "微信文字发送中或结果待确认；附件未检查。"
                    else -> "微信文字发送结果待确认，请在微信核对；附件未检查。"
                }
    }

}
