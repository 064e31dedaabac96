/*
 * Holds the rules for a pending-email action card without Android code: it maps the raw status
 * string to a Status, and maps that status plus any busy state and notice to a Presentation. It
 * also normalises and validates the form Draft, builds confirm paths and bodies, and classifies
 * confirm failures. Draft helpers feed into one another: splitAddresses normalises address lines
 * for changedFields, applying and validate, and changedFields feeds confirmBody and applying.
 * Every function is pure apart from the default clock and zone in presentation, so callers can
 * pass those in and get the same results each time.
 */
package vip.goldclaw.clawdesk.cards

import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONObject

/**
 * 待确认动作卡的屏显 + 校验 + 生命周期规则。
 *
 * 刻意无 android.*:卡片的状态→显示、按钮启停、失败文案、草稿校验、确认体构造、
 * 刷新后重判都在这一处裁定,不散落 composable。
 */
object ActionCardPolicy {

    // ---- 状态→显示(表驱动穷举) ----

    sealed class Status {
        data object Pending : Status()
        data object Sending : Status()
        data object Sent : Status()
        data object Cancelled : Status()
        data object Expired : Status()
        data object Failed : Status()
        data object Superseded : Status()
        data class Unknown(val raw: String) : Status()

        /**
         * Pending, Sending, Failed and Unknown are not final, so a refreshed card in one of these
         * states cannot replace a local card that is already final.
         */
        val isFinal: Boolean
            get() = this is Sent || this is Cancelled || this is Expired || this is Superseded

        /** 用户还能在卡上动手(待确认或发送失败待重试)。 */
        val isActionable: Boolean
            get() = this is Pending || this is Failed
    }

    const val HEADER_TITLE = "待你确认的邮件"
    const val CONFIRM_TIMEOUT_SECONDS = 90L
    const val QUICK_TIMEOUT_SECONDS = 20L
    /**
     * Together with SENDING_POLL_LIMIT this allows 40 × 3000 ms, which is 120 seconds of polling
     * at most.
     */
    const val SENDING_POLL_INTERVAL_MS = 3000L
    const val SENDING_POLL_LIMIT = 40
    const val TO_LABEL = "收件人"
    const val CC_LABEL = "抄送"
    const val BCC_LABEL = "密送"
    const val SUBJECT_LABEL = "主题"
    const val ATTACHMENTS_LABEL = "附件"
    const val EMPTY_SUBJECT = "主题不能为空"

    /**
     * Matching trims the input and ignores case, so " Canceled " becomes Cancelled. Unknown keeps
     * the raw string exactly as it was passed in, untrimmed.
     */
    fun status(raw: String): Status = when (raw.trim().lowercase()) {
        "pending" -> Status.Pending
        "sending" -> Status.Sending
        "sent" -> Status.Sent
        "cancelled", "canceled" -> Status.Cancelled
        "expired" -> Status.Expired
        "failed" -> Status.Failed
        "superseded" -> Status.Superseded
        else -> Status.Unknown(raw)
    }

    /** 已取消卡片的说明语。 */
    const val CANCELLED_NOTE = "已取消,这封邮件不会发出"

    /** 取消没有成功时的说明。 */
    const val CANCEL_FAILED_NOTE = "没取消成功,再试一次"
    /** 确认发送后没拿到可识别的结果:真实状态要看卡片刷新。 */
    const val UNKNOWN_RESULT_NOTE = "没收到发送结果,请稍后看这张卡片的状态"
    const val NOT_SENT_NOTE = "刚才没连上,邮件还没发出,可以再点一次发送"
    /** 发送失败且没有具体原因时的兜底说明。 */
    const val FAILED_FALLBACK = "没有发出去,可以再试一次"
    /** 卡片已不在待处理状态时的兜底说明。 */
    const val NOT_PENDING_NOTE = "这封邮件已经处理过了"
    const val RETRY_TITLE = "重新发送"
    const val SEND_TITLE = "发送"
    const val SENDING_NOTE = "正在发送…"
    const val DONE_TITLE = "完成"
    const val DISMISS_TITLE = "取消"
    const val EDIT_TITLE = "修改"
    const val COPY_TITLE = "复制"
    const val COPIED_TITLE = "已复制"

    const val EXPIRED_NOTE = "已过期,需要的话让它重新起草"
    const val SUPERSEDED_NOTE = "已被新版本替代,请看下面最新的那张"
    const val UNKNOWN_NOTE = "这个版本处理不了这张卡片,请更新钳多多"
    const val HTML_EDIT_NOTE = "原稿带排版,改了正文后会按纯文本发送"

    /** 一次解析出上下文后的纯显示决策(按钮启停 / 进行中转圈 / 说明语 / 是否可编辑)。 */
    data class Presentation(
        val primaryTitle: String? = null,      // 非 null → 渲染按钮行
        val secondaryTitle: String? = null,
        val buttonsEnabled: Boolean = false,
        val primarySpinning: Boolean = false,
        val secondarySpinning: Boolean = false,
        val note: String? = null,
        val noteTone: Tone = Tone.Muted,
        val noteSpinning: Boolean = false,
        val errorText: String? = null,         // 卡头红字:操作失败/校验错
        val canEdit: Boolean = false,
    ) {
        /**
         * Only the primary title decides whether the button row appears; the secondary title alone
         * never shows it.
         */
        val showsButtons: Boolean get() = primaryTitle != null
    }

    /**
     * Only one of these can be in progress at a time, and it decides which button spins.
     */
    enum class Busy { Confirming, Cancelling }
    enum class Tone { Success, Muted, Error }

    /**
     * 一张卡的屏显全量:status + 未完成的临时忙态/动作反馈条。
     *
     * @param now 注入时钟 — 同样的卡片,同样的逻辑,同样的时间;只有 [now] 变,结果才变。
     */
    fun presentation(
        action: PendingAction,
        busy: Busy?,
        notice: String?,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Presentation {
        // A notice that is blank after trimming becomes null, so whitespace never shows up as
        // header error text.
        val feedback = notice?.trim()?.takeIf { it.isNotEmpty() }
        val base = when (val s = status(action.status)) {
            Status.Pending -> Presentation(
                primaryTitle = SEND_TITLE,
                secondaryTitle = "取消",
                // 反馈条贴在卡头
                errorText = feedback,
            )
            // Header error precedence is the local notice first, then the server's action.error,
            // then the fixed fallback, so a Failed card always has some error text.
            Status.Failed -> Presentation(
                primaryTitle = RETRY_TITLE,
                secondaryTitle = "取消",
                errorText = feedback ?: action.error ?: FAILED_FALLBACK,
            )
            Status.Sending -> Presentation(
                note = SENDING_NOTE,
                noteSpinning = true,
            )
            // If decidedAt is missing or cannot be parsed, sentNote returns an empty string and
            // the note is blank, not absent.
            Status.Sent -> Presentation(
                note = sentNote(action.decidedAt, now, zone),
                noteTone = Tone.Success,
            )
            Status.Cancelled -> Presentation(note = CANCELLED_NOTE)
            Status.Expired -> Presentation(note = EXPIRED_NOTE)
            Status.Superseded -> Presentation(note = SUPERSEDED_NOTE)
            is Status.Unknown -> Presentation(note = UNKNOWN_NOTE)
        }
        // 临时忙态压正常态:转圈、按钮失效,忙时不显示本地错误
        return if (base.showsButtons) {
            // The busy state overrides the normal state on cards with buttons. For example,
            // Confirming gives disabled buttons, a spinning primary button, no error text and no
            // editing. With busy null, everything is enabled and the base error is kept.
            base.copy(
                buttonsEnabled = busy == null,
                primarySpinning = busy == Busy.Confirming,
                secondarySpinning = busy == Busy.Cancelling,
                errorText = if (busy == null) base.errorText else null,
                canEdit = busy == null,
            )
        } else {
            base.copy(
                // 无按钮的状态不展示本地错误
                errorText = null,
            )
        }
    }

    /** 完成时间:跨年才带年份,时区由调用方注入。 */
    fun sentNote(decidedAt: String?, now: Instant, zone: ZoneId): String {
        // An unparseable time gives an empty string instead of a guessed time.
        val done = parseTime(decidedAt) ?: return ""
        val z = done.atZone(zone)
        val stamp = String.format("%02d-%02d %02d:%02d", z.monthValue, z.dayOfMonth, z.hour, z.minute)
        val sameYear = now.atZone(zone).year == z.year
        return "已发送 · " + (if (sameYear) stamp else "${z.year}-$stamp")
    }

    /** 解析不出就算无,不猜。 */
    fun parseTime(raw: String?): Instant? {
        // Instant.parse accepts only the UTC "Z" form. The OffsetDateTime fallback also accepts
        // explicit offsets such as +08:00. Any other input yields null.
        if (raw.isNullOrBlank()) return null
        return runCatching { Instant.parse(raw.trim()) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw.trim()).toInstant() }.getOrNull()
    }

    // ---- 本卡与刷新结果的取舍 ----

    /**
     * 刷新结果是同一张卡才采用;本卡已终结而刷新结果还没终结时保留本卡。
     */
    fun effective(own: PendingAction, latest: PendingAction?): PendingAction =
        if (latest == null || latest.id != own.id) own
        else if (status(own.status).isFinal && !status(latest.status).isFinal) own
        else latest

    // ---- 草稿语义 ----

    /** 一张卡的表单草稿。 */
    data class Draft(val to: String, val cc: String, val subject: String, val text: String) {
        /**
         * Address lists are joined with ", ", which splitAddresses splits back into the same list.
         */
        constructor(email: PendingAction.Email) : this(
            joinAddresses(email.to),
            joinAddresses(email.cc),
            email.subject,
            email.text,
        )
    }

    fun joinAddresses(list: List<String>): String = list.joinToString(", ")

    /** 拆分地址:去首尾空格、去空项、去重。 */
    fun splitAddresses(line: String): List<String> {
        val out = ArrayList<String>()
        // Separators include the ASCII and full-width comma and semicolon as well as newline, so
        // pasted lists in either style split the same way.
        for (part in line.split(',', ';', '，', '；', '\n')) {
            val value = part.trim()
            if (value.isEmpty() || value in out) continue
            out.add(value)
        }
        return out
    }

    /**
     * 只收集真正改动的字段(收件人/抄送/主题/正文),供确认请求体使用。
     */
    fun changedFields(original: PendingAction.Email, draft: Draft?): Map<String, String> {
        // A null draft means the user did not edit, so there are no changes.
        if (draft == null) return emptyMap()
        val out = LinkedHashMap<String, String>()
        splitAddresses(draft.to).let { if (it != original.to) out["to"] = joinAddresses(it) }
        splitAddresses(draft.cc).let { if (it != original.cc) out["cc"] = joinAddresses(it) }
        // Both sides are trimmed, so adding only spaces around the subject is not a change, and
        // the value sent is the trimmed one.
        draft.subject.trim().let { if (it != original.subject.trim()) out["subject"] = it }
        // The body is compared and sent exactly as typed, so a whitespace-only edit still counts.
        if (draft.text != original.text) out["text"] = draft.text
        return out
    }

    /** 把草稿套进 email:真变才套。 */
    fun applying(draft: Draft?, email: PendingAction.Email): PendingAction.Email {
        if (draft == null) return email
        val changed = changedFields(email, draft)
        var out = email
        // The lists are split again from the draft instead of taken from the joined string in the
        // map, so the email keeps a List form.
        changed["to"]?.let { out = out.copy(to = splitAddresses(draft.to)) }
        changed["cc"]?.let { out = out.copy(cc = splitAddresses(draft.cc)) }
        changed["subject"]?.let { out = out.copy(subject = it) }
        changed["text"]?.let { out = out.copy(text = it) }
        return out
    }

    /** 发送前的校验。主题空点名主题,正文空点名正文,不混成「主题或正文」。 */
    fun validate(draft: Draft?): String? {
        // A null draft passes, matching changedFields, which treats null as unedited.
        if (draft == null) return null
        val toList = splitAddresses(draft.to)
        if (toList.isEmpty()) return "请填写收件人"
        // Cc is checked only after To is non-empty. The first malformed address is the one named
        // in the message.
        for (address in toList + splitAddresses(draft.cc)) {
            if (!looksLikeAddress(address)) return "邮箱地址不对:$address"
        }
        // Checks run in this order: recipients, address format, subject, body. Only the first
        // problem is reported.
        if (draft.subject.isBlank()) return EMPTY_SUBJECT
        if (draft.text.isBlank()) return "正文不能为空"
        return null
    }

    /** 粗略判断是否像邮箱地址(可带 <...> 包裹)。 */
    fun looksLikeAddress(raw: String): Boolean {
        val value = raw.trim()
        val angle = value.lastIndexOf('<')
        val probe = if (angle >= 0 && value.endsWith(">")) value.substring(angle + 1, value.length - 1) else value
        val parts = probe.split("@")
        return parts.size == 2 && parts[0].isNotEmpty() &&
            parts[1].contains('.') && !parts[1].startsWith('.') &&
            !parts[1].endsWith('.') && probe.none(Char::isWhitespace)
    }

    /**
     * 复制用的纯文本:地址行 + 主题行,空一行后接正文。
     */
    fun copyText(email: PendingAction.Email): String {
        // The To line is always present, even when empty. The Cc line is added only when there are
        // Cc addresses.
        val parts = mutableListOf("收件人:" + joinAddresses(email.to))
        if (email.cc.isNotEmpty()) parts.add("抄送:" + joinAddresses(email.cc))
        parts.add("主题:" + email.subject)
        return parts.joinToString("\n") + "\n\n" + email.text
    }

    /** 附件名拼成一行。 */
    fun attachmentsLine(names: List<String>): String = names.joinToString("、")

    /** 按后缀判断是否图片。 */
    fun isImageAttachment(name: String): Boolean {
        // A name with no dot is not an image. ".PNG" counts as one because the extension is taken
        // after the last dot and lowercased.
        if (!name.contains('.')) return false
        val ext = name.substringAfterLast('.').lowercase()
        return ext in setOf("png", "jpg", "jpeg", "webp", "gif", "heic", "bmp", "tiff")
    }

    /** 路径分隔符与冒号换成下划线;非 ASCII 保留。 */
    fun safeAttachmentFileName(name: String): String {
        val cleaned = name.replace("/", "_").replace("\\", "_").replace(":", "_").trim()
        // A name left with only dots and underscores, such as ".." or "/", becomes an empty
        // string.
        return if (cleaned.trim('.', '_').isEmpty()) "" else cleaned
    }

    // ---- 路径 / 请求体 ----

    /** ASCII 字母数字与 - _ 原样保留,其余字符逐个 URL 编码。 */
    fun path(id: String, verb: String? = null): String {
        // Every other character goes through URLEncoder, so a space becomes "+" and "é" becomes
        // "%C3%A9". Dots and asterisks pass through unchanged because URLEncoder leaves them as
        // they are.
        val seg = id.map { c ->
            if (c.isLetterOrDigit() && c.code < 128 || c == '-' || c == '_') {
                c.toString()
            } else {
                URLEncoder.encode(c.toString(), "UTF-8")
            }
        }.joinToString("")
        // The verb is appended without encoding, so it must already be safe in a path.
        return "/api/actions/$seg" + (verb?.let { "/$it" } ?: "")
    }

    /**
     * A negative index is clamped to 0.
     */
    fun attachmentPath(id: String, index: Int): String =
        "${path(id)}/attachments/${maxOf(0, index)}"

    /** 没有改动时发空体,不多塞一个空 email 键。 */
    fun confirmBody(changes: Map<String, String>): JSONObject {
        val body = JSONObject()
        // With no changes the body is "{}". Otherwise the changes go under "email" with the keys
        // in the order changedFields inserted them.
        if (changes.isNotEmpty()) body.put("email", JSONObject(changes))
        return body
    }

    /**
     * 确认的已知失败语义:400 校验 / 409、404 已处理 / 502 没发出去。
     */
    sealed class ConfirmFailure {
        data class Validation(val message: String) : ConfirmFailure()
        data class NotPending(val message: String) : ConfirmFailure()
        data class SendFailed(val message: String) : ConfirmFailure()
        data class Unknown(val message: String) : ConfirmFailure()
    }

    /**
     * Branches are checked in order and an error code wins alongside its status, so status 409
     * with code VALIDATION_ERROR becomes Validation. Unknown ignores the server message and uses
     * the fixed note.
     */
    fun confirmFailure(status: Int, code: String?, message: String?): ConfirmFailure {
        val server = message?.trim().orEmpty()
        return when {
            code == "VALIDATION_ERROR" || status == 400 ->
                ConfirmFailure.Validation(server.ifEmpty { "邮件内容不合法,改一下再发" })
            code == "ACTION_NOT_PENDING" || status == 409 || status == 404 ->
                ConfirmFailure.NotPending(server.ifEmpty { NOT_PENDING_NOTE })
            code == "ACTION_FAILED" || status == 502 ->
                ConfirmFailure.SendFailed(server.ifEmpty { FAILED_FALLBACK })
            else -> ConfirmFailure.Unknown(UNKNOWN_RESULT_NOTE)
        }
    }

    // ---- 取消 ----

    /** 取消遇到已处理的卡片时需要刷新。 */
    fun cancelNeedsRefresh(status: Int, code: String?): Boolean =
        code == "ACTION_NOT_PENDING" || status == 409 || status == 404

    // ---- 刷新后的反馈判定 ----

    /**
     * 按刷回的真卡状态选反馈:卡已不可操作 → 清空;仍可操作 → 优先服务器给的原因,
     * 无则本端兜底。
     */
    fun noticeAfterRefresh(freshStatus: String?, message: String?): String? {
        // A null status is treated as still actionable. "sent" clears the notice, while "failed"
        // keeps the server message or falls back to the already-handled text.
        if (freshStatus != null && !status(freshStatus).isActionable) return null
        val m = message?.trim()
        if (!m.isNullOrEmpty()) return m
        return "这封邮件已经处理过了"
    }
}
