/*
 * Turns scanned codes into server calls and on-screen results. Scans from submit pass through a
 * 32-slot channel to a single consumer coroutine, which parses each one and either pairs the
 * device or previews a card. The preview result picks the follow-up action: stamp, redeem, coupon,
 * check-in, a web prompt or an error. Write calls and the offline queue flush take writeLock, so
 * they never overlap. Stamps that fail for network reasons are stored in the offline queue and
 * sent later by flush.
 */
package cz.jalnerix.scanner

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Scan processing: parse → API → Feedback. Write endpoints and the offline queue
 * flush are serialized by [writeLock]; the preview request runs without it.
 *
 * Decisions (auto/cooldown/…) come from [Decide]; this class just performs I/O
 * and dispatches the result to Feedback (or to the offline queue when permitted).
 */
class ScanProcessor(
    private val context: Context,
    private val store: DeviceStore,
    private val queue: OfflineQueue,
    private val feedback: Feedback,
    private val onStateChanged: () -> Unit, // offline queue changed, pairing changed
) {
    private companion object {
        const val TAG = "TallyScan"
        /**
         * A repeat of the last accepted code within this many milliseconds is ignored.
         */
        const val SAME_CODE_MS = 3_000L
        /**
         * Two extra attempts, so one call can run at most three times.
         */
        val RETRY_DELAYS_MS = longArrayOf(1_000, 3_000)
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Because of that, the scan
     * consumer and button-launched actions outlive each other's failures until close cancels them
     * all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Buffers up to 32 accepted codes between submit and the consumer loop.
     */
    private val scans = Channel<String>(capacity = 32)

    /** Serializes write endpoints + queue flush. */
    private val writeLock = Mutex()

    /**
     * Turns the comma-separated build setting into a host list, dropping blanks. For example,
     * "a.cz, b.cz," becomes ["a.cz", "b.cz"].
     */
    private val allowedHosts = BuildConfig.ALLOWED_HOSTS.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /** The same code is ignored for [SAME_CODE_MS] after it was last submitted. */
    private var lastRaw: String? = null
    /**
     * Wall-clock time of the last accepted code. It is set only on acceptance, so ignored repeats
     * don't extend the window.
     */
    private var lastAt = 0L

    init {
        scope.launch {
            // The loop takes one code at a time, so scans are handled in submission order and
            // never concurrently. Wrapping each one in safely keeps the loop alive after a failed
            // scan.
            for (raw in scans) safely { handle(raw) }
        }
    }

    /** Entry point for raw scanned codes. Never blocks. */
    fun submit(raw: String) {
        val code = raw.trim()
        if (code.isEmpty()) return
        val now = System.currentTimeMillis()
        // Example: code X accepted at t=0 is ignored at t=2000 and accepted again at t=3500.
        if (code == lastRaw && now - lastAt < SAME_CODE_MS) return
        lastRaw = code
        lastAt = now
        // trySend does not suspend. If all 32 slots are full, the send fails and this code is not
        // handled.
        scans.trySend(code)
    }

    /** Flushes the offline queue in the background. */
    fun flushQueue() { scope.launch { safely { flush() } } }

    /**
     * Cancels the consumer loop, any running flush and any actions launched from feedback buttons.
     */
    fun close() { scope.cancel() }

    // --- internals --------------------------------------------------------

    internal suspend fun safely(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            Log.e(TAG, "scan failed", e)
            // Any exception from a handler, including a failed cast in card, ends as a generic
            // error card with the exception message as subtitle.
            error(context.getString(R.string.res_error), e.message)
        }
    }

    internal suspend fun handle(raw: String) {
        when (val input = ScanCode.parse(raw, allowedHosts)) {
            is ScanInput.Pairing -> pair(input)
            is ScanInput.ForeignPairing -> error(
                context.getString(R.string.res_error),
                context.getString(R.string.err_foreign_pairing, input.host),
            )
            is ScanInput.Unknown -> error(context.getString(R.string.res_not_jalnerix), null)
            is ScanInput.Card -> card(input)
        }
    }

    private fun pair(p: ScanInput.Pairing) {
        // The device label sent to the server is capped at 60 characters.
        val model = ("JalnerixSkener · " + Build.MODEL).take(60)
        when (val r = JalnerixApi(p.baseUrl, null).pair(p.token, model)) {
            is ApiResult.Ok -> {
                // The pairing fails with a server-version message when the response has no
                // deviceToken, and nothing is saved.
                val t = r.json.optStringOrNull("deviceToken") ?: return error(
                    context.getString(R.string.res_error),
                    context.getString(R.string.err_server_old),
                )
                val client = r.json.optStringOrNull("clientName")
                // The server-provided name is preferred and the local model string is the
                // fallback. The client name may be null.
                store.save(DeviceStore.Pairing(p.baseUrl, t, r.json.optString("name", model), client))
                // Clearing the remembered unit stops an offline stamp from being queued on the
                // strength of a unit seen under a previous pairing.
                store.lastUnit = null
                feedback.show(
                    context.getString(R.string.res_paired, client ?: model),
                    null, R.color.ok, Feedback.Tone.OK,
                )
                onStateChanged()
            }
            is ApiResult.Http -> error(
                context.getString(R.string.res_error), r.error,
            )
            is ApiResult.Network -> error(context.getString(R.string.res_network), null)
        }
    }

    private suspend fun card(input: ScanInput.Card) {
        // Card scans need a stored pairing. Its base URL and token build the authorised client.
        val pairing = store.load() ?: return error(
            context.getString(R.string.res_unpaired),
            context.getString(R.string.service_unpaired),
        )
        val api = JalnerixApi(pairing.baseUrl, pairing.token)

        // The connectivity check happens before any request, so an offline device does not spend
        // time on retries.
        if (!online()) {
            // No preview possible offline: queue only if the last known unit was stamp/visit
            queueOrFail(input.serial)
            return
        }

        // The preview runs without writeLock and is retried on network failures only.
        when (val pr = withRetry { api.preview(input.raw) }) {
            is ApiResult.Ok -> {
                val prev = JalnerixApi.parsePreview(
                    pr.json, context.getString(R.string.holder_default),
                ) ?: return error(context.getString(R.string.res_error), null)

                // Only loyalty previews update the remembered unit that queueOrFail relies on when
                // the network is down later.
                if (prev is Preview.Loyalty) store.lastUnit = prev.unit

                when (val decision = Decide.from(prev)) {
                    // The cast throws if the preview is another type. Because card runs inside
                    // safely, that surfaces as an error card.
                    Decision.AutoStamp -> commit(api, prev as Preview.Loyalty)
                    is Decision.AskReward -> askReward(api, prev as Preview.Loyalty, decision.rewardText)
                    Decision.Cooldown -> error(context.getString(R.string.res_cooldown), prev.holderName)
                    Decision.NeedsWebPoints -> openWebPrompt(context.getString(R.string.res_points), prev.holderName)
                    Decision.NeedsWebGift -> openWebPrompt(context.getString(R.string.res_gift), prev.holderName)
                    is Decision.AskCoupon -> {
                        val title = context.getString(R.string.res_coupon, decision.title)
                        // Coupon discount and holder name are joined with " · ", and null parts
                        // are skipped.
                        val sub = listOfNotNull(decision.discountText, prev.holderName).joinToString(" · ")
                        feedback.show(
                            title, sub, R.color.reward, Feedback.Tone.REWARD,
                            listOf(
                                Feedback.Action(context.getString(R.string.btn_close)) {},
                                Feedback.Action(context.getString(R.string.btn_use_coupon), primary = true) {
                                    // Redeeming runs only when the user taps the primary button,
                                    // in the processor's scope.
                                    scope.launch { redeemCoupon(api, prev) }
                                },
                            ),
                        )
                    }
                    Decision.AutoCheckin -> checkin(api, prev as Preview.Event)
                    is Decision.Rejected -> error(
                        decision.reason ?: when {
                            // This fallback message is used only when the decision carries no
                            // reason of its own.
                            prev is Preview.Coupon && prev.alreadyRedeemed ->
                                context.getString(R.string.res_coupon_used)
                            prev is Preview.Event && prev.alreadyCheckedIn ->
                                context.getString(R.string.res_ticket_used)
                            else -> context.getString(R.string.res_error)
                        },
                        prev.holderName,
                    )
                }
            }
            is ApiResult.Http -> httpError(pr)
            is ApiResult.Network -> queueOrFail(input.serial)
        }
    }

    /** Stamp commit under [writeLock]; on network failure it is queued with the same request id. */
    internal suspend fun commit(api: JalnerixApi, p: Preview.Loyalty) {
        writeLock.withLock {
            // One request id is generated per commit. It is reused by every retry and by the
            // queued item, so all attempts carry the same id.
            val rid = UUID.randomUUID().toString()
            when (val r = withRetry { api.commit(p.serial, 1, rid) }) {
                is ApiResult.Ok -> committed(api, p, r.json)
                is ApiResult.Http -> httpError(r)
                is ApiResult.Network -> {
                    // A network failure after all retries stores the stamp with its original
                    // request id for flush to resend.
                    queue.add(OfflineQueue.Item(rid, p.serial, System.currentTimeMillis()))
                    feedback.show(
                        context.getString(R.string.res_queued),
                        p.holderName, R.color.reward, Feedback.Tone.REWARD,
                    )
                    onStateChanged()
                }
            }
        }
    }

    /**
     * Picks one outcome in fixed priority: duplicate, then rewards earned, then goal reached, then
     * a plain stamp or visit. Missing counts read as 0, and goal and name fall back to the
     * preview.
     */
    private fun committed(api: JalnerixApi, p: Preview.Loyalty, j: JSONObject) {
        val count = j.optInt("stampCount")
        val goal = j.optInt("goal", p.goal)
        val name = j.optString("holderName", p.holderName)
        val progress = context.getString(R.string.res_progress, name, count, goal)
        when {
            j.optBoolean("duplicate") ->
                feedback.show(context.getString(R.string.res_duplicate), progress, R.color.ok, Feedback.Tone.OK)
            j.optInt("rewardsEarned") > 0 -> {
                val earned = j.optInt("rewardsEarned")
                // One reward uses the singular string. For example, rewardsEarned=3 uses the
                // plural resource with 3 as both quantity and argument.
                val title = if (earned == 1) context.getString(R.string.res_reward_earned)
                    else context.resources.getQuantityString(R.plurals.res_reward_earned_n, earned, earned)
                feedback.show(title, listOfNotNull(p.rewardText, name).joinToString(" · "), R.color.reward, Feedback.Tone.REWARD)
            }
            j.optBoolean("goalReached") -> {
                val title = context.getString(R.string.res_reward_ready)
                val sub = context.getString(
                    R.string.res_reward_ready_sub, name, p.rewardText?.let { ": $it" } ?: "")
                feedback.show(
                    title, sub, R.color.reward, Feedback.Tone.REWARD,
                    listOf(
                        Feedback.Action(context.getString(R.string.btn_close)) {},
                        Feedback.Action(context.getString(R.string.btn_redeem), primary = true) {
                            scope.launch { redeem(api, p) }
                        },
                    ),
                )
            }
            else -> {
                val title = context.getString(
                    if (p.unit == "visit") R.string.res_visit else R.string.res_stamp,
                )
                feedback.show(title, progress, R.color.ok, Feedback.Tone.OK)
            }
        }
    }

    /**
     * The user chooses between adding a stamp and redeeming the reward. Each button launches its
     * write in the scope.
     */
    private fun askReward(api: JalnerixApi, p: Preview.Loyalty, rewardText: String?) {
        val title = context.getString(R.string.res_reward_ready)
        val sub = context.getString(R.string.res_reward_ready_sub, p.holderName, rewardText?.let { ": $it" } ?: "")
        feedback.show(
            title, sub, R.color.reward, Feedback.Tone.REWARD,
            listOf(
                Feedback.Action(context.getString(R.string.btn_stamp)) { scope.launch { commit(api, p) } },
                Feedback.Action(context.getString(R.string.btn_redeem), primary = true) {
                    scope.launch { redeem(api, p) }
                },
            ),
        )
    }

    internal suspend fun redeem(api: JalnerixApi, p: Preview.Loyalty) {
        writeLock.withLock {
            // Unlike commit, redeem makes a single attempt with no retry and is never queued. A
            // network failure points the user to the web.
            when (val r = api.redeem(p.serial)) {
                is ApiResult.Ok -> feedback.show(
                    context.getString(R.string.res_reward_redeemed),
                    context.getString(R.string.res_progress, p.holderName, r.json.optInt("stampCount"), r.json.optInt("goal", p.goal)),
                    R.color.ok, Feedback.Tone.OK,
                )
                is ApiResult.Http -> httpError(r)
                is ApiResult.Network -> error(
                    context.getString(R.string.res_network),
                    context.getString(R.string.err_check_web),
                )
            }
        }
    }

    internal suspend fun redeemCoupon(api: JalnerixApi, p: Preview) {
        writeLock.withLock {
            when (val r = api.redeemCoupon(p.serial)) {
                is ApiResult.Ok -> feedback.show(
                    context.getString(R.string.res_coupon_redeemed),
                    r.json.optStringOrNull("couponTitle"), R.color.ok, Feedback.Tone.OK,
                )
                is ApiResult.Http -> httpError(r)
                is ApiResult.Network -> error(context.getString(R.string.res_network), null)
            }
        }
    }

    private suspend fun checkin(api: JalnerixApi, p: Preview.Event) {
        writeLock.withLock {
            when (val r = api.checkin(p.serial)) {
                is ApiResult.Ok -> feedback.show(
                    context.getString(R.string.res_checkin),
                    listOfNotNull(r.json.optStringOrNull("ticketTypeName") ?: p.eventName, p.holderName).joinToString(" · "),
                    R.color.ok, Feedback.Tone.OK,
                )
                is ApiResult.Http -> httpError(r)
                is ApiResult.Network -> error(context.getString(R.string.res_network), null)
            }
        }
    }

    /** Offers to open the web scanner for actions this app doesn't perform. */
    private fun openWebPrompt(title: String, sub: String?) {
        feedback.show(
            title, sub, R.color.dark, Feedback.Tone.REWARD,
            listOf(
                Feedback.Action(context.getString(R.string.btn_close)) {},
                Feedback.Action(context.getString(R.string.btn_open), primary = true) {
                    // Starts the web scanner from the processor's context.
                    WebScannerActivity.start(context)
                },
            ),
        )
    }

    /** Queues a stamp offline if the last known unit was stamp/visit, otherwise reports a network error. */
    private fun queueOrFail(serial: String) {
        val lastUnit = store.lastUnit
        // Any other unit, including none remembered yet, means the scan cannot be queued.
        if (lastUnit == "stamp" || lastUnit == "visit") {
            // Queued offline stamps get a fresh request id, since no request was sent yet.
            val rid = UUID.randomUUID().toString()
            queue.add(OfflineQueue.Item(rid, serial, System.currentTimeMillis()))
            feedback.show(context.getString(R.string.res_queued), null, R.color.reward, Feedback.Tone.REWARD)
            onStateChanged()
        } else {
            error(context.getString(R.string.res_network), null)
        }
    }

    internal suspend fun flush() {
        writeLock.withLock {
            val pairing = store.load()
            // Returns without changes when the device is unpaired or offline. The queue stays as
            // it is.
            if (pairing == null || !online()) return
            val api = JalnerixApi(pairing.baseUrl, pairing.token)
            var done = 0; var dropped = 0
            // Items are processed in queue order. A break leaves the current item and every later
            // one queued.
            for (item in queue.all()) {
                // Items older than 7 days are dropped
                if (System.currentTimeMillis() - item.at > OfflineQueue.MAX_AGE_MS) {
                    // Items past OfflineQueue.MAX_AGE_MS are removed without being sent and
                    // counted as dropped.
                    queue.remove(item.requestId); dropped++; continue
                }
                // The stored request id is resent, the same one used when the stamp was first
                // tried online.
                when (val r = api.commit(item.serial, 1, item.requestId)) {
                    is ApiResult.Ok -> { queue.remove(item.requestId); done++ }
                    is ApiResult.Http -> if (r.status in 400..499) { queue.remove(item.requestId); dropped++ } else break
                    // network: stop, the remaining items stay queued
                    is ApiResult.Network -> break
                }
            }
            // The summary is shown only if something changed. Example: 3 sent and 1 rejected shows
            // both parts with the reward color.
            if (done > 0 || dropped > 0) {
                val summary = buildString {
                    append(context.getString(R.string.queue_sent, done))
                    if (dropped > 0) append(context.getString(R.string.queue_rejected, dropped))
                }
                feedback.show(summary, null, if (dropped > 0) R.color.reward else R.color.ok, Feedback.Tone.OK)
                onStateChanged()
            }
        }
    }

    private fun httpError(r: ApiResult.Http) {
        when {
            // A revoked code or any 401 unpairs the device by clearing stored credentials and
            // notifies listeners.
            r.code == "device_revoked" || r.status == 401 -> {
                store.clear()
                feedback.show(
                    context.getString(R.string.res_revoked),
                    context.getString(R.string.service_unpaired),
                    R.color.error, Feedback.Tone.ERROR,
                )
                onStateChanged()
            }
            r.code == "not_jalnerix" -> error(context.getString(R.string.res_not_jalnerix), null)
            r.code == "android_plan" -> error(
                context.getString(R.string.res_android_plan),
                context.getString(R.string.res_android_plan_sub),
            )
            // A 409 counts as cooldown only if its JSON body has nextVisitAt.
            r.status == 409 && r.json?.has("nextVisitAt") == true ->
                error(context.getString(R.string.res_cooldown), null)
            else -> error(r.error ?: context.getString(R.string.res_error), null)
        }
    }

    private fun error(title: String, sub: String?) =
        feedback.show(title, sub, R.color.error, Feedback.Tone.ERROR)

    private fun online(): Boolean {
        // With no ConnectivityManager the device is assumed online. With no active network it is
        // treated as offline.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Retries network failures, waiting each of [RETRY_DELAYS_MS] before the next attempt. */
    private suspend fun withRetry(call: () -> ApiResult): ApiResult {
        // Example: network failure, wait 1000 ms, network failure, wait 3000 ms, then the third
        // result is returned whatever it is. Any non-network result returns at once.
        var r = call()
        for (delayMs in RETRY_DELAYS_MS) {
            if (r is ApiResult.Network) {
                delay(delayMs)
                r = call()
            } else break
        }
        return r
    }
}
