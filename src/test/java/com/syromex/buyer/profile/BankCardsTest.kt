/*
 * Drives BankCardsScreen through one long flow and checks each step both on screen and in the
 * StandIn store's cards. Helpers cover clicking a node by text and position, waiting on a toast,
 * reading the single default card and filling in the add form. Each step starts from the cards the
 * earlier steps left, so the steps must run in this order.
 */
package com.syromex.buyer.profile

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syromex.buyer.checkout.loginAndOrder
import com.syromex.buyer.checkout.until
import com.syromex.buyer.checkout.waitText
import com.syromex.buyer.testing.StandInRule
import com.syromex.buyer.ui.profile.BankCardsScreen
import com.syromex.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Bank cards (withdrawal accounts) against the stand-in: empty state, add, edit, default, delete. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class BankCardsTest {
    /**
     * Order 0 makes StandInRule the outer rule, so it is set up before the compose rule and torn
     * down after it.
     */
    @get:Rule(order = 0) val stubs = StandInRule()

    @get:Rule(order = 1) val rule = createComposeRule()

    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()

    /**
     * The wait's timeout is swallowed, so a mismatch fails on assertEquals, which reports both the
     * expected and the actual toast text.
     */
    private fun toast(text: String) {
        runCatching { until { ShadowToast.getTextOfLatestToast() == text } }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    /**
     * single throws unless exactly one card is marked default, so every call also checks that
     * there is never no default card and never two.
     */
    private fun defaultBank() = StandIn.withStore { s -> s.cards.single { it.isDefault }.fields["bankName"] }

    private fun addCard(bank: String, number: String, name: String, default: Boolean = false) {
        click("添加提現賬戶")
        rule.onNodeWithText("銀行名稱").performTextInput(bank)
        rule.onNodeWithText("銀行賬戶號碼").performTextInput(number)
        rule.onNodeWithText("賬戶姓名").performTextInput(name)
        // onNode needs exactly one toggleable node on screen, which here is the form's default
        // switch.
        if (default) rule.onNode(isToggleable()).performClick()
        click("儲存")
        rule.waitText("添加提現賬戶") // the form has closed
        toast("已儲存")
        rule.waitText(bank)
    }

    @Test
    fun addsEditsDefaultsAndDeletesCardsWithMaskedNumbers() {
        loginAndOrder(null)
        rule.setContent { BankCardsScreen(onBack = {}) }
        rule.waitText("還未添加提現賬戶")
        rule.onNodeWithText("💳").assertExists()

        // The form checks bank name, number and account name before anything is sent.
        click("添加提現賬戶")
        rule.onNodeWithText("銀行名稱").performTextInput("匯豐銀行")
        click("儲存")
        toast("請填寫銀行名稱、賬戶號碼與賬戶名稱")
        // The store is still empty, so the failed check sent nothing.
        assertTrue(StandIn.withStore { s -> s.cards.isEmpty() })
        click("取消")

        addCard("匯豐銀行", "6222 0000 1234 5678", "陳大文")
        rule.onNodeWithText("**** **** **** 5678").assertExists()
        rule.onNodeWithText("陳大文").assertExists()
        // The first card carries 默認 even though its switch was left off.
        rule.onNodeWithText("默認").assertExists()
        // Four digits or fewer are shown as they are; the switch makes the new card the default.
        addCard("中銀香港", "1234", "李小明", default = true)
        rule.onNodeWithText("1234").assertExists()
        assertEquals("中銀香港", defaultBank())

        // With the second card as default, the first 設為默認 found belongs to the first card, so the
        // default moves back to it.
        click("設為默認")
        toast("已設為默認")
        rule.waitUntil(10_000) { defaultBank() == "匯豐銀行" }

        click("編輯")
        rule.onNodeWithText("匯豐銀行").assertExists()
        rule.onNodeWithText("銀行名稱").performTextReplacement("恒生銀行")
        click("儲存")
        toast("已儲存")
        rule.waitText("恒生銀行")
        // No node shows the old bank name any more, so the edit changed the existing card and did
        // not add a new one.
        assertEquals(0, rule.onAllNodesWithText("匯豐銀行").fetchSemanticsNodes().size)

        // Index 1 is the second 刪除 button, which the wait below shows belongs to the second card.
        click("刪除", 1)
        toast("已刪除")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("中銀香港").fetchSemanticsNodes().isEmpty() }
        // Only the renamed first card is left in the store.
        assertEquals(listOf("恒生銀行"), StandIn.withStore { s -> s.cards.map { it.fields["bankName"] } })
    }
}
