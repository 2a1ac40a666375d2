/*
 * Small composables for the app list: a search field bound to the model's query, the text for an
 * empty list, and the card around one app's controls. Each one only draws and forwards user input
 * to the callbacks it is given. Changes show up only once the caller passes an updated model back
 * in.
 */
package kr.fenteto.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kr.fenteto.app.ui.model.AppListUiModel
import kr.fenteto.core.android.AppListItemModel
import kr.fenteto.core.text.UiText

@Composable
internal fun AppListHeader(model: AppListUiModel, onSearchQueryChange: (String) -> Unit) {
    // The field shows model.searchQuery and only reports edits, so typed text appears only after
    // the caller updates the model.
    OutlinedTextField(
        value = model.searchQuery,
        onValueChange = onSearchQueryChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(UiText.APP_SEARCH_LABEL) },
        singleLine = true,
    )
}

@Composable
internal fun EmptyAppListItem() {
    Text(
        text = UiText.APP_LIST_EMPTY,
        modifier = Modifier.padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
internal fun AppListItem(
    item: AppListItemModel,
    onPrimaryActionClick: (AppListItemModel) -> Unit,
    onToggleAutoCleanup: (String, Boolean) -> Unit,
    onToggleExcluded: (String, Boolean) -> Unit,
    model: AppListUiModel,
    onToggleForceStop: (String, Boolean) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        // Arguments are passed by position, so their order must match the parameters of
        // AppListCardContent.
        AppListCardContent(item, onPrimaryActionClick, onToggleAutoCleanup, onToggleExcluded, model, onToggleForceStop)
    }
}
