/*
 * Wires project tree rows into drag and drop. It builds prefixed string keys for drop targets,
 * moves dropped units into a module or folder, and registers rows with the shared flowDrag state.
 */
package app.assets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * The prefixes keep folder, unit and module keys apart when the names match.
 */
fun folderDropKey(name: String) = "units-pkg:$name"
fun unitKey(name: String) = "units:$name"
fun moduleDropKey(name: String) = "units-module:$name"

fun ProjectTreeContext.dropUnits(items: List<String>, target: DropZone) {
    scope.actions.units.move(items, emptyList(), true, target.moduleId, target.folderId)
    // The target folder is revealed after the move; a drop with no folderId reveals nothing.
    target.folderId?.let { store.revealFolder(it) }
}

@Composable
fun Modifier.unitRow(
    handler: ProjectTreeContext,
    key: String,
    kind: String,
    name: String?,
): Modifier {
    return trackItemBounds(
        handler.store.flowDrag,
        key,
        kind,
        name
    )
}

@Composable
fun Modifier.flowRow(
    handler: ProjectTreeContext,
    flow: FlowEntry,
): Modifier {
    // Drags every selected flow when this flow is part of the selection, otherwise only this flow.
    fun flowUnits(): List<String> {
        val selectedFlows = handler.store.selectedItems
            .filterIsInstance<ItemRef.FlowRef>()
            .map { it.id }
        return if (flow.id in selectedFlows) selectedFlows else listOf(flow.id)
    }
    return dragSelect(
        handler.store.flowDrag,
        "flow:${flow.id}",
        flow.label ?: "",
        getSelection = remember(handler, flow) { { flowUnits() } },
        onDragEnd = remember(handler) { handler::dropUnits }
    )
}
