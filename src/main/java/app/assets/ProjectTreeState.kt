/*
 * Holds the UI state of a project tree in Compose snapshot state: which rows are open, the current
 * selection, pending dialogs and drafts, search, and scroll targets. Thin getters and setters wrap
 * each state holder, and the helper methods build new maps or sets and write them back whole, so
 * every change shows up as a fresh value. Scrolling is a two-step hand-off: rows report their
 * content offsets through updateLineOffset, and the suspend scroll methods poll those offsets by
 * key until one appears. applyProjectConfig opens a module's rows and records a pending scroll
 * key, which animateScrollToPending later uses and then clears.
 */
package app.assets

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlin.math.max
import kotlinx.coroutines.delay

/**
 * Every field is a snapshot state object, a snapshot map, or a shared signal object, so
 * composables that read through the getters are tracked and recompose when a setter writes.
 */
@Stable
class ProjectTreeState(config: ProjectTreeConfig) {
    /**
     * Both flag maps start from the config; they are only ever replaced whole by the setters,
     * never changed in place.
     */
    private val visibilityFlags = mutableStateOf(config.visibilityFlags())
    private val selectionFlags = mutableStateOf(config.selectionFlags())

    private val renameTarget = mutableStateOf<AssetLocator?>(null)
    private val deleteNode = mutableStateOf<ProjectNode?>(null)
    private val pickerAction = mutableStateOf<FlowAction?>(null)
    private val usagesTarget = mutableStateOf<UnitKey?>(null)

    private val newUnitFolder = mutableStateOf<UnitFolderDraft?>(null)
    private val creatingModule = mutableStateOf(false)
    private val newScenarioFolder = mutableStateOf<ScenarioFolderDraft?>(null)
    private val refreshSignal = FocusState()
    private val resetSignal = FocusState(true)
    private val toggleSignal = FocusState()
    private val clipboard = mutableStateOf<Scope?>(null)

    private val newScenarioFolderId = mutableStateOf<String?>(null)
    private val newScenarioModuleId = mutableStateOf<String?>(null)
    private val newChainModuleId = mutableStateOf<String?>(null)
    private val exportError = mutableStateOf<String?>(null)

    /**
     * Sets are replaced, not mutated; toggleSelectedItem and clearSelectedItems build new sets so
     * the state sees a new value.
     */
    private val selectedItems = mutableStateOf<Set<ItemRef>>(emptySet())
    /**
     * Null means no delete confirmation is pending; a set, even one holding a single item, is a
     * request to confirm.
     */
    private val itemsToDelete = mutableStateOf<Set<ItemRef>?>(null)

    private val selectedRoute = mutableStateOf<String?>(null)
    private val focusRegistry = FocusRegistry()

    private val lineIndex = mutableStateOf(0)
    private val searchEnabled = mutableStateOf(false)
    private val searchQuery = mutableStateOf("")

    /**
     * Row key to the row's offset in scroll content, written by updateLineOffset and polled by
     * awaitLineOffset; being a snapshot map, single-entry writes are tracked.
     */
    private val lineOffsets = mutableStateMapOf<String, Int>()
    private val pendingScroll = mutableStateOf(0)
    private val pendingScrollKey = mutableStateOf<String?>(null)

    fun getVisibilityFlags(): Map<String, Boolean> {
        return visibilityFlags.value
    }

    fun setVisibilityFlags(flags: Map<String, Boolean>) {
        visibilityFlags.value = flags
    }

    fun getSelectionFlags(): Map<String, Boolean> {
        return selectionFlags.value
    }

    fun setSelectionFlags(flags: Map<String, Boolean>) {
        selectionFlags.value = flags
    }

    fun getRenameTarget(): AssetLocator? {
        return renameTarget.value
    }

    fun setRenameTarget(target: AssetLocator?) {
        renameTarget.value = target
    }

    fun getDeleteNode(): ProjectNode? {
        return deleteNode.value
    }

    fun setDeleteNode(node: ProjectNode?) {
        deleteNode.value = node
    }

    fun getPickerAction(): FlowAction? {
        return pickerAction.value
    }

    fun setPickerAction(action: FlowAction?) {
        pickerAction.value = action
    }

    fun getUsagesTarget(): UnitKey? {
        return usagesTarget.value
    }

    fun setUsagesTarget(target: UnitKey?) {
        usagesTarget.value = target
    }

    fun getNewUnitFolder(): UnitFolderDraft? {
        return newUnitFolder.value
    }

    fun setNewUnitFolder(draft: UnitFolderDraft?) {
        newUnitFolder.value = draft
    }

    fun isCreatingModule(): Boolean = creatingModule.value

    fun setCreatingModule(value: Boolean) {
        creatingModule.value = value
    }

    fun getNewScenarioFolder(): ScenarioFolderDraft? {
        return newScenarioFolder.value
    }

    fun setNewScenarioFolder(draft: ScenarioFolderDraft?) {
        newScenarioFolder.value = draft
    }

    fun getRefreshSignal(): FocusState {
        return refreshSignal
    }

    fun getResetSignal(): FocusState {
        return resetSignal
    }

    fun getToggleSignal(): FocusState {
        return toggleSignal
    }

    fun getClipboard(): Scope? {
        return clipboard.value
    }

    fun setClipboard(content: Scope?) {
        clipboard.value = content
    }

    fun getNewScenarioFolderId(): String? {
        return newScenarioFolderId.value
    }

    fun setNewScenarioFolderId(name: String?) {
        newScenarioFolderId.value = name
    }

    fun getNewScenarioModuleId(): String? {
        return newScenarioModuleId.value
    }

    fun setNewScenarioModuleId(id: String?) {
        newScenarioModuleId.value = id
    }

    fun getNewChainModuleId(): String? {
        return newChainModuleId.value
    }

    fun setNewChainModuleId(moduleId: String?) {
        newChainModuleId.value = moduleId
    }

    fun getExportError(): String? {
        return exportError.value
    }

    fun setExportError(error: String?) {
        exportError.value = error
    }

    fun getSelectedItems(): Set<ItemRef> {
        return selectedItems.value
    }

    fun setSelectedItems(items: Set<ItemRef>) {
        selectedItems.value = items
    }

    fun getItemsToDelete(): Set<ItemRef>? {
        return itemsToDelete.value
    }

    fun setItemsToDelete(items: Set<ItemRef>?) {
        itemsToDelete.value = items
    }

    fun getSelectedRoute(): String? {
        return selectedRoute.value
    }

    fun setSelectedRoute(route: String?) {
        selectedRoute.value = route
    }

    fun getFocusRegistry(): FocusRegistry {
        return focusRegistry
    }

    fun getLineIndex(): Int {
        return lineIndex.value
    }

    fun setLineIndex(index: Int) {
        lineIndex.value = index
    }

    fun isSearchEnabled(): Boolean {
        return searchEnabled.value
    }

    fun setSearchEnabled(enabled: Boolean) {
        searchEnabled.value = enabled
    }

    fun getSearchQuery(): String {
        return searchQuery.value
    }

    fun setSearchQuery(query: String) {
        searchQuery.value = query
    }

    fun getLineOffsets(): SnapshotStateMap<String, Int> {
        return lineOffsets
    }

    fun getPendingScroll(): Int {
        return pendingScroll.value
    }

    fun setPendingScroll(line: Int) {
        pendingScroll.value = line
    }

    fun getPendingScrollKey(): String? {
        return pendingScrollKey.value
    }

    fun setPendingScrollKey(key: String?) {
        pendingScrollKey.value = key
    }

    /**
     * Trims and lowercases, so "  Foo " becomes "foo" and a query of only spaces becomes empty.
     */
    fun normalizedSearchQuery(): String {
        return getSearchQuery().trim().lowercase()
    }

    fun isProjectRootVisible(): Boolean {
        // A missing key counts as visible; only an explicit false hides the root.
        return getVisibilityFlags()["project:root"] != false
    }

    fun toggleProjectRoot() {
        // Writes the opposite of the current visibility, so a missing key, which reads as visible,
        // becomes false.
        setVisibilityFlags(getVisibilityFlags() + ("project:root" to !isProjectRootVisible()))
    }

    fun isModuleVisible(key: String): Boolean {
        return getVisibilityFlags()["module:$key"] != false
    }

    fun toggleModule(key: String) {
        val flag = "module:$key"
        // True only when the module is stored as hidden, so hidden becomes true, while visible or
        // missing becomes false, which flips the visibility.
        val current = getVisibilityFlags()[flag] == false
        setVisibilityFlags(getVisibilityFlags() + (flag to current))
    }

    fun setVisibilityFlag(key: String, hidden: Boolean) {
        // The stored value is the inverse of the argument: hidden = true stores false.
        setVisibilityFlags(getVisibilityFlags() + (key to !hidden))
    }

    fun enableVisibilityFlag(key: String) {
        setVisibilityFlags(getVisibilityFlags() + (key to true))
    }

    fun removeVisibilityFlagsWhere(predicate: (String) -> Boolean) {
        // A LinkedHashMap keeps the surviving keys in their original order.
        val filtered = LinkedHashMap<String, Boolean>()
        for ((key, value) in getVisibilityFlags()) {
            if (!predicate(key)) {
                filtered[key] = value
            }
        }
        // Writes back only when at least one key was dropped.
        if (filtered.size != getVisibilityFlags().size) {
            setVisibilityFlags(filtered)
        }
    }

    fun toggleSelectionFlag(key: String) {
        // A missing selection key reads as false, so the first toggle stores true.
        setSelectionFlags(
            getSelectionFlags() + (key to !(getSelectionFlags()[key] ?: false))
        )
    }

    fun markSelectionFlag(key: String) {
        setSelectionFlags(getSelectionFlags() + (key to true))
    }

    /** Folder expand flags (the selection flags); a missing key counts as collapsed. */
    val expanded: Map<String, Boolean> get() = getSelectionFlags()

    /**
     * Passing the row's current open state stores its opposite: open = true stores false and
     * closes the row.
     */
    fun toggleExpanded(key: String, open: Boolean) {
        setSelectionFlags(getSelectionFlags() + (key to !open))
    }

    /**
     * Only ever sets the flag to true; a row that is already open stays open.
     */
    fun expand(key: String) = markSelectionFlag(key)

    fun collapseWhere(predicate: (String) -> Boolean) {
        val kept = getSelectionFlags().filterKeys { !predicate(it) }
        // Writes only when something was dropped, like removeVisibilityFlagsWhere.
        if (kept.size != getSelectionFlags().size) setSelectionFlags(kept)
    }

    /** Open flags of the modules, their sections and the assets and screenshots trees. */
    val flags: Map<String, Boolean> get() = getVisibilityFlags()

    /** Stores the opposite of [current], so passing a row's open state toggles it. */
    fun setFlag(key: String, current: Boolean) = setVisibilityFlag(key, current)



    /**
     * Same write as expand: marks the folder's selection flag true without touching its parent
     * rows.
     */
    fun revealFolder(folderId: String) = markSelectionFlag(folderId)





    /**
     * Read-only alias of lineIndex.
     */
    val treeLineIndex: Int get() = getLineIndex()


    // Drag states: units may drop into any module, scenarios and assets only into their own.
    val treeDrag: FocusState get() = resetSignal
    /**
     * treeDrag and flowDrag return the same resetSignal object, and scenarioDrag and pipelineDrag
     * share toggleSignal, so a change made through one name shows through the other.
     */
    val flowDrag: FocusState get() = resetSignal
    val scenarioDrag: FocusState get() = toggleSignal
    val pipelineDrag: FocusState get() = toggleSignal
    val dragState: FocusState get() = refreshSignal

    fun toggleSelectedItem(item: ItemRef) {
        setSelectedItems(
            if (item in getSelectedItems()) {
                getSelectedItems() - item
            } else {
                getSelectedItems() + item
            }
        )
    }

    fun clearSelectedItems() {
        // Skips the write when the selection is already empty.
        if (getSelectedItems().isNotEmpty()) {
            setSelectedItems(emptySet())
        }
    }

    /** Hands the selection to the "Delete N items?" confirmation, which shows while itemsToDelete is set. */
    fun askToDeleteSelection() {
        // With an empty selection nothing happens and any earlier itemsToDelete value is left as
        // it is.
        if (getSelectedItems().isNotEmpty()) {
            setItemsToDelete(getSelectedItems())
        }
    }

    fun toggleSearchEnabled() {
        // The query is cleared only when this call turns search off; turning it on keeps any
        // earlier text.
        setSearchEnabled(!isSearchEnabled())
        if (!isSearchEnabled()) {
            setSearchQuery("")
        }
    }

    fun disableSearch() {
        // Unlike toggleSearchEnabled, always ends with search off and the query empty.
        setSearchEnabled(false)
        setSearchQuery("")
    }

    fun requestNewScenario(moduleId: String, folderId: String?) {
        // folderId may be null, and both ids are written even if an earlier request is still set.
        setNewScenarioFolderId(folderId)
        setNewScenarioModuleId(moduleId)
    }

    fun requestNewScenarioFolder(
        graph: ExportContext,
        key: String,
        name: String?
    ) {
        // With a null name, or no target whose id matches it, the draft gets a null folder key.
        val folderKey = name?.let { targetName ->
            graph.targets().firstOrNull { it.id() == targetName }?.folderKey()
        }
        setNewScenarioFolder(ScenarioFolderDraft(key, name, folderKey))
    }

    fun requestNewUnitFolder(
        graph: ExportContext,
        key: String?,
        name: String
    ) {
        // Same lookup as requestNewScenarioFolder, but over sources and keyed by key; a null key
        // or no match gives a null folder key.
        val folderKey = key?.let { targetKey ->
            graph.sources().firstOrNull { it.id() == targetKey }?.folderKey()
        }
        setNewUnitFolder(UnitFolderDraft(key, folderKey, name))
    }

    fun applyProjectConfig(graph: ExportContext, event: ModuleEvent?) {
        // A null event leaves all state untouched.
        if (event == null) return
        // Works on mutable copies, so addModuleKeys can fill both maps and each is written back
        // once.
        val visibility = getVisibilityFlags().toMutableMap()
        val selection = getSelectionFlags().toMutableMap()
        addModuleKeys(graph, event, visibility, selection)
        // The root is forced visible even if it had been hidden, so the module's rows can be seen.
        visibility["project:root"] = true
        setVisibilityFlags(visibility)
        setSelectionFlags(selection)
        // This key is what animateScrollToPending waits for and then clears.
        setPendingScrollKey(toTargetKey(event))
    }

    fun updateLineOffset(key: String, line: Int, delta: Int) {
        lineOffsets[key] = line - getPendingScroll() + delta
    }

    suspend fun animateScrollToPending(scrollState: ScrollState) {
        // Without a pending key there is nothing to scroll to.
        val key = getPendingScrollKey() ?: return
        try {
            // Waits about two frames so rows can report their offsets before polling starts.
            delay(32L)
            val target = awaitLineOffset(key) ?: return
            // Leave some room above the target line.
            val bounded = max(0, target - 60)
            // For example, an offset of 500 scrolls to 440, and an offset of 40 is clamped to 0.
            scrollState.animateScrollTo(bounded)
        } finally {
            // Clears the key even if the coroutine is cancelled or no offset appeared, but only
            // when it is still the same key, so a newer request made during the wait is kept.
            if (getPendingScrollKey() == key) {
                setPendingScrollKey(null)
            }
        }
    }

    suspend fun ensureLineVisible(scrollState: ScrollState, margin: Int) {
        // Uses the selected route as the row key; with no route, or no offset reported in time,
        // the scroll stays where it is.
        val key = getSelectedRoute() ?: return
        val target = awaitLineOffset(key) ?: return
        val viewportStart = scrollState.value
        // The margin is kept clear only at the bottom edge; a target above the viewport scrolls to
        // exactly its offset.
        val viewportEnd = viewportStart + scrollState.viewportSize - margin
        if (target < viewportStart) {
            scrollState.scrollTo(target)
            return
        }
        if (target > viewportEnd) {
            // For example, value 200, viewport 800 and margin 50 give an end of 950; a target of
            // 1000 scrolls to 250, leaving the margin below it.
            scrollState.scrollTo(target - scrollState.viewportSize + margin)
        }
    }

    // Waits a limited number of frames for the line's offset to be reported.
    private suspend fun awaitLineOffset(key: String): Int? {
        // Polls up to 30 times at 16 ms, about 480 ms in all, and returns null if the key never
        // appears.
        repeat(30) {
            lineOffsets[key]?.let { return it }
            delay(16L)
        }
        return null
    }

    private companion object
}

// Kotlin callers read the get/set pairs above as properties.
var ProjectTreeState.visibilityFlags: Map<String, Boolean>
    get() = getVisibilityFlags()
    set(value) = setVisibilityFlags(value)

var ProjectTreeState.selectionFlags: Map<String, Boolean>
    get() = getSelectionFlags()
    set(value) = setSelectionFlags(value)

var ProjectTreeState.renameTarget: AssetLocator?
    get() = getRenameTarget()
    set(value) = setRenameTarget(value)

var ProjectTreeState.deleteNode: ProjectNode?
    get() = getDeleteNode()
    set(value) = setDeleteNode(value)

var ProjectTreeState.pickerAction: FlowAction?
    get() = getPickerAction()
    set(value) = setPickerAction(value)

var ProjectTreeState.usagesTarget: UnitKey?
    get() = getUsagesTarget()
    set(value) = setUsagesTarget(value)

var ProjectTreeState.newUnitFolder: UnitFolderDraft?
    get() = getNewUnitFolder()
    set(value) = setNewUnitFolder(value)

var ProjectTreeState.isCreatingModule: Boolean
    get() = isCreatingModule()
    set(value) = setCreatingModule(value)

var ProjectTreeState.newScenarioFolder: ScenarioFolderDraft?
    get() = getNewScenarioFolder()
    set(value) = setNewScenarioFolder(value)

var ProjectTreeState.clipboard: Scope?
    get() = getClipboard()
    set(value) = setClipboard(value)

var ProjectTreeState.newScenarioFolderId: String?
    get() = getNewScenarioFolderId()
    set(value) = setNewScenarioFolderId(value)

var ProjectTreeState.newScenarioModuleId: String?
    get() = getNewScenarioModuleId()
    set(value) = setNewScenarioModuleId(value)

var ProjectTreeState.newChainModuleId: String?
    get() = getNewChainModuleId()
    set(value) = setNewChainModuleId(value)

var ProjectTreeState.exportError: String?
    get() = getExportError()
    set(value) = setExportError(value)

var ProjectTreeState.selectedItems: Set<ItemRef>
    get() = getSelectedItems()
    set(value) = setSelectedItems(value)

var ProjectTreeState.itemsToDelete: Set<ItemRef>?
    get() = getItemsToDelete()
    set(value) = setItemsToDelete(value)

var ProjectTreeState.selectedRoute: String?
    get() = getSelectedRoute()
    set(value) = setSelectedRoute(value)

/**
 * Read-only, because the registry is one object held for the life of the state.
 */
val ProjectTreeState.focusRegistry: FocusRegistry
    get() = getFocusRegistry()

var ProjectTreeState.lineIndex: Int
    get() = getLineIndex()
    set(value) = setLineIndex(value)

var ProjectTreeState.isSearchEnabled: Boolean
    get() = isSearchEnabled()
    set(value) = setSearchEnabled(value)

var ProjectTreeState.searchQuery: String
    get() = getSearchQuery()
    set(value) = setSearchQuery(value)

/**
 * Returns the live snapshot map, so entries written through it go straight into the state that
 * awaitLineOffset polls.
 */
val ProjectTreeState.lineOffsets: SnapshotStateMap<String, Int>
    get() = getLineOffsets()

var ProjectTreeState.pendingScrollKey: String?
    get() = getPendingScrollKey()
    set(value) = setPendingScrollKey(value)
