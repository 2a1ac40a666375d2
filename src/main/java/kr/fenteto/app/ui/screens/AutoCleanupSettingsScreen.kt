/*
 * Builds the auto-cleanup settings screen as one lazy column. The first card holds the on/off
 * switch, the description and an optional status line. A warning follows only in the Android 14+
 * basic mode, then a card with the rule numbers, then the auto-cleanup and excluded package lists.
 * Everything is read from AutoCleanUiModel and every change goes out through a callback, so the
 * screen holds no state of its own.
 */
package kr.fenteto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kr.fenteto.app.ui.model.AutoCleanUiModel
import kr.fenteto.core.android.OperatingMode
import kr.fenteto.core.text.UiText

/** The rule switch and its status, the rule numbers, and the two package lists. */
@Composable
fun AutoCleanupSettingsScreen(
    uiState: AutoCleanUiModel,
    onToggleAutoCleanup: (Boolean) -> Unit,
    onUpdateRuleNumbers: (Int, Int, Int) -> Unit,
    onSelectBackgroundPeriod: (Int) -> Unit,
    onToggleAutoCleanupPackage: (String) -> Unit,
    onToggleExcludedPackage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(text = UiText.AUTO_CLEAN_ENABLE_TITLE, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        // The switch only reports the new value; it flips once the caller updates
                        // uiState.enabled.
                        Switch(checked = uiState.enabled, onCheckedChange = onToggleAutoCleanup)
                    }
                    Text(text = UiText.AUTO_CLEAN_ENABLE_DESC, style = MaterialTheme.typography.bodySmall)
                    // A null statusText adds no line.
                    uiState.statusText?.let { Text(text = it, color = MaterialTheme.colorScheme.primary) }
                }
            }
        }
        // The notice item exists only in that mode, so every other mode has one item fewer.
        if (uiState.operatingMode == OperatingMode.BASIC_ANDROID_14_OR_HIGHER) {
            item { Text(text = UiText.AUTO_CLEAN_ANDROID_14_NOTICE, color = MaterialTheme.colorScheme.error) }
        }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                // AutoCleanupCardContent returns a function of the card's ColumnScope, and passing
                // this runs it inside the Card.
                AutoCleanupCardContent(uiState, onUpdateRuleNumbers, onSelectBackgroundPeriod)(this)
            }
        }
        // The title is formatted with the package count, so three packages give a title built with
        // 3.
        packageList(
            title = UiText.formatAutoCleanListTitle(uiState.autoCleanupPackages.size),
            emptyText = UiText.AUTO_CLEAN_LIST_EMPTY,
            packages = uiState.autoCleanupPackages,
            labels = uiState.knownLabels,
            onRemove = onToggleAutoCleanupPackage,
        )
        packageList(
            title = UiText.formatExcludedListTitle(uiState.excludedPackages.size),
            emptyText = UiText.EXCLUDED_LIST_EMPTY,
            packages = uiState.excludedPackages,
            labels = uiState.knownLabels,
            onRemove = onToggleExcludedPackage,
        )
    }
}

/** A package without a known label shows its package name. */
private fun LazyListScope.packageList(
    title: String,
    emptyText: String,
    packages: Set<String>,
    labels: Map<String, String>,
    onRemove: (String) -> Unit,
) {
    item { Text(text = title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold) }
    // items over an empty set adds nothing, so this extra item makes an empty list show its title
    // plus the empty text.
    if (packages.isEmpty()) {
        item { Text(text = emptyText, style = MaterialTheme.typography.bodySmall) }
    }
    // Rows are sorted by package name, not by label, so a package without a known label still has
    // a fixed place.
    items(packages.sorted()) { pkg ->
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(text = labels[pkg] ?: pkg, modifier = Modifier.weight(1f))
            // The button hands the package to onRemove; what happens to it then depends on the
            // callback the caller wires in.
            TextButton(onClick = { onRemove(pkg) }) { Text("빼기") }
        }
    }
}

@Composable
internal fun StepperRow(label: String, value: String, onDecrement: () -> Unit, onIncrement: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, style = MaterialTheme.typography.bodySmall)
            Text(text = value, fontWeight = FontWeight.SemiBold)
        }
        // The buttons only call back. The shown value changes when the caller passes a new value
        // string.
        OutlinedButton(onClick = onDecrement) { Text("−") }
        OutlinedButton(onClick = onIncrement, modifier = Modifier.padding(start = 6.dp)) { Text("+") }
    }
}

@Composable
internal fun BackgroundPeriodLabel(minutes: Int) {
    // The minutes are formatted by UiText, so the unit text lives there.
    Text(UiText.formatMinutesValue(minutes))
}
