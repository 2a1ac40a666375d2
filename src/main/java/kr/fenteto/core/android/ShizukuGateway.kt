package kr.fenteto.core.android

/**
 * readDumpsysMeminfo returns raw text; executeKillCommand reports each package's outcome as a
 * Boolean.
 */
interface ShizukuGateway {
    fun currentStatus(): ShizukuStatus
    suspend fun readDumpsysMeminfo(): String?
    suspend fun executeKillCommand(packageName: String, forceStop: Boolean): Boolean
}
