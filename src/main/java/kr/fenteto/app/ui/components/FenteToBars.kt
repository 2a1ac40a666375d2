/*
 * Draws the content of the app's top and bottom bars. The top bar is a full-width row with the
 * title at the start and the operating-mode badge at the end, pushed apart by SpaceBetween. The
 * bottom bar is the tab row built by FenteToTabRow. TabContent is the label for one tab: bold when
 * selected, in the colour its caller passes.
 */
package kr.fenteto.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kr.fenteto.app.ui.model.MainTab
import kr.fenteto.core.android.OperatingMode
import kr.fenteto.core.text.UiText

/** App title with the operating mode badge. */
@Composable
fun FenteToTopBarContent(operatingMode: OperatingMode) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = UiText.APP_TITLE, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        OperatingModeBadge(mode = operatingMode)
    }
}

@Composable
fun FenteToBottomBarContent(selectedTab: MainTab, onSelectTab: (MainTab) -> Unit) {
    // FenteToTabRow returns a composable function, and the trailing parentheses invoke it at once.
    FenteToTabRow(selectedTab, onSelectTab)()
}

/** One tab's label inside its slot of the tab row. */
@Composable
fun TabContent(tab: MainTab, selected: Boolean, color: Color) {
    // maxLines = 1 keeps a long tab title from wrapping inside its slot.
    Text(
        text = tab.shortTitle,
        modifier = Modifier.padding(vertical = 10.dp),
        color = color,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
}
