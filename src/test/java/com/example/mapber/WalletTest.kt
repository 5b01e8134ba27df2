/*
 * Robolectric tests of the digital wallet, opened from the map drawer after signing in as demo.
 * They cover the balance and transaction list, the withdrawal-request list with its status and
 * date filters, and the withdrawal form's checks against the balance. Each test gets a fresh
 * StubServer in setUp, which tearDown stops. Rows are read as text: text() walks the shown views
 * depth-first, and rows() applies it to each child of the RecyclerView. Only rows the RecyclerView
 * has laid out are children, so the 2000dp-high screen in @Config leaves room for every row.
 */
package com.example.mapber

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.mapber.controllers.WalletRequestFragment
import com.example.mapber.controllers.WalletTransactionFragment
import com.example.mapber.server.AppDriver
import com.example.mapber.server.StubServer
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Wallet balance, transaction and request history, withdrawal request; signed in as demo (balance 6,000,000). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class WalletTest {
    private lateinit var server: StubServer

    @Before fun setUp() {
        server = AppDriver.startServer()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After fun tearDown() = server.stop()

    /**
     * Signs in, opens the wallet drawer item, and waits until both tab pages list rows, so callers
     * can read rows straight away.
     */
    private fun openWallet(): Activity {
        val maps = AppDriver.launchToMap()
        assertTrue(AppDriver.signIn(maps, "demo", "demo123"))
        AppDriver.openDrawerItem(maps, R.id.nav_digital_wallet)
        val wallet = AppDriver.next<Activity>(maps)
        // page() runs inside the wait, so both fragments must already exist once the wallet is
        // shown, or first{} throws.
        AppDriver.idleUntil { rows(page<WalletTransactionFragment>(wallet)).isNotEmpty() && rows(page<WalletRequestFragment>(wallet)).isNotEmpty() }
        return wallet
    }

    /**
     * Takes the first fragment of type T. requireView throws if that fragment's view has not been
     * created.
     */
    private inline fun <reified T : Fragment> page(wallet: Activity): View =
        (wallet as FragmentActivity).supportFragmentManager.fragments.first { it is T }.requireView()

    /**
     * A shown row holding the TextViews "500,000 VND" and "TX0004" gives "500,000 VND\nTX0004\n".
     * A hidden view adds nothing, and neither do its children.
     */
    private fun text(v: View): String = when {
        // isShown also needs every ancestor to be visible, so rows inside a hidden container are
        // dropped.
        !v.isShown -> ""
        v is TextView -> v.text.toString() + "\n"
        v is ViewGroup -> (0 until v.childCount).joinToString("") { text(v.getChildAt(it)) }
        else -> ""
    }

    /** The rows a page's list shows, one text a row. */
    private fun rows(page: View): List<String> = page.findViewById<RecyclerView>(R.id.recycler_view).let { list ->
        (0 until list.childCount).map { text(list.getChildAt(it)) }
    }

    /**
     * Waits for the progress bar to be gone and exactly count rows, so a list of another size is
     * not returned.
     */
    private fun search(page: View, count: Int): List<String> {
        page.findViewById<View>(R.id.search_button).performClick()
        AppDriver.idleUntil { page.findViewById<View>(R.id.progress_bar).visibility == View.GONE && rows(page).size == count }
        return rows(page)
    }

    /**
     * month is 1-based here, while DatePicker's is 0-based, hence month - 1. The call (1, 4, 2024)
     * sets April 1st, and the field then shows "1/4/2024".
     */
    private fun pickDate(page: View, field: Int, day: Int, month: Int, year: Int) {
        page.findViewById<View>(field).performClick()
        // The latest dialog is the one this click just showed, and the cast fails if the field
        // opened some other kind.
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(year, month - 1, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idleUntil { !dialog.isShowing }
    }

    /** Opens the withdrawal form from the requests tab, fills it and sends it. */
    private fun withdraw(wallet: Activity, title: String, amount: String): Activity {
        // fab_withdraw lives on the requests page, so that fragment's view must exist.
        page<WalletRequestFragment>(wallet).findViewById<View>(R.id.fab_withdraw).performClick()
        val form = AppDriver.next<Activity>(wallet)
        form.findViewById<EditText>(R.id.title_edit_text).setText(title)
        form.findViewById<EditText>(R.id.money_edit_text).setText(amount)
        form.findViewById<EditText>(R.id.account_number_edit_text).setText("0011223344")
        form.findViewById<EditText>(R.id.bank_edit_text).setText("Vietcombank")
        // Returns without waiting, so each caller waits for its own outcome: the form finishing, a
        // toast, or a field error.
        form.findViewById<View>(R.id.send_button).performClick()
        return form
    }

    @Test fun walletShowsBalanceHistoryAndTakesAWithdrawal() {
        val wallet = openWallet()
        assertTrue(AppDriver.screenText(wallet).contains("Balance: 6,000,000"))
        val transactions = rows(page<WalletTransactionFragment>(wallet))
        assertEquals(4, transactions.size)
        // Newest first. Each row reads amount, date-time, code and note, in that order.
        assertTrue(transactions[0].startsWith("500,000 VND\n02/06/2024 08:00:00\nTX0004\nBonus"))
        // Selects the requests tab, which holds the withdrawal button.
        wallet.findViewById<TabLayout>(R.id.wallet_tab_layout).getTabAt(1)!!.select()

        val form = withdraw(wallet, "Cash for July", "2,000,000")
        AppDriver.idleUntil { form.isFinishing }
        assertEquals("Request sent", ShadowToast.getTextOfLatestToast())
        // The newest stored row is the one just sent. Its amount is stored without separators, so
        // 2,000,000 becomes 2000000.
        val stored = server.table("withdrawals").last()
        assertEquals(listOf("1", "2000000", "1", "Nguyen Van Demo"), listOf("MemberId", "AmountVND", "Valid", "FullName").map { stored.getString(it) })
        // The form's result is handed to the wallet by hand, with the code the form set. The
        // requests page then reloads from 3 rows to 4.
        shadowOf(wallet).receiveResult(form.intent, shadowOf(form).resultCode, null)
        val requests = page<WalletRequestFragment>(wallet)
        AppDriver.idleUntil { rows(requests).size == 4 }
        assertTrue(rows(requests)[0].contains("2,000,000 VND") && rows(requests)[0].contains("Cash for July\nNguyen Van Demo\n0011223344\nVietcombank\nPending"))
    }

    @Test fun dateFilterNarrowsTheTransactions() {
        val page = page<WalletTransactionFragment>(openWallet())
        // The range is 1 April to 20 May 2024, and search then waits for exactly 2 rows.
        pickDate(page, R.id.from_date_edit_text, 1, 4, 2024)
        pickDate(page, R.id.to_date_edit_text, 20, 5, 2024)
        assertEquals("1/4/2024", page.findViewById<EditText>(R.id.from_date_edit_text).text.toString())
        val found = search(page, 2)
        assertTrue(found[0].startsWith("-1,000,000 VND\n20/05/2024 10:30:00\nTX0003"))
        assertTrue(found[1].contains("TX0002"))
    }

    @Test fun requestsShowStatusAndReasonAndFilterByStatusAndDate() {
        val page = page<WalletRequestFragment>(openWallet())
        val all = rows(page)
        // The regex takes each row's request code, which checks that the order is newest first.
        assertEquals(listOf("WR0003", "WR0002", "WR0001"), all.map { Regex("WR\\d+").find(it)!!.value })
        assertTrue(all[0].endsWith("Pending\n") && all[2].endsWith("Approved\n"))
        // A refused request shows its reason as a line after the status.
        assertTrue(all[1].endsWith("Refused\nThe account holder's name does not match the member's name.\n"))
        val status = page.findViewById<Spinner>(R.id.status_spinner)
        // Position 3 keeps only the refused WR0002, position 2 keeps only the approved WR0001, and
        // position 0 brings back every status.
        status.setSelection(3)
        assertTrue(search(page, 1)[0].contains("WR0002"))
        status.setSelection(2)
        assertTrue(search(page, 1)[0].let { it.contains("WR0001") && it.endsWith("Approved\n") })
        status.setSelection(0)
        // With status at 0 and only a from date, the search returns requests from 20 May 2024 on,
        // which are WR0003 and WR0002.
        pickDate(page, R.id.from_date_edit_text, 20, 5, 2024)
        assertEquals(listOf(true, true), search(page, 2).map { it.contains("WR0003") || it.contains("WR0002") })
    }

    @Test fun withdrawalIsCheckedAgainstTheBalance() {
        val wallet = openWallet()
        // An empty title gives the field the error "Required", and the form stays open.
        var form = withdraw(wallet, "", "1000")
        assertEquals("Required", form.findViewById<EditText>(R.id.title_edit_text).error)
        // Both 0 and one more than the 6,000,000 balance give the "Invalid amount" toast.
        for (amount in listOf("0", "6,000,001")) {
            form.findViewById<EditText>(R.id.title_edit_text).setText("Cash")
            form.findViewById<EditText>(R.id.money_edit_text).setText(amount)
            form.findViewById<View>(R.id.send_button).performClick()
            assertEquals("Invalid amount", ShadowToast.getTextOfLatestToast())
        }
        AppDriver.settle(300)
        assertFalse(form.isFinishing)
        // Still the 3 stored requests, so none of the rejected sends reached the server.
        assertEquals(3, server.table("withdrawals").size)
        // Closed by hand, since the form never finished itself.
        form.finish()
        // A pending request holds 4,000,000, but the screen still counts with the balance it loaded: the server refuses.
        val first = withdraw(wallet, "First", "4000000")
        AppDriver.idleUntil { first.isFinishing }
        form = withdraw(wallet, "Second", "3000000")
        // The previous toast is the first request's "Request sent", so the wait ends at the
        // server's answer to the second request.
        AppDriver.idleUntil { ShadowToast.getTextOfLatestToast() != "Request sent" }
        // 6,000,000 minus the pending 4,000,000 leaves 2,000,000, so 3,000,000 is refused.
        assertEquals("The amount is over your balance (2000000 VND).", ShadowToast.getTextOfLatestToast())
        assertTrue(form.findViewById<View>(R.id.main_layout).isShown && !form.isFinishing)
        // That is 3 earlier requests plus the first. The second was not stored.
        assertEquals(4, server.table("withdrawals").size)
    }
}
