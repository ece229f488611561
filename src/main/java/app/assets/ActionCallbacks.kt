/*
 * Turns the project's units, scenarios and chains into lists of step names for running, and into
 * JSON text for export. A run with an unknown id does nothing, while an export with an unknown id
 * returns a failed Result. Both look each step up: a unitId that finds a unit gives that unit's
 * name and source, and any other step gives its own. Inner chains are followed recursively, and
 * every JSON string goes through the one escaper at the end.
 */
package app.assets

/** Runs and exports of the project's units, scenarios and chains, and the model edits of asset renames. */
class ActionCallbacks(private val project: Project) {
    val units get() = project.unitCommands

    fun onUnitStep(flowId: String, source: String) = project.onUnitStep(flowId, source)

    fun onInlineStep(pipelineId: String, inlineId: String, name: String, source: String) =
        project.onInlineStep(pipelineId, inlineId, name, source)

    /**
     * A unit runs as a single step that carries its own name.
     */
    fun runFlow(id: String) {
        val unit = project.item(id) ?: return
        DeviceStandIn.run("unit \"${unit.name}\"", listOf(unit.name))
    }

    fun runPipeline(id: String) {
        val scenario = project.file(id) ?: return
        DeviceStandIn.run("scenario \"${scenario.name}\"", stepNames(scenario))
    }

    /** Runs the chain's sets in order: the steps of each scenario, and each inner chain's sets in its place. */
    fun runChain(id: String) {
        val chain = project.chain(id) ?: return
        DeviceStandIn.run("chain \"${chain.name}\"", chainSteps(chain))
    }

    /**
     * Flattens the sets in order, and a set whose ref no longer finds a chain or scenario adds
     * nothing; e.g. sets [S1, C2], where S1 has steps [a, b] and C2 holds S3 with step [c], give
     * [a, b, c].
     */
    private fun chainSteps(chain: ChainEntry): List<String> = chain.sets.flatMap { set ->
        if (set.isChain) project.chain(set.ref)?.let(::chainSteps).orEmpty() else project.file(set.ref)?.let(::stepNames).orEmpty()
    }

    /** The scenario with its steps and the sources they run, as JSON. */
    fun exportPipeline(id: String): Result<String> = runCatching {
        scenarioJson(project.file(id) ?: error("The scenario is gone."))
    }

    /** The chain with its sets: scenarios in full, chains by name. */
    fun exportChain(id: String): Result<String> = runCatching {
        val chain = project.chain(id) ?: error("The chain is gone.")
        // mapNotNull drops the sets whose ref is gone, and an inner chain is written by name only,
        // not expanded.
        val sets = chain.sets.mapNotNull { set ->
            if (set.isChain) project.chain(set.ref)?.let { "{\"chain\": ${json(it.name)}}" } else project.file(set.ref)?.let(::scenarioJson)
        }
        "{\"chain\": ${json(chain.name)}, \"sets\": [${sets.joinToString(", ")}]}"
    }

    /**
     * A step whose unitId finds no unit falls back to the step's own name.
     */
    private fun stepNames(scenario: FileItem) = scenario.items.map { step -> step.unitId?.let(project::item)?.name ?: step.name }

    private fun scenarioJson(scenario: FileItem): String {
        val steps = scenario.items.map { step ->
            val unit = step.unitId?.let(project::item)
            if (unit != null) "{\"unit\": ${json(unit.name)}, \"source\": ${json(unit.source)}}"
            else "{\"inline\": ${json(step.name)}, \"source\": ${json(step.source)}}"
        }
        return "{\"scenario\": ${json(scenario.name)}, \"steps\": [${steps.joinToString(", ")}]}"
    }

    private fun json(text: String) = buildString {
        append('"')
        for (c in text) when {
            c == '"' || c == '\\' -> append('\\').append(c)
            c == '\n' -> append("\\n")
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }
}
