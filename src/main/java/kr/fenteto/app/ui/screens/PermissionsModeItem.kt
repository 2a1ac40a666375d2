/*
 * Renders one lazy-list item as a card for the Shizuku mode. It shows a bold title, a status line
 * built from the caller's label, an optional request button, and a heading over fixed numbered
 * setup text. The label and the model arrive as separate inputs, so the displayed status text and
 * the button's visibility come from different sources. The button only invokes the callback and
 * leaves the actual request to the caller.
 */
package kr.fenteto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kr.fenteto.app.ui.model.PermissionsModeUiModel
import kr.fenteto.core.android.ShizukuStatus
import kr.fenteto.core.text.UiText

// Card explaining the Shizuku-based advanced mode, with a permission request button when needed.
@Composable
internal fun LazyItemScope.ShizukuModeCard(
    shizukuStatusLabel: String,
    model: PermissionsModeUiModel,
    onRequestShizukuPermission: () -> Unit,
) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
    ) {
        // The column fills the card's width inside 16dp of padding. Each child, including the
        // conditional button, gets the same 8dp gap.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "\uace0\uae09 \ubaa8\ub4dc (Shizuku)",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            // This text comes from the passed label, not from model.shizukuStatus, so the shown
            // status depends entirely on what the caller supplies.
            Text(
                text = UiText.formatShizukuStatusLine(shizukuStatusLabel),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Only PERMISSION_REQUIRED shows the button, and every other status hides it. When a
            // recomposition brings a changed model, the button is added or removed.
            if (model.shizukuStatus == ShizukuStatus.PERMISSION_REQUIRED) {
                Button(
                    onClick = onRequestShizukuPermission,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Shizuku \uad8c\ud55c \uc694\uccad") }
            }
            Text(
                text = "\uc124\uce58\u00b7\uc5f0\uacb0 \ubc29\ubc95 \uc548\ub0b4",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // The raw triple-quoted string keeps its line breaks, so the three numbered steps
            // render on separate lines. Its continuation lines start at column zero because any
            // leading spaces would be displayed.
            Text(
                text = """1. Google Play 또는 공식 배포처에서 Shizuku 앱을 설치합니다.
2. 안드로이드 11 이상 기기에서는 [개발자 옵션 → 무선 디버깅]을 켜고 Shizuku 앱 안에서 바로 시작할 수 있습니다.
3. Shizuku 가 켜져 있을 때 [Shizuku 권한 요청]을 누르면 고급 모드가 됩니다. 끊기면 기본 모드로 돌아갑니다.""",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
