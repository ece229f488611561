package app.assets

/**
 * Optional module, name, path, label and destination describing a node.
 */
class NodeDescriptor(val module: ModuleEvent? = null, val name: String? = null, val path: String? = null, val label: String? = null, val options: AssetLocator.AssetDestination? = null)
