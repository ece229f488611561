package app.assets

/** A step of a pipeline: an inline step or a unit that refers to a flow. */
sealed interface PipelineItem {
  data class InlineStep(
    val pipelineId: String,
    val inlineId: String,
    val name: String,
    val source: String,
  ) : PipelineItem

  data class UnitStep(
    val flowId: String,
    val source: String,
  ) : PipelineItem
}
