/*
 * Resolves resources under Robolectric with a plain Application: a formatted app string, a
 * drawable's full name, and a string from Material 3's own R class.
 */
package vip.artpanda.android

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The chain from src/main/res through aapt to the committed R.java, and a library's own R. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceTableTest {
    @Test
    fun appAndLibraryStringsResolve() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // The second argument fills the string's format placeholder, which gives "Connect 投影仪".
        assertEquals("Connect 投影仪", context.getString(R.string.app_0da930f3b444, "投影仪"))
        assertEquals("vip.artpanda.android:drawable/artpanda_logo", context.resources.getResourceName(R.drawable.artpanda_logo))
        assertEquals("Bottom Sheet", context.getString(androidx.compose.material3.R.string.m3c_bottom_sheet_pane_title))
    }
}
