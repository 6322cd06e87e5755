/*
 * Renders a single-line address search field with a dropdown of place suggestions, a status row
 * while a search runs or when nothing matched, and two caption lines below. The caller owns the
 * text, the suggestion list, the searching flag and the current selection, and only the open or
 * closed state of the menu lives here. A suggestion counts as chosen when the field text equals
 * its display_name exactly. In that case the menu stays closed and a confirmation line appears
 * under the field.
 */
package com.melvora.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melvora.app.data.remote.NominatimResult

/**
 * Outlined text field with a dropdown of [suggestions] (Nominatim hits, Oxford-wide search).
 * The picked [NominatimResult] is passed to [onSelect].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddressAutocompleteField(
    value: String,
    onValueChange: (String) -> Unit,
    suggestions: List<NominatimResult>,
    isSearching: Boolean,
    selected: NominatimResult?,
    onSelect: (NominatimResult) -> Unit,
    label: String,
    placeholder: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Local UI state only. It is set by the effect below, the box's expand callback, the clear
    // button and the menu items.
    var expanded by remember { mutableStateOf(false) }

    // Open the menu when there are matches/loading; also open while typing so "no matches" stays visible.
    LaunchedEffect(suggestions, isSearching, value, selected) {
        // Trimming only affects the length checks. The picked test below compares the raw text, so
        // a trailing space added after a pick no longer counts as picked.
        val trimmed = value.trim()
        val pickedExactly = selected?.display_name == value
        // Branch order matters: an exact pick closes the menu even while results or a search are
        // pending, and fewer than two trimmed characters closes it before the searching or results
        // check is reached.
        expanded = when {
            pickedExactly -> false
            trimmed.length < 2 -> false
            isSearching || suggestions.isNotEmpty() -> true
            else -> trimmed.length >= 3
        }
        // This overrides the when for the idle, no-results case. With text "ab" (trimmed length
        // 2), no search running and no suggestions, the when yields false because 2 < 3, but this
        // block sets true, so the "no matches" row shows from two characters.
        if (!isSearching && suggestions.isEmpty() && trimmed.length >= 2) {
            expanded = !pickedExactly
        }
    }

    Column(modifier = modifier.fillMaxWidth()) {
        // Keying remember on selected and value rebuilds the lambda whenever either changes, so it
        // always tests the current pick and text.
        val onExpandedChange = remember(selected, value) {
            { wants: Boolean ->
                val picked = selected?.display_name == value
                // A box request to open is honoured only with at least two trimmed characters.
                // Tapping a field holding "a" leaves the menu shut.
                if (picked) expanded = false
                else expanded = wants && value.trim().length >= 2
            }
        }
        // The menu is positioned from the text field, which is marked as its anchor below.
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = onExpandedChange,
        ) {
            // PrimaryEditable keeps the field typeable while it anchors the menu, and the anchor
            // follows the same enabled flag as the field.
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .menuAnchor(MenuAnchorType.PrimaryEditable, enabled),
                enabled = enabled,
                readOnly = false,
                label = { Text(label) },
                placeholder = {
                    Text(
                        placeholder,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
                trailingIcon = {
                    when {
                        // A disabled field shows no trailing icon, so it cannot be cleared.
                        !enabled -> {}
                        // While searching the icon is a plain indicator with no click action. The
                        // clear button only appears once the search ends.
                        isSearching -> Icon(
                            Icons.Default.Search,
                            contentDescription = "Searching",
                            tint = MaterialTheme.colorScheme.primary,
                        )
                        else -> IconButton(
                            onClick = {
                                onValueChange("")
                                expanded = false
                            },
                        ) {
                            // Clearing hands "" to the caller and closes the menu at once. On its
                            // next run the effect also keeps the menu closed, since the trimmed
                            // length is 0.
                            Icon(
                                Icons.Default.Clear,
                                contentDescription = "Clear search",
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = MaterialTheme.colorScheme.onSurface,
                    unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                    disabledTextColor = MaterialTheme.colorScheme.onSurface,
                    focusedContainerColor = MaterialTheme.colorScheme.surface,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                    disabledContainerColor = MaterialTheme.colorScheme.surface,
                    cursorColor = MaterialTheme.colorScheme.primary,
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                    focusedLabelColor = MaterialTheme.colorScheme.primary,
                    unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    focusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
            ) {
                // Searching wins over any suggestions still held from an earlier query, so stale
                // hits are hidden until the caller clears the flag.
                when {
                    isSearching -> {
                        // A disabled row acts only as a status line and cannot be picked.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    "Searching Oxford…",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            },
                            onClick = {},
                            enabled = false,
                        )
                    }
                    // This row is clickable only to dismiss the menu and never calls onSelect.
                    suggestions.isEmpty() -> {
                        DropdownMenuItem(
                            text = {
                                Text(
                                    "No matches in Oxford. Try a street, shop name, or landmark.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            },
                            onClick = { expanded = false },
                        )
                    }
                    else -> {
                        // The menu makes one row per suggestion in list order, each wrapping to at
                        // most three lines. A click reports the item and closes the menu. If the
                        // caller then sets value to the item's display_name and selected to the
                        // item, the exact-pick test keeps the menu closed afterwards.
                        suggestions.forEach { item ->
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        item.display_name,
                                        style = MaterialTheme.typography.bodySmall,
                                        maxLines = 3,
                                    )
                                },
                                onClick = {
                                    onSelect(item)
                                    expanded = false
                                },
                            )
                        }
                    }
                }
            }
        }
        // This attribution caption is shown in every state, including when the field is disabled.
        Text(
            text = "Results by OpenStreetMap — Oxford only",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            modifier = Modifier.padding(start = 4.dp, top = 2.dp),
        )
        // This uses the same exact-match test as the effect, so the check mark and the closed menu
        // always go together.
        if (selected != null && selected.display_name == value) {
            Text(
                text = "✓ Selected in Oxford",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 4.dp, top = 2.dp),
            )
        }
    }
}
