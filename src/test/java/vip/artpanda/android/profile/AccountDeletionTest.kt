package vip.artpanda.android.profile

import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vip.artpanda.android.auth.AccountDeletionGateway
import vip.artpanda.android.auth.AccountDeletionViewModel
import vip.artpanda.android.auth.DeletionRecord
import vip.artpanda.android.auth.DeletionStore

/** The deletion sheet's job: AccountDeletionViewModel through AccountDeletionGateway against the account stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AccountDeletionTest {
    private val account = SignedIn()
    private val records = object : DeletionStore {
        var value: DeletionRecord? = null
        override fun read() = value
        override fun save(record: DeletionRecord) { value = record }
        override fun clear() { value = null }
    }
    private var cleaned: String? = null
    private val model = AccountDeletionViewModel(
        AccountDeletionGateway(account.api, account.repository), records, { account.store.read() }, { cleaned = it },
    )
    private val state get() = model.state.value

    @After
    fun close() = account.close()

    @Test
    fun passwordDeletionIsConfirmedPolledAndResumedAfterClosing() {
        eventually { !state.loading && !state.busy }
        model.open(account.session)
        model.verifyPassword("secret-123", "zh-Hans")
        eventually { state.prepared != null && !state.busy }
        model.confirm()
        eventually { state.receipt?.status == "pending" && !state.busy }
        assertEquals(account.session.accountId, cleaned)
        // Closed while pending, the receipt stays stored and the sheet can be reopened.
        model.dismiss()
        eventually { !state.visible && !state.busy }
        model.setForeground(true)
        model.showReceipt()
        eventually(30) { state.receipt?.status == "completed" && !state.busy }
        model.dismiss()
        eventually { !state.busy && !state.visible }
        assertNull(records.value)
    }
}
