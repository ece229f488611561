package app.assets

/**
 * Optional module, name, path, label and destination describing a node.
 */
class NodeDescriptor(val target: ModuleEvent? = null, val query: String? = null, val path: String? = null, val label: String? = null, val options: AssetLocator.AssetDestination? = null)
