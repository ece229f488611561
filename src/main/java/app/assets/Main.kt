/*
 * Starts the desktop window over a project folder and lays out the project panel with a
 * notification bar under it. main keeps the loaded Project in state and loads it again when
 * ProjectWindow reports a folder. The selection, workspace, screenshots, spec and pending new unit
 * are all keyed on the project, so loading it again resets them. The pending new unit is shared by
 * the window's Ctrl+N handler and ProjectWindow, which shows the unit dialog while it is set.
 */
package app.assets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import ge.devtool.app.ui.chrome.HDivider
import ge.devtool.app.ui.chrome.uiId
import kotlinx.coroutines.delay
import java.io.File

/** Opens the project folder named by the first argument (the working folder without one). */
fun main(args: Array<String>) {
    // absoluteFile turns the default "." into the full path of the working folder.
    val folder = File(args.firstOrNull() ?: ".").absoluteFile
    application {
        var project by remember { mutableStateOf(Project.load(folder)) }
        // Made here rather than in ProjectWindow, so the window's key handler and the panel share
        // one state; it is keyed on project, so loading again drops a dialog still pending.
        val newUnit = remember(project) { mutableStateOf<Pair<String?, String>?>(null) }
        Window(
            onCloseRequest = ::exitApplication, title = project.name, state = rememberWindowState(width = 960.dp, height = 820.dp),
            onKeyEvent = newUnitShortcut(project, newUnit),
        ) {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // Renaming the project renames its folder, which is then opened anew.
                ProjectWindow(project, newUnit) { project = Project.load(it) }
            }
        }
    }
}

/** The Project panel over [project], with its workspace, spec and screenshots provided. */
@Composable
fun ProjectWindow(
    project: Project,
    newUnitState: MutableState<Pair<String?, String>?> = remember(project) { mutableStateOf(null) },
    onReopen: (File) -> Unit,
) {
    var selected by remember(project) { mutableStateOf<FlowEvent?>(null) }
    var locate by remember(project) { mutableStateOf<String?>(null) }
    // The (folder?, module) a unit is being created in.
    var newUnit by newUnitState
    // The workspace and screenshots are built once per project; the spec also depends on the
    // workspace and gets onReopen for the project rename.
    val workspace = remember(project) { createWorkspace(project.folder, project) }
    val screenshots = remember(project) { screenshotsOf(project) }
    val scope = rememberCoroutineScope()
    val spec = remember(project, workspace) { createProjectSpec(project, workspace, scope, onReopen) }
    CompositionLocalProvider(
        LocalWorkspace provides workspace,
        LocalProjectSpec provides spec,
        sidebarStateLocal provides screenshots.value,
    ) {
        Column(Modifier.fillMaxSize().background(ConductorChromeTokens.bg)) {
            FlowsProjectScreen(
                project,
                selected,
                onTargetSelected = { selected = it },
                // The toolbar passes no module: the unit goes into the first one.
                onNewUnit = { folderId, moduleId ->
                    (moduleId ?: project.modules.firstOrNull()?.id)?.let { newUnit = folderId to it }
                },
                onOpenUnit = { id -> openUnit(project, workspace, id) },
                isChainPinned = project::isPinned,
                isPipelinePinned = project::isPinned,
                onTogglePipelinePin = project::togglePin,
                onToggleChainPin = project::togglePin,
                pendingLocate = locate,
                onLocateHandled = { locate = it },
                modifier = Modifier.weight(1f),
            )
            NotificationBar()
        }
        // The dialog shows while a (folder, module) pair is pending; where gives the folder's name
        // when folderId finds a folder, and the module's name otherwise.
        newUnit?.let { (folderId, moduleId) ->
            val where = folderId?.let { id -> project.folders.firstOrNull { it.id == id }?.name }
                ?: project.modules.firstOrNull { it.id == moduleId }?.name
            UnitDialog(
                where,
                onConfirm = { name ->
                    newUnit = null
                    selected = ModuleEvent.FlowRef(project.api.createUnit(name, moduleId, folderId))
                },
                onDismiss = { newUnit = null },
                format = { EntryFormatter.formatUnitName(project, moduleId, folderId, it) },
            )
        }
    }
}

/** Ctrl+N (Cmd+N on macOS), as the "New unit" entries show: a new unit in the first module, when there is one. */
fun newUnitShortcut(project: Project, newUnit: MutableState<Pair<String?, String>?>): (KeyEvent) -> Boolean = { event ->
    val hit = event.type == KeyEventType.KeyDown && event.key == Key.N && (event.isMetaPressed || event.isCtrlPressed)
    project.modules.firstOrNull()?.takeIf { hit }?.let { newUnit.value = null to it.id } != null
}

/** Opens a unit's source file in the program the system opens it with. */
private fun openUnit(project: Project, workspace: WorkspaceCallbacks, id: String) {
    // An unknown id opens nothing.
    val unit = project.flow(id) ?: return
    // The path is worked out from the project's entries and resolved against the project folder
    // before the workspace handler opens it.
    workspace.handlers.onOpen(project.folder.resolve(ProjectStore.unitPath(project.entries, unit)))
}

/** The newest message of [AppNotifications]; a click or ten seconds dismiss it. */
@Composable
private fun NotificationBar() {
    // With no message, the divider and the bar are both left out.
    val notice = AppNotifications.messages.lastOrNull() ?: return
    // Keyed on the message, so a newer message starts a new ten-second timer, and the wait is
    // cancelled when the bar leaves composition.
    LaunchedEffect(notice) {
        delay(10_000)
        AppNotifications.dismiss(notice)
    }
    HDivider()
    Column(
        Modifier.fillMaxWidth().uiId("notification").clickable { AppNotifications.dismiss(notice) }
            .background(ConductorChromeTokens.bg2).padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Text(notice.title, color = if (notice.isError) ConductorChromeTokens.fail else ConductorChromeTokens.text, fontSize = 12.5.sp)
        notice.detail?.let { Text(it, color = ConductorChromeTokens.TextDim, fontSize = 11.5.sp) }
    }
}
