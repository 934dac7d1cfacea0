/*
 * Checks that creating MainActivity stores the activity itself and its application as the static
 * context. Code that reads those fields gets these exact objects.
 */
package com.belrobex.video_compressor

import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun openingTheAppKeepsItsContextAndActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertSame(activity, MainActivity.activity)
        assertSame(activity.application, MainActivity.context)
    }
}
