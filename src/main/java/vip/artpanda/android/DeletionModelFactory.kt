/*
 * Builds an AccountDeletionViewModel from the activity's services for any requested class. The
 * gateway and encrypted store share those services. The current session is read through
 * repository::read each time the view model asks for it. An accepted deletion goes to
 * deleteLocalAccount on the appModel that the bound reference captures when create runs. Because
 * deletionAllowed is a lambda, the firmware session is checked at each call rather than once.
 */
package vip.artpanda.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import vip.artpanda.android.auth.AccountDeletionGateway
import vip.artpanda.android.auth.AccountDeletionViewModel
import vip.artpanda.android.auth.EncryptedDeletionStore

internal class DeletionModelFactory(
    private val activity: MainActivity,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return AccountDeletionViewModel(
            gateway = AccountDeletionGateway(activity.services.api, activity.services.repository),
            store = EncryptedDeletionStore(activity.services),
            currentSession = activity.services.repository::read,
            onAccepted = activity.appModel::deleteLocalAccount,
            // Local deletion is only allowed while the firmware session does not block device writes
            deletionAllowed =
                { !activity.services.firmwareSession.blocksDeviceWrites },
        ) as T
    }
}
