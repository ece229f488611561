package app.assets

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * reveal is optional; export takes a listener that receives a failure's text.
 */
class ProjectSpec(
    val name: String,
    val path: String,
    val rename: (String) -> String?,
    val reveal: (() -> Unit)?,
    val export: ((String) -> Unit) -> Unit,
)

/**
 * The ProjectSpec of the open [project]. Renaming renames the project folder and hands the new
 * folder to [onRenamed] (to open the project there); the folder action shows the folder in the
 * file manager; export exports the project in [scope] and gives its listener a failure's text.
 */
fun createProjectSpec(project: Project, workspace: WorkspaceCallbacks, scope: CoroutineScope, onRenamed: (File) -> Unit) = ProjectSpec(
    name = project.name,
    path = project.folder.path,
    rename = { newName ->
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
    reveal = { workspace.revealInFolder(project.folder) },
    export = { onFailure -> scope.launch { exportProject(project)?.let(onFailure) } },
)
