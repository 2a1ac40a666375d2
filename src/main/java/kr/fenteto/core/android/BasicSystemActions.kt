/*
 * Abstracts two per-package system calls: killing background processes, which returns a Boolean,
 * and opening the app's details settings.
 */
package kr.fenteto.core.android

interface BasicSystemActions {
    fun killBackgroundProcesses(packageName: String): Boolean
    fun openAppDetailsSettings(packageName: String)
}
