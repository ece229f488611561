package app.assets

/** The selected unit, scenario or chain of the project tree. */
sealed class ModuleEvent {
    abstract val id: String

    /** A unit. */
    data class FlowRef(override val id: String) : ModuleEvent()
    /** A scenario. */
    data class ModuleAdded(override val id: String) : ModuleEvent()
    data class ChainAdded(override val id: String) : ModuleEvent()

    typealias ItemEvent = FlowRef
    typealias PipelineEvent = ModuleAdded
    typealias ChainEvent = ChainAdded
}

typealias FlowEvent = ModuleEvent
typealias TargetEvent = ModuleEvent
