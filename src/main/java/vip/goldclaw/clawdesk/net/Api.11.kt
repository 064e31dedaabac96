package vip.goldclaw.clawdesk.net

object Api {

    /**
     * afterTaskId is required but taskId may be null; the trailing fields have defaults and can be
     * omitted.
     */
    data class Followup(
        val id: String,
        val clientId: String,
        val conversationId: String,
        val afterTaskId: String,
        val taskId: String?,
        val message: String,
        val fileIds: List<String>,
        val state: String,
        val supplementMode: String? = null,
        val supplementLabel: String? = null,
        val queueRank: Int? = null,
        val steerReturned: Boolean = false,
        val updatedAt: String? = null,
    )

    data class FollowupQueue(val version: Int?, val activeTaskId: String?, val steerReady: Boolean)

    /**
     * queue is nullable, so a list can arrive without queue state.
     */
    data class FollowupList(val items: List<Followup>, val queue: FollowupQueue?)

    /** 邮件附件：文件名、类型与大小 */
    data class MailAttachment(val filename: String, val contentType: String?, val size: Int?)

    /** 邮件联系人 */
    data class MailContact(val id: String, val name: String, val address: String)

    data class Identity(val name: String?, val filled: Boolean)

    /**
     * Opaque outside this module: its constructor and both fields are internal, so other modules
     * can only pass an existing instance along.
     */
    class FollowupSession internal constructor(internal val baseUrl: String, internal val revision: Long)

    /** 签发新设备的结果：设备信息 + token */
    class IssuedDevice(val device: MyDevice, val token: String)

}
