/*
 * Models the project hierarchy as a sealed set of node types, each holding an id and a display
 * name and passing a fixed kind string to the base class, so a when over the subclasses can be
 * exhaustive.
 */
package app.assets

/**
 * A node of the project hierarchy, tagged with its kind.
 */
sealed class ProjectNode(val kind: String) {
    abstract val name: String

    data class ChainNode(val id: String, override val name: String) : ProjectNode("chain") {
        override fun toString() = "Chain(id=$id, name=$name)"
    }
    /**
     * The kind here is "unit", not "flow", so code matching on kind must use that string.
     */
    data class FlowNode(val id: String, override val name: String) : ProjectNode("unit") {
        override fun toString() = "Flow(id=$id, name=$name)"
    }
    data class PackageNode(val id: String, override val name: String) : ProjectNode("package") {
        override fun toString() = "Package(id=$id, name=$name)"
    }
    data class ModuleNode(val id: String, override val name: String) : ProjectNode("module") {
        override fun toString() = "Module(id=$id, name=$name)"
    }

    /** Scenario node. */
    data class PipelineNode(val id: String, override val name: String) : ProjectNode("scenario") {
        /**
         * toString prints "Pipeline" while kind is "scenario", so logs and kind checks name this
         * node differently.
         */
        override fun toString() = "Pipeline(id=$id, name=$name)"
    }

    /**
     * Folder grouping scenarios.
     */
    data class ScenarioFolderNode(val id: String, override val name: String) : ProjectNode("folder") {
        override fun toString() = "ScenarioFolder(id=$id, name=$name)"
    }
}
