/*
 * Names the selected tree item by its kind and id. FlowEvent and TargetEvent are other names for
 * the whole set, and ItemEvent is another name for the unit case.
 */
package app.assets

/** The selected unit, scenario or chain of the project tree. */
sealed class ModuleEvent {
    abstract val id: String

    /** A unit. */
    data class FlowRef(override val id: String) : ModuleEvent()
    /** A scenario. */
    data class PipelineEvent(override val id: String) : ModuleEvent()
    data class ChainEvent(override val id: String) : ModuleEvent()

    typealias ItemEvent = FlowRef
}

typealias FlowEvent = ModuleEvent
typealias TargetEvent = ModuleEvent
