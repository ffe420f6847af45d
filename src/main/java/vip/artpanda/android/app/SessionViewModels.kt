/*
 * Acts as a standalone ViewModelStoreOwner whose view models last until close, not an activity.
 */
package vip.artpanda.android.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

import java.io.Closeable

class SessionViewModels : ViewModelStoreOwner, Closeable {
    override val viewModelStore = ViewModelStore()

    /**
     * The factory ignores modelClass and returns create()'s result; it runs only when nothing is
     * stored under key, so repeat calls reuse the stored instance.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewModel> get(key: String, type: Class<T>, create: () -> T): T = ViewModelProvider(
        this,
        object : ViewModelProvider.Factory {
            override fun <U : ViewModel> create(modelClass: Class<U>): U = create() as U
        },
    )[key, type]

    override fun close() {
        // Clearing the store calls onCleared on every held model.
        viewModelStore.clear()
    }
}
