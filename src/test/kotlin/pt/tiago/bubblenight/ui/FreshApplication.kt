package pt.tiago.bubblenight.ui

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.TestWatcher
import org.junit.runner.Description

/**
 * Robolectric keeps static fields from test to test, and AndroidViewModelFactory's static instance
 * holds the first test's Application, so later view models would read that test's profile. This
 * clears it before each test, then runs [prepare] before the activity starts.
 */
internal class FreshApplication(private val prepare: (Description) -> Unit = {}) : TestWatcher() {
    override fun starting(description: Description) {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }
            .set(null, null)
        prepare(description)
    }
}
