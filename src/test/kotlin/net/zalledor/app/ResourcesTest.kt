package net.zalledor.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The resources package that aapt compiled is the one Robolectric loads. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun appAndLibraryResourcesLoad() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("net.zalledor.android", context.packageName)
        assertTrue(context.getString(net.zalledor.android.R.string.signin_err_no_google).isNotBlank())
        assertNotNull(context.getDrawable(net.zalledor.design.R.drawable.brand_mark))
        assertNotNull(context.resources.getFont(net.zalledor.design.R.font.vazirmatn))
        // a library's own R, as its code reads it
        assertTrue(context.getString(androidx.compose.ui.R.string.close_drawer).isNotBlank())
    }
}
