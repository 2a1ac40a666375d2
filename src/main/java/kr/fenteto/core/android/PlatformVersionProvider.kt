package kr.fenteto.core.android

/**
 * Gives callers the SDK level and this app's package name through an interface.
 */
interface PlatformVersionProvider {
    val sdkInt: Int
    val selfPackageName: String
}
