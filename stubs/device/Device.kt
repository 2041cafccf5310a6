/*
 * The device stand-in's run from the README: `mvn -B -q test -Dtest=Device -Dsteps=FILE`. It
 * starts the server stand-in, splits the steps file at each `restart` and runs each segment as a
 * new process (a fresh application under Robolectric, with the preferences the segment before it
 * left: DeviceApplication), printing each step and the texts on screen after it. Robolectric's
 * native graphics mode lets `shot` draw the screen.
 */
package net.zalledor.stubs.device

import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(application = DeviceApplication::class, qualifiers = SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Device(private val segment: Int, private val steps: List<String>) {
    @Test
    fun run() {
        println("# process $segment")
        val app = RuntimeEnvironment.getApplication() as DeviceApplication
        try {
            Steps(app, print = true).run(steps)
        } finally {
            app.save()
            endProcess(app)
        }
    }

    companion object {
        /** The steps file's segments, one per process; the server stand-in starts here, once. */
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "process {0}")
        fun segments(): List<Array<Any>> {
            val path = System.getProperty("steps") ?: error("name the steps file: -Dsteps=path/to/file.steps")
            DeviceServer.ensure()
            System.setProperty(DeviceApplication.SAVED, Files.createTempDirectory("zalledor-device").toString())
            val segments = mutableListOf(mutableListOf<String>())
            File(path).readLines().map(String::trim).forEach { if (it == "restart") segments += mutableListOf<String>() else segments.last() += it }
            return segments.mapIndexed { i, steps -> arrayOf(i + 1, steps) }
        }
    }
}
