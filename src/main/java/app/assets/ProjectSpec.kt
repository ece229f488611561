package app.assets

/**
 * onDismiss is optional; subscribe registers a listener that receives strings.
 */
class ProjectSpec(
    val name: String,
    val path: String,
    val transform: (String) -> String,
    val onDismiss: (() -> Unit)?,
    val subscribe: ((String) -> Unit) -> Unit,
)
