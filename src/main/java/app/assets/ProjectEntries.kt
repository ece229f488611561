/*
 * Defines the immutable records of a project's model and gathers them in ProjectData. Records
 * point at each other by string id: units and scenarios at a module and an optional folder,
 * folders at a parent, scenario steps at a unit, and chain sets at a scenario or a chain. Many
 * getters are second names for the same fields.
 */
package app.assets

import ge.devtool.app.ui.chrome.StatusTone

/** A mark set on a unit, scenario or chain; flagged rows also tint the collapsed rows above them. */
enum class StatusKind { NONE, FLAGGED }

/**
 * Maps a mark to the chrome's tone, and NONE shows as Enabled.
 */
fun toneOf(kind: StatusKind): StatusTone = when (kind) {
    StatusKind.NONE -> StatusTone.Enabled
    StatusKind.FLAGGED -> StatusTone.FLAGGED
}

/** A module: a folder of the project with units/ and assets/ in it. */
data class BrowserEntry(val id: String, val name: String) {
    /**
     * key and label are other names for id and name.
     */
    val key: String get() = id
    val label: String get() = name
}

typealias CollectionItem = BrowserEntry

/** A unit folder (package); a folder under the module's units/. */
data class FolderEntry(
    val id: String,
    val name: String,
    val moduleId: String,
    val parentId: String? = null,
    val order: Int = 0,
) {
    /**
     * Another name for moduleId.
     */
    val projectId: String get() = moduleId
    fun id() = id
    fun folderKey() = name
}

/** A unit: one .ds script; [source] is its text. */
data class FlowEntry(
    val id: String,
    val name: String,
    val moduleId: String,
    val folderId: String? = null,
    val source: String = "",
    val status: StatusKind = StatusKind.NONE,
) {
    val flowId: String get() = id
    val title: String get() = name
    val label: String get() = name
    val module: String get() = moduleId
    /**
     * parent gives the module, not the folder, even when folderId is set.
     */
    val parent: String get() = moduleId
    val path: String get() = source
}

/** A step of a scenario: a unit when [unitId] is set, else an inline step with its own name and source. */
data class ScenarioStep(val key: String, val unitId: String? = null, val name: String = "", val source: String = "")

/** A named piece of source kept with a scenario or chain. */
data class SourceRef(val path: String, val note: String? = null)

/** A scenario: its steps in order. */
data class FileItem(
    val id: String,
    val name: String,
    val moduleId: String,
    val folderId: String? = null,
    val order: Int = 0,
    val items: List<ScenarioStep> = emptyList(),
    val status: StatusKind = StatusKind.NONE,
    val tags: List<String> = emptyList(),
    val references: Map<String, SourceRef> = emptyMap(),
) {
    val pipelineId: String get() = id
    val folderPath: String? get() = folderId
    val parent: String get() = moduleId
    val scenarios: List<ScenarioStep> get() = items
    /**
     * Only the steps that point at a unit, kept in order; inline steps are left out.
     */
    val units: List<ScenarioStep> get() = items.filter { it.unitId != null }
    /**
     * When two steps share a key, only the later one is kept, because associateBy overwrites the
     * earlier.
     */
    val steps: Map<String, ScenarioStep> get() = items.associateBy { it.key }
    fun tags() = tags
}

/** A scenario folder. */
data class FolderItem(
    val id: String,
    val name: String,
    val moduleId: String,
    val parentId: String? = null,
    val order: Int = 0,
) {
    fun id() = id
    fun folderKey() = name
}

/** One set of a chain: a scenario, or another chain when [isChain]. */
data class ChainSet(val ref: String, val isChain: Boolean = false)

/** A chain: scenarios (and chains) run one after another. */
data class ChainEntry(
    val id: String,
    val name: String,
    val moduleId: String,
    val folderId: String? = null,
    val sets: List<ChainSet> = emptyList(),
    val status: StatusKind = StatusKind.NONE,
    val tags: List<String> = emptyList(),
    val references: Map<String, SourceRef> = emptyMap(),
) {
    val folderPath: String? get() = folderId
    val parent: String get() = moduleId
    /**
     * The scenario refs in order, with inner chains skipped and duplicates kept; e.g. sets [S1,
     * C1, S1] give [S1, S1].
     */
    val scenarios: List<String> get() = sets.filter { !it.isChain }.map { it.ref }
    fun tags() = tags
}

/** A suite: runs everything with its tags. */
data class Suite(val id: String, val name: String, val tags: List<String> = emptyList()) {
    fun tags() = tags
}

/** Everything the project file and the units folders hold; each change makes a new one. */
data class ProjectData(
    val modules: List<BrowserEntry> = emptyList(),
    val folders: List<FolderEntry> = emptyList(),
    val units: List<FlowEntry> = emptyList(),
    val scenarios: List<FileItem> = emptyList(),
    val scenarioFolders: List<FolderItem> = emptyList(),
    val chains: List<ChainEntry> = emptyList(),
    val tags: List<TagEntry> = emptyList(),
    val suites: List<Suite> = emptyList(),
    val pins: Set<String> = emptySet(),
)
