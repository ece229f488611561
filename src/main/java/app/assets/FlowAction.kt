/*
 * A closed set of flow actions, each a data class carrying the ids it acts on.
 */
package app.assets

sealed class FlowAction {
    data class MoveScenariosToFolder(val scenarioIds: List<String>, val moduleId: String) : FlowAction()
    data class MoveFlowToPackage(val flowId: String) : FlowAction()
    data class AddFlowToPipeline(val flowId: String) : FlowAction()
    data class AddPipelineToChain(val pipelineId: String) : FlowAction()
}
