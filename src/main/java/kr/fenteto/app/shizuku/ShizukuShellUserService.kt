package kr.fenteto.app.shizuku

import kr.fenteto.core.android.AndroidModeCoordinator

/**
 * Runs in Shizuku's shell process, which Shizuku starts from this class's name. Commands are found
 * on PATH.
 */
class ShizukuShellUserService : IShizukuShellService.Stub() {
    override fun readDumpsysMeminfo(): String {
        val process = ProcessBuilder("dumpsys", "meminfo").redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        process.waitFor()
        return output
    }

    /** The exit code of `am kill` or `am force-stop`; 0 means success. */
    override fun runKillCommand(packageName: String, forceStop: Boolean): Int =
        ProcessBuilder(AndroidModeCoordinator.buildShizukuShellKillCommand(packageName, forceStop))
            .redirectErrorStream(true)
            .start()
            .also { it.inputStream.readBytes() }
            .waitFor()
}
