/*
 * Rules over project entries that dialogs and the tree consult before changing anything.
 * UsageFinder reports which scenarios and chains refer to given units, scenarios or chains, by
 * step or set index, and describe turns that into text. EntryFormatter checks a typed name against
 * the file name rules and against its siblings, returning a message or null; TagNames normalizes,
 * counts and merges tags. FunctionFlows, LaunchFlows, AssetPathFilter and CallResolver read unit
 * sources line by line with regexes: readPrefix indexes calls and definitions, and resolve then
 * finds where a called function is defined.
 */
package app.assets

/** Where units, scenarios and chains are used: the steps of scenarios and the sets of chains. */
object UsageFinder {
    /** A scenario or chain ([kind] "scenario" or "chain") that uses a target at the 0-based [steps]. */
    data class UsageEntry(val ref: String, val name: String, val kind: String, val steps: List<Int>)

    /** Scenarios with steps that run one of the units. */
    fun forItems(unitIds: Set<String>, files: List<FileItem>, chains: List<ChainEntry>): List<UsageEntry> =
        files.mapNotNull { file ->
            val steps = file.items.indices.filter { file.items[it].unitId in unitIds }
            /**
             * Steps are 0-based indices: items running u1, u2, u1 with unitIds {u1} give steps [0,
             * 2], and a scenario with no match is left out.
             */
            if (steps.isEmpty()) null else UsageEntry(file.id, file.name, "scenario", steps)
        }

    /** Chains with sets that run one of the scenarios. */
    fun forPipelines(scenarioIds: Set<String>, chains: List<ChainEntry>) = inChains(chains) { !it.isChain && it.ref in scenarioIds }

    /** Other chains with sets that run one of the chains. */
    fun forChains(chainIds: Set<String>, chains: List<ChainEntry>) =
        inChains(chains.filter { it.id !in chainIds }) { it.isChain && it.ref in chainIds }

    /** Uses of the module's units, scenarios and chains from other modules. */
    fun forModule(moduleId: String, items: List<FlowEntry>, files: List<FileItem>, chains: List<ChainEntry>): List<UsageEntry> {
        // Only uses from other modules count; references inside the module are left out.
        val outsideFiles = files.filter { it.moduleId != moduleId }
        val outsideChains = chains.filter { it.moduleId != moduleId }
        // The three lists are joined in order: unit uses in scenarios, then scenario uses in
        // chains, then chain uses in chains.
        return forItems(items.filter { it.moduleId == moduleId }.mapTo(HashSet()) { it.id }, outsideFiles, outsideChains) +
            forPipelines(files.filter { it.moduleId == moduleId }.mapTo(HashSet()) { it.id }, outsideChains) +
            forChains(chains.filter { it.moduleId == moduleId }.mapTo(HashSet()) { it.id }, outsideChains)
    }

    /**
     * Other names for forItems, forPipelines and forChains.
     */
    fun findUnitUsages(unitIds: Set<String>, files: List<FileItem>, chains: List<ChainEntry>) = forItems(unitIds, files, chains)
    fun findModuleUsages(scenarioIds: Set<String>, chains: List<ChainEntry>) = forPipelines(scenarioIds, chains)
    fun findPackageUsages(chainIds: Set<String>, chains: List<ChainEntry>) = forChains(chainIds, chains)

    /** `scenario "Login" and chain "Nightly"`. */
    fun describe(entries: List<UsageEntry>): String {
        // No entry gives "", one entry stands alone, and three give the form a, b and c, each
        // written as its kind then its quoted name.
        val names = entries.map { "${it.kind} \"${it.name}\"" }
        return if (names.size < 2) names.joinToString() else names.dropLast(1).joinToString(", ") + " and " + names.last()
    }

    /**
     * Shared by forPipelines and forChains: a chain appears once, with every set index the
     * predicate accepts.
     */
    private fun inChains(chains: List<ChainEntry>, uses: (ChainSet) -> Boolean) = chains.mapNotNull { chain ->
        val steps = chain.sets.indices.filter { uses(chain.sets[it]) }
        if (steps.isEmpty()) null else UsageEntry(chain.id, chain.name, "chain", steps)
    }
}

/**
 * Lets code name UsageEntry without the UsageFinder prefix.
 */
typealias UsageEntry = UsageFinder.UsageEntry

/**
 * Tag name helpers for the project's tag list and the tag lists of entries.
 */
object TagNames {
    /**
     * A tag name with the number of lists that hold it.
     */
    data class TagCount(val name: String, val count: Int)

    /** "#Smoke Test" gives "smoke-test"; null when nothing is left. */
    fun normalizeTagName(raw: String): String? =
        raw.trim().removePrefix("#").trim().lowercase().replace(Regex("\\s+"), "-").ifEmpty { null }

    /** How many of the lists hold each name, in the order the names are first seen. */
    fun countTags(lists: List<List<String>>): List<TagCount> {
        // The map's insertion order gives the first-seen order of the result.
        val counts = LinkedHashMap<String, Int>()
        // toSet makes a list that repeats a name count once: [[a, a, b], [b]] gives a 1 and b 2.
        lists.forEach { names -> names.toSet().forEach { counts[it] = (counts[it] ?: 0) + 1 } }
        return counts.map { (name, count) -> TagCount(name, count) }
    }

    /** The existing tags that are used or kept, then the used names that have no entry yet. */
    fun mergeTagEntries(existing: List<TagEntry>, lists: List<List<String>>): List<TagEntry> {
        // Names are normalized before comparing, so "#Smoke Test" and "smoke test" both count as
        // "smoke-test", and blank names drop out.
        val used = lists.flatten().mapNotNullTo(LinkedHashSet()) { normalizeTagName(it) }
        // Existing entries keep their order and fields; an unused one stays only when
        // keepWhenUnused is set.
        val kept = existing.filter { it.keepWhenUnused || it.name in used }
        // Used names with no entry get one built from the name alone, in first-seen order, after
        // the kept ones.
        return kept + (used - kept.map { it.name }.toSet()).map { TagEntry(it) }
    }
}

/**
 * Character rules for names, applied by EntryFormatter after its own checks.
 */
object NameValidator {
    /**
     * Matches "@" followed by any Unicode letter: "a@1" passes, while "a@b" and "a@é" don't.
     */
    private val atLetter = Regex("@\\p{L}")

    /** No ", $ or control characters, and no @ before a letter. */
    fun isValid(name: String) = name.none { it == '"' || it == '$' || it.isISOControl() } && !atLetter.containsMatchIn(name)
}

/** Why a typed name can't be used for a new or renamed entry, or null when it can. */
object EntryFormatter {
    /** A new module. */
    fun formatLabel(s: ProjectSnapshot, name: String) =
        problem(name) ?: taken(name, s.modules.map { it.name }, "The project has a module with that name")

    /** A new scenario in [moduleId], in [folderId] when set. */
    fun formatPipelineName(s: ProjectSnapshot, moduleId: String, folderId: String?, name: String) = problem(name)
        ?: taken(name, s.files.filter { it.moduleId == moduleId && it.folderId == folderId }.map { it.name }, "There is a scenario with that name here")

    /** A new chain in [moduleId]. */
    fun formatScopedLabel(s: ProjectSnapshot, moduleId: String, name: String) = problem(name)
        ?: taken(name, s.chains.filter { it.moduleId == moduleId }.map { it.name }, "This module has a chain with that name")

    /** A new scenario folder in [moduleId], under [parentId] when set. */
    fun formatScenario(s: ProjectSnapshot, moduleId: String, parentId: String?, name: String) = problem(name)
        ?: taken(name, s.scenarioFolders.filter { it.moduleId == moduleId && it.parentId == parentId }.map { it.name }, "There is a folder with that name here")

    /** A new unit folder in [moduleId], under [parentId] when set. */
    fun formatUnitFolderName(s: ProjectSnapshot, moduleId: String, parentId: String?, name: String) = problem(name)
        ?: taken(name, s.folders.filter { it.moduleId == moduleId && it.parentId == parentId }.map { it.name }, "There is a folder with that name here")

    /** A new unit in [moduleId], in [folderId] when set. */
    fun formatUnitName(s: ProjectSnapshot, moduleId: String, folderId: String?, name: String) = problem(name)
        ?: taken(name, s.flows.filter { it.moduleId == moduleId && it.folderId == folderId }.map { it.name }, "There is a unit with that name here")

    /** A rename. */
    fun formatCommandLabel(s: ProjectSnapshot, cmd: AssetLocator, name: String): String? = problem(name) ?: when (cmd) {
        is AssetLocator.FlowRename -> s.item(cmd.name)?.let { u ->
            taken(name, s.flows.filter { it.moduleId == u.moduleId && it.folderId == u.folderId && it.id != u.id }.map { it.name }, "This folder has a unit with that name")
        }
        is AssetLocator.PipelineRename -> s.file(cmd.name)?.let { f ->
            taken(name, s.files.filter { it.moduleId == f.moduleId && it.folderId == f.folderId && it.id != f.id }.map { it.name }, "There is a scenario with that name here")
        }
        is AssetLocator.ChainRename -> s.chain(cmd.name)?.let { c ->
            taken(name, s.chains.filter { it.moduleId == c.moduleId && it.id != c.id }.map { it.name }, "This module has a chain with that name")
        }
        is AssetLocator.FolderRename -> s.folders.firstOrNull { it.id == cmd.name }?.let { f ->
            taken(name, s.folders.filter { it.moduleId == f.moduleId && it.parentId == f.parentId && it.id != f.id }.map { it.name }, "There is a folder with that name here")
        }
        is AssetLocator.ScenarioFolderRename -> s.scenarioFolders.firstOrNull { it.id == cmd.name }?.let { f ->
            taken(name, s.scenarioFolders.filter { it.moduleId == f.moduleId && it.parentId == f.parentId && it.id != f.id }.map { it.name }, "There is a folder with that name here")
        }
        is AssetLocator.ModuleRename ->
            taken(name, s.modules.filter { it.id != cmd.id }.map { it.name }, "The project has a module with that name")
        is AssetLocator.ProjectRename, is AssetLocator.AssetDestination -> null
    }

    /** Names become file and folder names, so they follow the file name rules. */
    private fun problem(name: String): String? {
        // Leading and trailing spaces are ignored here and in taken, matching the trim the
        // commands apply.
        val trimmed = name.trim()
        // Checks run in order and the first failure gives the message, so an empty name never
        // reaches NameValidator.
        return when {
            trimmed.isEmpty() -> "Type a name."
            trimmed.any { it == '/' || it == '\\' } -> "A name has no / or \\"
            trimmed.startsWith(".") -> "A name can't start with a dot"
            !NameValidator.isValid(trimmed) -> "A name here has no \", $ or control characters, and no @ before a letter"
            else -> null
        }
    }

    /**
     * Compared ignoring case, so "login" clashes with "Login"; the result is null when no sibling
     * matches.
     */
    private fun taken(name: String, names: List<String>, message: String) =
        message.takeIf { names.any { it.equals(name.trim(), ignoreCase = true) } }
}

/** Unit sources: a functions unit defines functions (`function name(…)`), other units call them (`name(…)`). */
object FunctionFlows {
    /**
     * MULTILINE lets ^ match at each line start, and group 1 is the name: "  function openMenu(x)"
     * gives openMenu.
     */
    internal val definition = Regex("^\\s*function\\s+([A-Za-z_]\\w*)\\s*\\(", RegexOption.MULTILINE)

    /**
     * One definition anywhere in the source is enough.
     */
    fun isFunction(source: String) = definition.containsMatchIn(source)
}

/**
 * Detects units that start the app.
 */
object LaunchFlows {
    /**
     * \b stops partial matches, so "launchApp()" counts and "launchAppNow" doesn't; the call must
     * open its line, after spaces at most.
     */
    private val launch = Regex("^\\s*launchApp\\b", RegexOption.MULTILINE)

    /** True when a line of the source starts the app. */
    fun isLauncher(source: String) = launch.containsMatchIn(source)
}

/** A call made on [line] (1-based) of the source of unit [flowId]. */
data class SourceCall(val flowId: String, val name: String, val line: Int)

/** The calls of a set of sources, and the functions each source defines itself. */
class CallIndex(val calls: List<SourceCall>, val definitions: Map<String, Set<String>>)

/** A function definition found on [line] of the source keyed [key]. */
data class CallHit(val key: String, val line: Int)

/**
 * Decides which unit sources the asset path rewrite skips or scans, and indexes their calls.
 */
object AssetPathFilter {
    /**
     * Any identifier just before "(", with spaces allowed between, counts as a call.
     */
    private val call = Regex("\\b([A-Za-z_]\\w*)\\s*\\(")

    /** Functions units name shared assets by their bare path, so their paths are not rewritten. */
    fun isExcluded(source: String) = FunctionFlows.isFunction(source)

    /** A source with no call in it has nothing to look up. */
    fun isTracked(source: String) = call.containsMatchIn(source)

    fun readPrefix(sources: Map<String, String>): CallIndex {
        // One SourceCall per call per line, with 1-based line numbers, across every source; the
        // map's order decides the list's order.
        val calls = sources.flatMap { (id, source) ->
            source.lines().flatMapIndexed { i, line ->
                val defined = FunctionFlows.definition.find(line)?.groupValues?.get(1)
                call.findAll(line).map { it.groupValues[1] }.filter { it != defined }.map { SourceCall(id, it, i + 1) }.toList()
            }
        }
        // Each source id maps to the names it defines, an empty set when none.
        val definitions = sources.mapValues { (_, source) -> FunctionFlows.definition.findAll(source).map { it.groupValues[1] }.toSet() }
        return CallIndex(calls, definitions)
    }
}

/**
 * Finds the definitions a call can reach.
 */
object CallResolver {
    /** Where the called function is defined in the [index] sources; nothing when the caller defines it itself. */
    fun resolve(call: SourceCall, index: Map<String, String>, prefix: CallIndex): List<CallHit> {
        // A function the calling unit defines itself resolves to nothing, so the caller's own
        // functions never point elsewhere.
        if (call.name in prefix.definitions[call.flowId].orEmpty()) return emptyList()
        // Every line of every index source is checked and each defining line is a hit, so two
        // sources defining the name give two hits, in map order.
        return index.flatMap { (key, source) ->
            source.lines().mapIndexedNotNull { i, line ->
                CallHit(key, i + 1).takeIf { FunctionFlows.definition.find(line)?.groupValues?.get(1) == call.name }
            }
        }
    }
}

/**
 * Tells inline step keys from unit step keys by their prefix.
 */
object KeyMatcher {
    /** Inline step keys; unit steps are keyed "unit-…". */
    fun matches(key: String) = key.startsWith("inline-")
}
