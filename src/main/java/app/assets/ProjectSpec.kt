package app.assets

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * onDismiss is optional; subscribe registers a listener that receives strings.
 */
class ProjectSpec(
    val name: String,
    val path: String,
    val transform: (String) -> String?,
    val onDismiss: (() -> Unit)?,
    val subscribe: ((String) -> Unit) -> Unit,
)

/**
 * The ProjectSpec of the open [project]. Renaming renames the project folder and hands the new
 * folder to [onRenamed] (to open the project there); the folder action shows the folder in the
 * file manager; subscribe exports the project in [scope] and gives its listener a failure's text.
 */
fun createProjectSpec(project: Project, workspace: WorkspaceCallbacks, scope: CoroutineScope, onRenamed: (File) -> Unit) = ProjectSpec(
    name = project.name,
    path = project.folder.path,
    transform = { newName ->
        val target = project.folder.resolveSibling(newName.trim())
        when {
            target == project.folder -> null
            target.exists() -> "There is a folder named ${target.name} next to the project already."
            !project.folder.renameTo(target) -> "The project folder keeps its name."
            else -> {
                onRenamed(target)
                null
            }
        }
    },
    onDismiss = { workspace.revealInFolder(project.folder) },
    subscribe = { onFailure -> scope.launch { exportProject(project)?.let(onFailure) } },
)
