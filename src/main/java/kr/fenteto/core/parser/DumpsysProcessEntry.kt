/*
 * One parsed process line, with PSS held in bytes and an optional pid.
 */
package kr.fenteto.core.parser

data class DumpsysProcessEntry(
    val processName: String,
    val packageName: String,
    val pid: Int?,
    val pssBytes: Long,
)
