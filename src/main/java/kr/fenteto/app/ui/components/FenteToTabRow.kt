/*
 * Draws a horizontal strip of tabs from the MainTab entries and reports taps back through the
 * onSelectTab callback. The caller holds the state. The row only compares each tab with
 * selectedTab to pick colors, and a tap just calls onSelectTab(tab). The highlight therefore moves
 * only when the caller rebuilds the row with a new selectedTab. Each slot's visible content comes
 * from TabContent, which receives the tab, its selected flag and the foreground color.
 */
package kr.fenteto.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import kr.fenteto.app.ui.model.MainTab

/** Bottom tab row: one equally weighted, clickable slot per tab; the selected one gets a filled capsule. */
internal class FenteToTabRow(
    private val selectedTab: MainTab,
    private val onSelectTab: (MainTab) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 58.dp)
                .padding(horizontal = 4.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Slots follow the declaration order of MainTab.entries, and each takes weight 1f, so
            // adding an entry adds a slot and narrows the others.
            MainTab.entries.forEach { tab ->
                val selected = tab == selectedTab
                val bg = if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
                val fg = if (selected) {
                    MaterialTheme.colorScheme.onPrimaryContainer
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
                // Clipping before clickable keeps the tap ripple inside the rounded corners, and
                // Role.Tab lets accessibility services announce each slot as a tab.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(role = Role.Tab) { onSelectTab(tab) }
                        .padding(horizontal = 2.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The Surface uses the same 10.dp radius as the Box clip, so the filled
                    // capsule lines up with the tap area.
                    val shape = RoundedCornerShape(10.dp)
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = shape,
                        color = bg,
                    ) {
                        TabContent(tab, selected, fg)
                    }
                }
            }
        }
    }
}
