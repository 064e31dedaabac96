/*
 * Shows the mailbox as one screen that switches between a writer, a mail detail and the folder
 * list, checked in that order. The list path loads mailbox info and then the current folder
 * through load and reload. Each request is stamped with loadGen, so a late answer for an older
 * folder or query is dropped. Search, folder switch and pull to refresh all end in reload. Detail
 * actions go through mailAct, which removes the mail from the local list before the caller
 * reloads. Folder, query, open mail and the cached translation live on the MailboxNav object, so
 * they outlive this composable.
 */
package vip.goldclaw.clawdesk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vip.goldclaw.clawdesk.AppStore
import vip.goldclaw.clawdesk.cards.PendingActions
import vip.goldclaw.clawdesk.net.Api
import vip.goldclaw.clawdesk.net.ApiError

// 邮箱:文件夹 + 搜索 + 列表 → 详情(翻译、附件、转发、删除)/ 写信 / 通讯录。
// 列表的各行由 Mailbox*Item 片段画;加载都带 loadGen,过期的结果直接丢弃。

/** 文件夹:收件箱、已发送、垃圾箱。 */
internal val MAIL_FOLDERS = listOf("inbox" to "收件箱", "sent" to "已发送", "trash" to "垃圾箱")

/**
 * The writer and the detail each take over the whole screen through early returns. Only when
 * neither is active does the searchable, refreshable folder list draw.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MailboxScreen(store: AppStore) {
    // The shared MailboxNav object; folder, query and opened below are read from it on every
    // recomposition.
    val nav = MailboxNav
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val info = remember { mutableStateOf<Api.MailboxInfo?>(null) }
    val list = remember { mutableStateOf<List<Api.MailItem>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // actionError shows as a notice above rows that stay visible, while error replaces the rows
    // entirely (see the when below).
    val actionError = remember { mutableStateOf<String?>(null) }
    // Incremented by every reload; only the reload that still holds the latest value may write
    // list or error.
    val loadGen = remember { mutableIntStateOf(0) }
    val openingUid = remember { mutableStateOf<Int?>(null) }
    val showContacts = remember { mutableStateOf(false) }
    // A non-null draft makes the writer cover the whole screen.
    val compose = remember { mutableStateOf<ComposeDraft?>(null) }

    // Keyed on Unit, so the first load runs once per entry and recompositions don't repeat it.
    LaunchedEffect(Unit) { load(loading, error, info, nav, loadGen, list) }
    // Leaving the screen resets folder, search and the open mail, unless a preview sits on top.
    DisposableEffect(Unit) { onDispose { MailboxNavDispose(nav).dispose() } }

    // Checked before the open mail, so a forward draft started from the detail covers it. Closing
    // the draft leaves nav.opened set, which brings the detail back.
    compose.value?.let { draft ->
        MailComposeView(draft, showContacts, onClose = { compose.value = null }, onSent = {
            compose.value = null
            if (nav.folder == "sent") scope.launch { reload(nav, loadGen, error, list) }
        })
        // Drawn here as well because the early return below skips the sheet at the end of the
        // function.
        if (showContacts.value) MailContactsSheet(onDismiss = { showContacts.value = false }, onPick = null)
        return
    }
    // An open mail replaces the list, and back clears it instead of leaving the screen.
    nav.opened?.let { mail ->
        BackHandler { nav.opened = null }
        // After trash, restore or delete, the detail closes and the folder is fetched again so the
        // list matches the server.
        MailDetailView(store, mail, nav.folder, list, compose, onGone = {
            nav.opened = null
            scope.launch { reload(nav, loadGen, error, list) }
        })
        return
    }

    // Built only once because its arguments are state holders whose identity never changes.
    val header = remember { MailboxHeaderItem(info, showContacts, compose) }
    val searchItem = MailboxSearchItem(nav, keyboard, scope, actionError, loading, loadGen, error, list)
    val folderItem = MailboxFolderItem(nav, scope, list, actionError, loading, loadGen, error)
    // One snapshot of the list for this composition, so the unread count, keys and rows all read
    // the same items.
    val items = list.value
    val rows = MailboxItemContent(items, nav, scope, openingUid, actionError, list)
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = {
            refreshing.value = true
            // With mailbox info known only the list is reloaded; otherwise the whole screen loads.
            scope.launch { MailboxRefreshEffect(info.value != null, nav, loadGen, error, list, loading, info, refreshing)() }
        },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp)) {
            item { header(this) }
            item { searchItem(this) }
            item { folderItem(this) }
            // Counted over the loaded list, so after a search it counts unread matches only, not
            // the whole folder.
            val unread = items.count { !it.seen }
            // Only the inbox shows the badge, and it is hidden while a load runs.
            if (nav.folder == "inbox" && unread > 0 && !loading.value) item { MailboxBadgeItem("$unread 封未读")(this) }
            actionError.value?.let { msg -> item { MailNotice(msg, isError = true) } }
            when {
                // The first matching case wins. The spinner shows only while loading with nothing
                // to show, so a search or refresh over a filled list keeps the old rows. A load
                // error outranks both the not-enabled notice and the empty notice.
                loading.value && items.isEmpty() -> item { Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.TopCenter) { ClawSpinner() } }
                error.value != null -> item { MailboxErrorItem(error)(this) }
                info.value?.enabled == false -> item { MailNotice("邮箱还没有开通。", isError = false) }
                items.isEmpty() -> item { MailboxEmptyNotice(nav)(this) }
                else -> items(items.size, key = MailboxItemKey({ _, m -> m.uid }, items), contentType = MailboxItemContentType(items)) { rows(this, it) }
            }
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
    // Opened from the header in manage mode: a null onPick means tapping a contact picks nothing.
    if (showContacts.value) MailContactsSheet(onDismiss = { showContacts.value = false }, onPick = null)
}

/** Loads the mailbox info, then the current folder. Both failures land in [error]. */
internal suspend fun load(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<Api.MailboxInfo?>,
    nav: MailboxNav,
    loadGen: MutableIntState,
    list: MutableState<List<Api.MailItem>>,
) {
    // Stays true across both requests, because it is cleared only after the folder load finishes.
    loading.value = true
    // runCatching turns any exception from the IO call into a failure, so the screen's coroutine
    // carries on. An ApiError keeps its own message; anything else gets the generic one.
    withContext(Dispatchers.IO) { runCatching { Api.mailboxInfo() } }
        .onSuccess { info.value = it }
        .onFailure { error.value = (it as? ApiError)?.message ?: "邮箱读取失败" }
    // The != false check lets both an enabled mailbox and a null info (first fetch failed) go on
    // to the folder load; only an explicit false skips it. If the info fetch failed but the list
    // loads, reload's success clears that error.
    if (info.value?.enabled != false) reload(nav, loadGen, error, list)
    loading.value = false
}

/** Fetches the current folder and search; a result that a newer load has overtaken is dropped. */
internal suspend fun reload(
    nav: MailboxNav,
    loadGen: MutableIntState,
    error: MutableState<String?>,
    list: MutableState<List<Api.MailItem>>,
) {
    // Takes a new stamp before the request. For example, a search starts gen 4 and a folder switch
    // then starts gen 5. When gen 4's answer arrives, 4 != 5, so it is dropped.
    val gen = ++loadGen.intValue
    // Folder and query are read before suspending, so the request matches the state at the moment
    // it was issued.
    val folder = nav.folder
    val query = nav.query
    val result = withContext(Dispatchers.IO) { runCatching { Api.mails(folder, query) } }
    if (gen != loadGen.intValue) return
    // Success replaces the list and clears any earlier error; failure keeps the current list and
    // only sets the message.
    result.onSuccess { list.value = it; error.value = null }
        .onFailure { error.value = (it as? ApiError)?.message ?: "邮件读取失败" }
}

/** Runs the typed search in the current folder. */
internal fun search(
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    actionError: MutableState<String?>,
    loading: MutableState<Boolean>,
    nav: MailboxNav,
    loadGen: MutableIntState,
    error: MutableState<String?>,
    list: MutableState<List<Api.MailItem>>,
) {
    // The keyboard is hidden and any old action notice removed before the query is sent.
    keyboard?.hide()
    actionError.value = null
    // Set before launching, so the badge hides at once and an empty list shows the spinner while
    // the search runs.
    loading.value = true
    scope.launch {
        reload(nav, loadGen, error, list)
        loading.value = false
    }
}

/** Switches folder: the open mail closes and the old list is cleared at once. */
internal fun switchFolder(
    nav: MailboxNav,
    scope: CoroutineScope,
    list: MutableState<List<Api.MailItem>>,
    actionError: MutableState<String?>,
    loading: MutableState<Boolean>,
    loadGen: MutableIntState,
    error: MutableState<String?>,
    folder: String,
) {
    // Tapping the folder already selected does nothing, so its list and search results stay.
    if (folder == nav.folder) return
    nav.folder = folder
    nav.opened = null
    // Cleared at once so the old folder's rows never show under the new chip. With loading set,
    // the list's when shows the spinner until reload answers.
    list.value = emptyList()
    actionError.value = null
    // An earlier load error is cleared so it doesn't cover the new folder's load.
    error.value = null
    loading.value = true
    scope.launch {
        reload(nav, loadGen, error, list)
        loading.value = false
    }
}

/** Loads the address book. */
internal suspend fun loadMailContacts(
    loading: MutableState<Boolean>,
    contacts: MutableState<List<Api.MailContact>>,
    error: MutableState<String?>,
) {
    // The loading flag is cleared on both outcomes. Success doesn't clear error, so callers reset
    // it before retrying.
    loading.value = true
    withContext(Dispatchers.IO) { runCatching { Api.mailContacts() } }
        .onSuccess { contacts.value = it }
        .onFailure { error.value = (it as? ApiError)?.message ?: "通讯录读取失败" }
    loading.value = false
}

/** 顶部:邮箱地址 + 通讯录 + 写信。 */
@Composable
internal fun MailHeader(address: String, onContacts: () -> Unit, onCompose: () -> Unit) {
    val c = Claw.colors
    Row(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("我的邮箱", color = c.ink3, fontSize = 12.sp)
            // An empty address, such as before mailbox info arrives, shows a dash instead of a
            // blank line.
            Text(address.ifEmpty { "—" }, color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        ClawIconButton(onClick = onContacts) { Icon(Icons.Filled.Person, contentDescription = "通讯录") }
        ClawIconButton(onClick = onCompose) { Icon(Icons.Filled.Edit, contentDescription = "写信") }
    }
}

/** 搜索框:回车或放大镜搜索,× 清空后搜索。 */
@Composable
internal fun SearchBar(query: String, onQuery: (String) -> Unit, onSearch: () -> Unit, onClear: () -> Unit) {
    ClawTextField(
        value = query,
        onValueChange = onQuery,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        singleLine = true,
        placeholder = { Text("搜索邮件") },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        trailingIcon = if (query.isEmpty()) null else ({ ClawIconButton(onClick = onClear) { Icon(Icons.Filled.Close, contentDescription = "清空") } }),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        shape = RoundedCornerShape(20.dp),
    )
}

/** 文件夹胶囊;当前文件夹选中。 */
@Composable
internal fun FolderChips(current: String, onPick: (String) -> Unit) {
    // Scrolls sideways, so the chips stay on one line on narrow screens.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The first value of each MAIL_FOLDERS pair is the key reported and compared here. Code in
        // this file compares nav.folder with "inbox", "sent" and "trash" literally, so these keys
        // must keep those spellings.
        MAIL_FOLDERS.forEach { (key, label) -> ClawChip(selected = key == current, onClick = { onPick(key) }, label = label) }
    }
}

/** 一封信一行:未读圆点、发件人(已发送里是收件人)、日期、主题。 */
@Composable
internal fun MailRow(item: Api.MailItem, folder: String, selected: Boolean, onClick: () -> Unit) {
    val c = Claw.colors
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot always takes 8dp. A seen mail gets a fully transparent fill, so senders line up
        // whether or not the dot shows.
        Box(Modifier.size(8.dp).clip(CircleShape).background(if (item.seen) c.ground.copy(alpha = 0f) else c.accent))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // In the sent folder the recipient, prefixed with 致, takes the sender's place.
                Text(
                    if (folder == "sent") "致 ${item.to}" else item.from,
                    Modifier.weight(1f),
                    color = c.ink,
                    fontSize = 15.sp,
                    fontWeight = if (item.seen) FontWeight.Normal else FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(MailDate.short(item.date), color = c.ink3, fontSize = 12.sp)
            }
            Text(item.subject, color = c.ink2, fontSize = 13.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Marks the row whose detail is being opened with a small spinner.
        if (selected) {
            Spacer(Modifier.width(8.dp))
            ClawSpinner(size = 16.dp)
        }
    }
}

/** 提示行:空列表说明或错误。 */
@Composable
internal fun MailNotice(text: String, isError: Boolean) {
    val c = Claw.colors
    Text(
        text,
        Modifier.fillMaxWidth().padding(vertical = if (isError) 8.dp else 40.dp),
        color = if (isError) c.badge else c.ink3,
        fontSize = 14.sp,
    )
}

/** 详情:头信息、正文(可翻译)、附件,转发与删除/恢复。 */
@Composable
private fun MailDetailView(
    store: AppStore,
    mail: Api.MailDetail,
    folder: String,
    list: MutableState<List<Api.MailItem>>,
    compose: MutableState<ComposeDraft?>,
    onGone: () -> Unit,
) {
    val c = Claw.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These states are keyed on mail.uid, so opening a different mail resets translation, busy and
    // error state.
    val translating = remember(mail.uid) { mutableStateOf(false) }
    val showTranslation = remember(mail.uid) { mutableStateOf(false) }
    val translateError = remember(mail.uid) { mutableStateOf<String?>(null) }
    val busy = remember(mail.uid) { mutableStateOf(false) }
    // An empty string means no error here, unlike the nullable errors on the list screen.
    val actionError = remember(mail.uid) { mutableStateOf("") }
    // The cached translation counts only when its uid matches this mail, so a translation of
    // another mail is ignored.
    val translation = MailboxNav.translation?.takeIf { it.first == mail.uid }?.second
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(if (showTranslation.value && translation != null) translation.subject else mail.subject, color = c.ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
        Text("发件人 ${mail.from}", color = c.ink2, fontSize = 13.sp)
        Text("收件人 ${mail.to}", color = c.ink2, fontSize = 13.sp)
        Text(MailDate.long(mail.date), color = c.ink3, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // With a cached translation, the button only toggles between original and translation.
            // Otherwise it marks translating, clears the old error and starts TranslateMailAction
            // in this view's scope.
            ClawSecondaryButton(
                onClick = {
                    if (translation != null) { showTranslation.value = !showTranslation.value; return@ClawSecondaryButton }
                    translating.value = true
                    translateError.value = null
                    scope.launch { TranslateMailAction(mail, folder, translating, showTranslation, translateError)(this) }
                },
                enabled = !translating.value,
            ) { Text(if (translating.value) "翻译中…" else if (showTranslation.value) "看原文" else "翻译") }
            // The draft carries the source uid, folder and attachment count. Setting compose makes
            // MailboxScreen show the writer over this detail.
            ClawSecondaryButton(onClick = {
                compose.value = ComposeDraft(subject = "Fwd: ${mail.subject}", forwardUid = mail.uid, forwardFolder = folder, forwardAttachmentCount = mail.attachments.size)
            }) { Text("转发") }
            // In the trash a mail can be restored or removed for good. Elsewhere delete moves it
            // to the trash, and the call is told which folder it sits in.
            if (folder == "trash") {
                ClawSecondaryButton(onClick = { mailAct(scope, actionError, list, mail.uid, onGone) { Api.restoreMail(mail.uid) } }) { Text("恢复") }
                ClawSecondaryButton(onClick = { mailAct(scope, actionError, list, mail.uid, onGone) { Api.deleteMailForever(mail.uid) } }) { Text("彻底删除", color = c.badge) }
            } else {
                ClawSecondaryButton(onClick = { mailAct(scope, actionError, list, mail.uid, onGone) { Api.trashMail(mail.uid, folder) } }) { Text("删除", color = c.badge) }
            }
        }
        translateError.value?.let { Text(it, color = c.badge, fontSize = 13.sp) }
        if (actionError.value.isNotEmpty()) Text(actionError.value, color = c.badge, fontSize = 13.sp)
        if (showTranslation.value && translation?.truncated == true) Text("正文较长,只翻译了前面一部分。", color = c.ink3, fontSize = 12.sp)
        // The body follows the same toggle as the subject, so both show either original or
        // translation.
        Text(if (showTranslation.value && translation != null) translation.text else mail.text, color = c.ink, fontSize = 15.sp, lineHeight = 23.sp)
        mail.attachments.forEachIndexed { index, att ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(c.field).clickable(enabled = !busy.value) {
                    busy.value = true
                    actionError.value = ""
                    scope.launch {
                        // Sets MailboxNav.previewing before handing the preview to the store. This
                        // is the preview the leave-screen reset looks for.
                        attachmentCardOpenTask(context, mail.uid, index, att, folder, busy, { MailboxNav.previewing = true; store.preview = it }, actionError)
                    }
                }.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.AttachFile, contentDescription = null, tint = c.ink3)
                Spacer(Modifier.width(8.dp))
                Text(att.filename, Modifier.weight(1f), color = c.ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The size is optional and drawn only when present.
                att.size?.let { Text(formatBytes(it.toLong()), color = c.ink3, fontSize = 12.sp) }
            }
        }
        if (busy.value) ClawSpinner(size = 18.dp)
        Spacer(Modifier.height(24.dp))
    }
}

/** Runs one trash/restore/delete call; on success the mail leaves the list and the detail closes. */
private fun mailAct(
    scope: CoroutineScope,
    error: MutableState<String>,
    list: MutableState<List<Api.MailItem>>,
    uid: Int,
    onGone: () -> Unit,
    op: () -> Unit,
) {
    // The old message is cleared before the call, so a retry doesn't show a stale failure.
    error.value = ""
    scope.launch {
        // op runs on IO inside runCatching, so any exception it throws becomes a failure message
        // instead of crashing.
        withContext(Dispatchers.IO) { runCatching(op) }
            .onSuccess {
                // The mail leaves the local list first, so it is gone even before onGone's reload
                // answers.
                list.value = list.value.filterNot { it.uid == uid }
                onGone()
            }
            .onFailure { error.value = (it as? ApiError)?.message ?: "操作失败,请稍后再试" }
    }
}

/**
 * Sizes under 1 MB use whole units by integer division. For example, 500 gives "500 B", 1536 gives
 * "1 KB" and 1572864 gives "1.5 MB". The MB format uses the default locale, so the decimal
 * separator may be a comma.
 */
private fun formatBytes(n: Long): String = when {
    n < 1024 -> "$n B"
    n < 1024 * 1024 -> "${n / 1024} KB"
    else -> "%.1f MB".format(n / 1024.0 / 1024.0)
}

/** 写信:收件人/抄送/密送/主题/正文;有未发草稿时离开要先确认。 */
@Composable
private fun MailComposeView(draft: ComposeDraft, showContacts: MutableState<Boolean>, onClose: () -> Unit, onSent: () -> Unit) {
    val c = Claw.colors
    val scope = rememberCoroutineScope()
    // Field state is keyed on the draft, so a new draft resets the fields. Cc and bcc always start
    // empty, since a draft has no values for them.
    val to = remember(draft) { mutableStateOf(draft.to) }
    val cc = remember(draft) { mutableStateOf("") }
    val bcc = remember(draft) { mutableStateOf("") }
    val subject = remember(draft) { mutableStateOf(draft.subject) }
    val content = remember(draft) { mutableStateOf(draft.body) }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val picking = remember { mutableStateOf(false) }
    // While the writer shows, MailComposeState is marked open and clean. Its cancel hook closes
    // through the same leave path as back and 取消.
    DisposableEffect(draft) {
        MailComposeState.open = true
        MailComposeState.dirty = false
        MailComposeState.cancel = { MailComposeState.leave(onClose) }
        onDispose { MailComposeDispose().dispose() }
    }
    BackHandler { MailComposeState.leave(onClose) }
    // Every field edit goes through here, so any typing sets the dirty flag.
    fun edit(state: MutableState<String>, v: String) { state.value = v; MailComposeState.dirty = true }
    // Parsed from the 收件人 text on each recomposition. It drives both the send button's enabled
    // state and the contact merge.
    val recipients = PendingActions.addresses(to.value)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp).imePadding(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ClawTextField(to.value, { edit(to, it) }, Modifier.weight(1f), singleLine = true, label = { Text("收件人") })
            ClawIconButton(onClick = { picking.value = true }) { Icon(Icons.Filled.Person, contentDescription = "从通讯录选") }
        }
        ClawTextField(cc.value, { edit(cc, it) }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("抄送") })
        ClawTextField(bcc.value, { edit(bcc, it) }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("密送") })
        ClawTextField(subject.value, { edit(subject, it) }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("主题") })
        ClawTextField(content.value, { edit(content, it) }, Modifier.fillMaxWidth(), minLines = 8, label = { Text("正文") })
        if (draft.forwardUid != null && draft.forwardAttachmentCount > 0) Text("原邮件的 ${draft.forwardAttachmentCount} 个附件会一起转发。", color = c.ink3, fontSize = 12.sp)
        if (error.value.isNotEmpty()) Text(error.value, color = c.badge, fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The success callback clears dirty before onSent, so the sent mail no longer counts
            // as unsaved.
            ClawButton(
                onClick = {
                    sending.value = true
                    error.value = ""
                    scope.launch { sendMailCompletion(recipients, draft, subject, content, cc, bcc, sending, { MailComposeState.dirty = false; onSent() }, error) }
                },
                enabled = !sending.value && recipients.isNotEmpty() && subject.value.isNotBlank(),
            ) { Text(if (sending.value) "发送中…" else "发送") }
            ClawSecondaryButton(onClick = { MailComposeState.leave(onClose) }) { Text("取消") }
        }
    }
    if (picking.value) MailContactsSheet(onDismiss = { picking.value = false }, onPick = { contact ->
        picking.value = false
        edit(to, (recipients + contact.address).distinct().joinToString(", "))
    })
    // While a leave action waits for confirmation, this dialog shows. Confirm clears the pending
    // action and dirty before running it, so it isn't asked again. 继续编辑 only clears the pending
    // action.
    MailComposeState.pendingLeave?.let { action ->
        ClawAlertDialog(
            { MailComposeState.pendingLeave = null },
            confirmButton = { TextButton({ MailComposeState.pendingLeave = null; MailComposeState.dirty = false; action() }) { Text("放弃", color = c.badge) } },
            dismissButton = { TextButton({ MailComposeState.pendingLeave = null }) { Text("继续编辑") } },
            title = { Text("放弃这封邮件?") },
            text = { Text("写了一半的内容不会保存。") },
        )
    }
}

/** 通讯录:列表(点选 / 删除)+ 新增一行。[onPick] 为 null 时只管理不选取。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MailContactsSheet(onDismiss: () -> Unit, onPick: ((Api.MailContact) -> Unit)?) {
    val c = Claw.colors
    val scope = rememberCoroutineScope()
    val contacts = remember { mutableStateOf<List<Api.MailContact>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val deleting = remember { mutableStateOf<String?>(null) }
    val adding = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val newAddr = remember { mutableStateOf("") }
    // Contacts load each time the sheet opens, whether it is picking or managing.
    LaunchedEffect(Unit) { loadMailContacts(loading, contacts, error) }
    // skipPartiallyExpanded opens the sheet straight to full height, skipping the half-open state.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = c.elevated) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp).imePadding(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("通讯录", color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ClawTextField(newName.value, { newName.value = it }, Modifier.weight(0.8f), singleLine = true, placeholder = { Text("名字") })
                ClawTextField(newAddr.value, { newAddr.value = it }, Modifier.weight(1.2f), singleLine = true, placeholder = { Text("邮箱地址") })
                // The address is trimmed first. Adding is allowed only while no add is running and
                // the text contains '@'.
                val addr = newAddr.value.trim()
                ClawIconButton(onClick = {
                    adding.value = true
                    error.value = null
                    scope.launch { addMailContact(addr, newName, adding, newAddr, loading, contacts, error) }
                }, enabled = !adding.value && addr.contains('@')) { AddContactIcon(addr, adding) }
            }
            error.value?.let { Text(it, color = c.badge, fontSize = 13.sp) }
            // The spinner shows only while loading with no contacts yet; otherwise an empty list
            // gets its own text.
            if (loading.value && contacts.value.isEmpty()) ClawSpinner(size = 18.dp)
            else if (contacts.value.isEmpty()) Text("还没有联系人。", color = c.ink3, fontSize = 14.sp)
            // The list keeps a fixed 320dp height whether it holds no contacts or many.
            LazyColumn(Modifier.fillMaxWidth().height(320.dp)) {
                val items = contacts.value
                // Rows are keyed by contact id, so deleting one contact keeps the other rows'
                // state.
                items(items.size, key = MailContactItemKey({ _, it -> (it as Api.MailContact).id }, items), contentType = MailContactItemType(items)) {
                    // With a null onPick, onPick?.invoke makes a tap pick nothing; the list screen
                    // opens the sheet this way.
                    MailContactItem(it, items, { contact -> onPick?.invoke(contact) }, scope, deleting, error, loading, contacts)
                }
            }
        }
    }
}
