/*
 * Renders one dashboard card holding a full-width clean-now button and explanatory text, with the
 * text layout chosen by the model's operating mode. Nothing is drawn while the mode is null. The
 * button is disabled during a running clean, and its label is delegated to CleanNowButtonLabel.
 * Under BASIC_ANDROID_14_OR_HIGHER a notice is shown and the summary line appears only when there
 * is cleanup history; in every other mode the summary is always shown.
 */
package kr.fenteto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kr.fenteto.app.ui.model.DashboardUiModel
import kr.fenteto.core.android.OperatingMode

@Composable
fun LazyItemScope.DashboardItem(
    model: DashboardUiModel,
    onCleanNowClick: () -> Unit,
) {
    // Returning early leaves this lazy list item empty until an operating mode is known, so
    // neither the button nor any text appears for a null mode.
    val mode = model.operatingMode ?: return
    val isAndroid14Basic = mode == OperatingMode.BASIC_ANDROID_14_OR_HIGHER
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // While isCleaningNow is true the button is disabled, so repeated taps cannot call
            // onCleanNowClick during a clean that is still running.
            Button(
                onClick = onCleanNowClick,
                modifier = Modifier.fillMaxWidth(),
                enabled = !model.isCleaningNow,
            ) {
                // The label gets both the mode flag and the model, so its wording can follow the
                // same mode split as the text below.
                CleanNowButtonLabel(isAndroid14Basic = isAndroid14Basic, model = model)
            }
            // In Android 14 basic mode the notice comes first, and the summary line follows it
            // only when hasCleanupHistory is true.
            if (isAndroid14Basic) {
                Text(
                    text = "안드로이드 14부터는 다른 앱을 끌 수 없습니다. 앱 목록에서 [앱 정보 열기] 로 직접 '강제 중지' 할 수 있습니다.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (model.hasCleanupHistory) {
                    Text(
                        text = model.lastCleanupSummaryLine,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // Outside that mode the summary line is shown even when there is no history. It is
                // followed by a note that memory is measured again 3 seconds and 90 seconds after
                // cleaning.
                Text(
                    text = model.lastCleanupSummaryLine,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = "자동 정리 목록에 직접 넣은 뒤에 있는 앱을 끄고, 3초 뒤 사용 가능 메모리를 다시 재서 보여 줍니다. 앱이 스스로 다시 켜질 수 있고, 다시 열 때 처음부터 열려 느릴 수 있습니다. 90초 뒤에 한 번 더 잽니다.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
