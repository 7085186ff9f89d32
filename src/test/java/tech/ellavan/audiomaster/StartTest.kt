/*
 * Launches MainActivity, opens every tab, runs one panel tick on each and checks that the
 * drawing-error text never appears. It then toggles the engine and checks that EngineService is
 * started and stopped along with it.
 */
package tech.ellavan.audiomaster

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.ellavan.audiomaster.engine.Engine

/** The start: MainActivity opens, every screen builds, the engine control starts and stops it. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun clean() = resetAll()

    @Test fun everyScreenBuildsAndTheEngineStartsAndStops() {
        val act = launch()
        for (tab in listOf("HOME", "SOURCES", "ROUTES", "MIXER", "DEVICES", "ANALYZER", "STREAM", "SYSTEM", "LOG")) {
            act.click(tab)
            // Calling tick after the tab click runs the panel's update once, so faults that appear
            // only on update also show up.
            act.panel!!.tick()
            // The tab name is the assertion message, so a failure names the broken screen.
            assertFalse(tab, "This screen could not be drawn" in act.texts())
        }
        act.click("Start engine")
        assertTrue(Engine.running)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // nextStartedService hands out the recorded start intents in order; the next one is
        // expected to be the engine service.
        assertEquals(EngineService::class.java.name, app.nextStartedService.component!!.className)
        assertTrue("engine running" in act.texts())
        act.click("Stop engine")
        assertFalse(Engine.running)
        assertEquals(EngineService::class.java.name, app.nextStoppedService.component!!.className)
    }
}
