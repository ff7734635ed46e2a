package com.syromex.buyer.data.session

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 支付跳转返回事件。
 *
 * 收到返回时调用 [emit]；页面处理事件后再 [consume]。
 *
 * 返回时可能不携带 `orderId`：
 * [markAwaitingResume] 记下待办，[handleAppResume] 在从后台回前台后补发含 remembered orderId 的事件。
 */
class PayReturnStore {

    private val _event = MutableStateFlow<PayReturnEvent?>(null)
    val event: StateFlow<PayReturnEvent?> = _event.asStateFlow()

    @Volatile
    private var awaitingOrderId: String? = null

    @Volatile
    private var awaitingPayMethod: String? = null

    @Volatile
    private var awaitingTarget: PayReturnTarget = PayReturnTarget.RESULT

    /** SystemClock.elapsedRealtime；>0 表示等待回前台补发 */
    @Volatile
    private var awaitingResumeAt: Long = 0L

    fun emit(
        orderId: String?,
        paypalToken: String? = null,
        payMethod: String? = null,
        target: PayReturnTarget = PayReturnTarget.RESULT,
    ) {
        // A real return cancels a pending resume re-emit, so handleAppResume cannot send a second
        // event.
        awaitingResumeAt = 0L
        val id = orderId?.trim()?.takeIf { it.isNotEmpty() }
        val token = paypalToken?.trim()?.takeIf { it.isNotEmpty() }
        // A blank payMethod falls back to the one remembered by markAwaitingResume.
        val method = payMethod?.trim()?.takeIf { it.isNotEmpty() } ?: awaitingPayMethod
        _event.value = PayReturnEvent(id, token, method, target)
    }

    /** 记住 orderId，回前台时若未收到返回事件则补发。 */
    fun markAwaitingResume(
        orderId: String? = null,
        payMethod: String? = null,
        target: PayReturnTarget = PayReturnTarget.RESULT,
    ) {
        // Each mark replaces both remembered values; a blank one is remembered as null, so an
        // earlier payment's order id or pay method is never re-emitted for this one.
        awaitingOrderId = orderId?.trim()?.takeIf { it.isNotEmpty() }
        awaitingPayMethod = payMethod?.trim()?.takeIf { it.isNotEmpty() }
        awaitingTarget = target
        awaitingResumeAt = SystemClock.elapsedRealtime()
    }

    /**
     * 回前台时调用：标记后超过 [RESUME_GRACE_MS] 仍未收到返回事件，
     * 则用待办 orderId 补发。
     */
    fun handleAppResume() {
        val markedAt = awaitingResumeAt
        if (markedAt <= 0L) return
        // A resume within RESUME_GRACE_MS of the mark is ignored and the mark is kept, so a later
        // resume can still re-emit.
        if (SystemClock.elapsedRealtime() - markedAt < RESUME_GRACE_MS) return
        awaitingResumeAt = 0L
        val id = awaitingOrderId
        val target = awaitingTarget
        // Only the target is reset. orderId and payMethod stay remembered for later events.
        awaitingTarget = PayReturnTarget.RESULT
        emit(orderId = id, payMethod = awaitingPayMethod, target = target)
    }

    /**
     * The StateFlow holds the last event until this is called, so new collectors would otherwise
     * handle it again.
     */
    fun consume() {
        _event.value = null
    }

    private companion object {
        const val RESUME_GRACE_MS = 800L
    }
}
