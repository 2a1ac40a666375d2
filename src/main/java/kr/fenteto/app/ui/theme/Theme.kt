package kr.fenteto.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only this light scheme exists. FenteToTheme never picks dark or dynamic colors, so every screen
 * uses these values whatever the system setting. Roles left out fall back to the Material
 * defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1A5FB4),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFD8E6FF),
    onPrimaryContainer = Color(0xFF001B3E),
    secondary = Color(0xFF3E6375),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFC2E8FD),
    onSecondaryContainer = Color(0xFF001F2A),
    tertiary = Color(0xFF2E6B4E),
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFB3F1CE),
    onTertiaryContainer = Color(0xFF002112),
    background = Color(0xFFF8F9FC),
    onBackground = Color(0xFF191C20),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF191C20),
    surfaceVariant = Color(0xFFEFF2F8),
    onSurfaceVariant = Color(0xFF42474E),
    error = Color(0xFFB3261E)
)

@Composable
fun FenteToTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
