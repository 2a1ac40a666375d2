/*
 * Shows an app list screen as one lazy column: optional notice cards, a header with the search
 * field, then one row per app that matches the search, or a placeholder row when none match. The
 * screen keeps no state of its own. The search text and every toggle go back to the caller through
 * callbacks, and changes only appear once the caller passes in an updated model. It also defines a
 * time formatter and a colored status pill that are internal, so other code in the module can use
 * them.
 */
package kr.fenteto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kr.fenteto.app.ui.model.AppListUiModel
import kr.fenteto.core.android.AppListItemModel

@Composable
fun AppListScreen(
    model: AppListUiModel,
    onSearchQueryChange: (String) -> Unit,
    onPrimaryActionClick: (AppListItemModel) -> Unit,
    onToggleAutoCleanup: (String, Boolean) -> Unit,
    onToggleExcluded: (String, Boolean) -> Unit,
    onToggleForceStop: (String, Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A blank query shows everything; otherwise match label or package name, case-insensitively.
    val visibleItems = if (model.searchQuery.isBlank()) {
        model.items
    } else {
        // Only the query is trimmed, and both sides are lowercased with Locale.ROOT so matching
        // does not depend on the device language; for example, "  Photo " becomes "photo" and
        // matches the label "Photo Editor".
        val q = model.searchQuery.trim().lowercase(Locale.ROOT)
        model.items.filter {
            it.label.lowercase(Locale.ROOT).contains(q) ||
                it.packageName.lowercase(Locale.ROOT).contains(q)
        }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The notice is copied into a local so the null check smart-casts it to String inside the
        // item lambda.
        val privacyNotice = model.memoryPrivacyNotice
        if (privacyNotice != null) {
            item {
                NoticeCard(
                    text = privacyNotice,
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                )
            }
        }

        // This notice uses error colors, while the privacy notice above uses secondary colors, so
        // the two stand apart when both are present.
        val a14Notice = model.android14RestrictionNotice
        if (a14Notice != null) {
            item {
                NoticeCard(
                    text = a14Notice,
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                    contentColor = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
        }

        item {
            AppListHeader(
                model = model,
                onSearchQueryChange = onSearchQueryChange,
            )
        }

        // The header is still emitted above this placeholder, so the user can edit a query that
        // filtered out every app.
        if (visibleItems.isEmpty()) {
            item { EmptyAppListItem() }
        }

        // Keying rows by package name keeps each row's state with its app when the filter changes;
        // LazyColumn rejects duplicate keys, so package names must be unique in model.items.
        items(visibleItems, key = { it.packageName }) { item ->
            AppListItem(
                item = item,
                onPrimaryActionClick = onPrimaryActionClick,
                onToggleAutoCleanup = onToggleAutoCleanup,
                onToggleExcluded = onToggleExcluded,
                model = model,
                onToggleForceStop = onToggleForceStop,
            )
        }
    }
}

/**
 * The pattern has no year and uses a 24-hour clock; the formatter is immutable, so one shared
 * instance serves every call.
 */
private val shortTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm")

/** Month, day and time in the device's zone, as the app list and the history records show them. */
internal fun formatShortTime(epochMillis: Long): String =
    shortTimeFormatter.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))

/**
 * Fills the width and takes its colors from the caller, so both notices share one layout.
 */
@Composable
private fun NoticeCard(
    text: String,
    containerColor: androidx.compose.ui.graphics.Color,
    contentColor: androidx.compose.ui.graphics.Color,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = containerColor,
        contentColor = contentColor,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun StatusPill(text: String, highlight: Boolean) {
    // Highlight switches the pill to error-container colors and bold text; otherwise it uses the
    // neutral surface-variant colors with normal weight.
    val container = if (highlight) {
        MaterialTheme.colorScheme.errorContainer
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    val contentColor = if (highlight) {
        MaterialTheme.colorScheme.onErrorContainer
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = container,
        contentColor = contentColor,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = if (highlight) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
