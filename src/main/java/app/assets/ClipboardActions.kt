package app.assets

import ge.devtool.app.storage.AppNotifications
import ge.devtool.app.ui.chrome.ConductorIcons

/** Copy, cut and paste for the project tree's context menu and shortcuts. */
object ClipboardActions {
    /** Paste target named by a row id, or null when the row has none. */
    fun resolveTarget(
        project: ShortcutHandler,
        id: String,
    ): PasteTarget? {
        val kind = id.substringBefore(':')
        val rest = id.substringAfter(':')
        return when (kind) {
            "module" -> parseTargetSpec(rest)
            "chain" -> project.scope.chain(rest)?.moduleId?.let { PasteTarget.Chains(it) }
            "flow" -> project.scope.flow(rest)?.let { it.moduleId?.let { mid -> PasteTarget.Units(mid, it.folderId) } }
            "pipeline" -> project.scope.pipeline(rest)?.let { it.moduleId?.let { mid -> PasteTarget.Scenarios(mid, it.folderId) } }
            "scenarioFolder" ->
                project.scope.scenarioFolders
                    .firstOrNull { it.id == rest }
                    ?.let { it.moduleId?.let { mid -> PasteTarget.Scenarios(mid, it.id) } }
            "pkg" ->
                project.scope.packages
                    .firstOrNull { it.id == rest }
                    ?.let { PasteTarget.Units(it.moduleId, it.id) }
            // "asset:<module>:<path>" targets the folder the file sits in.
            "asset" ->
                PasteTarget.Assets(
                    rest.substringBefore(':'),
                    parentDir(rest.substringAfter(':')),
                )
            "assetdir" ->
                PasteTarget.Assets(rest.substringBefore(':'), rest.substringAfter(':'))
            else -> null
        }
    }

    /** Target for a module row ("<module>" or "<module>:<section>"). */
    private fun parseTargetSpec(spec: String): PasteTarget {
        val moduleId = spec.substringBefore(':')
        // A spec with no section gives "" and falls to the module itself: "m1" gives Module("m1"),
        // "m1:chains" gives Chains("m1").
        return when (spec.substringAfter(':', "")) {
            "assets" -> PasteTarget.Assets(moduleId)
            "chains" -> PasteTarget.Chains(moduleId)
            "flows" -> PasteTarget.Units(moduleId, null)
            "pipelines" -> PasteTarget.Scenarios(moduleId, null)
            else -> PasteTarget.Module(moduleId)
        }
    }

    /** Drops flows and folders that already sit inside a folder of [content]. */
    fun pruneForPaste(
        project: ShortcutHandler,
        content: Scope,
    ): Scope {
        if (content !is Scope.Units || content.folderIds.isEmpty()) return content
        val parents = project.scope.packages.associate { it.id to it.parentId }
        fun inside(
            startId: String?,
            skipSelf: Boolean,
        ): Boolean {
            // Flows start at their own folder, so a flow inside any copied folder is dropped.
            // Folders start at their parent, so a folder never drops itself. Example: folders A
            // and B (parent A) with flow f in B leave only A.
            var id = if (skipSelf) startId else startId?.let { parents[it] }
            // Assumes every parent chain ends in null; a cycle in the package parents would never
            // end this loop.
            while (id != null) {
                if (id in content.folderIds) return true
                id = parents[id]
            }
            return false
        }
        return content.copy(
            flowIds = content.flowIds.filterNot {
                // A flow that no longer resolves gets a null folder and is kept.
                inside(
                    project.scope
                        .flow(it)
                        ?.folderId,
                    skipSelf = true,
                )
            },
            folderIds = content.folderIds.filterNot { inside(it, skipSelf = false) },
        )
    }

    fun canPaste(
        project: ShortcutHandler,
        target: PasteTarget?,
    ): Boolean {
        // Asset targets ignore the clipboard and depend only on the asset handler being ready.
        if (target is PasteTarget.Assets) return project.workspace?.let { it.hasFilesToPaste() } == true
        val content = project.store.clipboard ?: return false
        // Mirrors the checks in pasteTarget, so an enabled Paste entry has content that fits the
        // target.
        return target != null && applyScope(content, target) != null
    }

    /**
     * Pastes the clipboard into [target]; asset targets go to the asset handler.
     * False when nothing could be pasted or the paste failed. A spent cut clears the clipboard.
     */
    fun pasteTarget(
        project: ShortcutHandler,
        target: PasteTarget,
    ): Boolean {
        if (target is PasteTarget.Assets) {
            val io = project.workspace ?: return false
            if (!io.hasFilesToPaste()) return false
            io.pasteFiles(target.moduleId, target.folder)
            return true
        }
        val content = project.store.clipboard ?: return false
        val retargeted = applyScope(content, target) ?: return false
        val cmds = project.scope.handlers.commands
        when {
            content is Scope.Units && retargeted is PasteTarget.Units -> {
                val err =
                    cmds.pasteFlows(
                        content.flowIds,
                        content.folderIds,
                        content.isCut,
                        retargeted.moduleId,
                        retargeted.folderId,
                    )
                // This runs before the error check, so the target folder is flagged even when the
                // paste fails.
                retargeted.folderId?.let { project.store.markSelectionFlag(it) }
                if (err != null) {
                    AppNotifications.error("Couldn't paste", err)
                    return false
                }
            }
            content is Scope.Scenarios && retargeted is PasteTarget.Scenarios -> {
                cmds.pasteScenarios(content.ids, content.isCut, retargeted.moduleId, retargeted.folderId)
                // Scenario folders are flagged under scenarioFolderKey; flow folders use their raw
                // id.
                retargeted.folderId?.let { project.store.markSelectionFlag(scenarioFolderKey(it)) }
            }
            content is Scope.Chains && retargeted is PasteTarget.Chains -> {
                cmds.pasteChains(content.ids, content.isCut, retargeted.moduleId)
            }
            else -> {}
        }
        // A cut is spent by one paste; a copy stays for repeated pastes.
        if (content.isCut) project.store.clipboard = null
        return true
    }

    /** Hands an `asset:<module>:<path>` id to the asset handler; null when [id] is no asset. */
    private fun pasteAssetFromSelection(
        project: ShortcutHandler,
        id: String,
    ): Boolean? {
        if (id.substringBefore(':') != "asset") return null
        val moduleId = id.substringAfter(':').substringBefore(':')
        // Only the first two ':' split the id, so the path may hold more: "asset:core:a:b.png"
        // gives module core and path "a:b.png".
        val path = id.substringAfter(':').substringAfter(':')
        // False rather than null, so a copied asset row is consumed even when it can't be handed
        // over and never reaches the clipboard.
        val io = project.workspace ?: return false
        io.modules[moduleId]?.files?.firstOrNull { it.path == path }?.let {
            io.copyAsset(moduleId, it)
            return true
        }
        return false
    }

    /**
     * Cut/Copy entries when [id] yields clipboard content, plus Paste when
     * [resolvePaste] is set and [id] names a paste target.
     */
    fun buildMenuItems(
        project: ShortcutHandler,
        id: String,
        shortcuts: Boolean,
        resolvePaste: Boolean = true,
    ): List<MenuEntry> {
        val items = mutableListOf<MenuEntry>()
        // Built with cut false only to decide whether to offer Cut/Copy; Cut rebuilds its content
        // when clicked.
        val content = contentForSelection(project, id, cut = false)
        if (content != null) {
            items.add(
                MenuEntry.MenuAction(
                    label = "Cut",
                    icon = ConductorIcons.cut,
                    shortcut = if (shortcuts) KeyLabels.cutLabel else null,
                ) { project.store.clipboard = contentForSelection(project, id, cut = true)?.let { pruneForPaste(project, it) } },
            )
            // Copy stores the content captured when the menu was built, pruned of nested items.
            items.add(
                MenuEntry.MenuAction(
                    label = "Copy",
                    icon = ConductorIcons.copy,
                    shortcut = if (shortcuts) KeyLabels.copyLabel else null,
                ) { project.store.clipboard = pruneForPaste(project, content) },
            )
        }
        if (resolvePaste) {
            resolveTarget(project, id)?.let { items.add(pasteMenuItem(project, it, shortcuts)) }
        }
        return items
    }

    /**
     * The enabled state is fixed when the entry is built and is not rechecked before the click.
     */
    fun pasteMenuItem(
        project: ShortcutHandler,
        target: PasteTarget,
        shortcuts: Boolean,
    ): MenuEntry.MenuAction =
        MenuEntry.MenuAction(
            label = "Paste",
            icon = ConductorIcons.paste,
            shortcut = if (shortcuts) KeyLabels.pasteLabel else null,
            enabled = canPaste(project, target),
        ) { pasteTarget(project, target) }

    /**
     * Shortcut entry: with [copyOrCut] false it pastes at the cursor, otherwise it copies
     * ([cut] false) or cuts the selection, or the cursor row when nothing is selected.
     * True when consumed.
     */
    fun copySelection(
        project: ShortcutHandler,
        copyOrCut: Boolean,
        cut: Boolean,
    ): Boolean {
        // A copied asset row goes to the asset handler instead of the clipboard.
        if (copyOrCut && !cut && project.store.selectedItems.isEmpty()) {
            // The selectedRoute value is passed as the row id; a null asset result means the row is
            // no asset, so it falls through to the clipboard.
            val asset = project.store.selectedRoute?.let { pasteAssetFromSelection(project, it) }
            if (asset != null) return asset
        }
        if (!copyOrCut && !cut) {
            val target = project.store.selectedRoute?.let { resolveTarget(project, it) }
            // No target, or a failed paste, reports the shortcut as not consumed.
            return target?.let { pasteTarget(project, it) } == true
        }
        val content =
            if (project.store.selectedItems.isNotEmpty()) {
                fromSelection(
                    project.store.selectedItems,
                    cut,
                )
            } else {
                project.store.selectedRoute?.let {
                    parseScope(
                        it,
                        cut,
                    )
                }
            }
        // Nothing selected and no row gives nothing to store, and the shortcut is not consumed.
        if (content == null) return false
        project.store.clipboard = pruneForPaste(project, content)
        return true
    }

    /** The whole selection when [id] is part of a multi-selection, else just [id]. */
    fun contentForSelection(
        project: ShortcutHandler,
        id: String,
        cut: Boolean,
    ): Scope? {
        val sel = project.store.selectedItems
        // A row outside the selection, or a selection of one, acts on that row alone.
        return if (sel.size > 1 && sel.any { it.selmapKey() == id }) {
            fromSelection(sel, cut)
        } else {
            parseScope(id, cut)
        }
    }

    /** The row id of a selected item, to match it against a cursor id. */
    private fun ItemRef.selmapKey(): String =
        when (this) {
            is ItemRef.FlowRef -> "flow:$id"
            is ItemRef.FolderRef -> folderKey(id)
            is ItemRef.ScenarioRef -> "pipeline:$id"
        }
}

typealias KeyLabels = ShortcutLabels

/** What the tree clipboard holds: one kind of item, copied or cut. */
sealed interface Scope {
    val isCut: Boolean

    /** Row keys of the held items. */
    val keys: Set<String>

    data class Units(val flowIds: List<String>, val folderIds: List<String>, override val isCut: Boolean) : Scope {
        override val keys: Set<String> get() = flowIds.map { "flow:$it" }.toSet() + folderIds.map(::folderKey)
    }

    data class Scenarios(val ids: List<String>, override val isCut: Boolean) : Scope {
        override val keys: Set<String> get() = ids.map { "pipeline:$it" }.toSet()
    }

    data class Chains(val ids: List<String>, override val isCut: Boolean) : Scope {
        override val keys: Set<String> get() = ids.map { "chain:$it" }.toSet()
    }
}

/** Row key of a unit folder; the same as its route. */
fun folderKey(folderId: String): String = packageKey(folderId)

/** Clipboard content for a multi-selection; null when it mixes scenarios with units or folders. */
fun fromSelection(items: Set<ItemRef>, cut: Boolean): Scope? {
    val flows = items.filterIsInstance<ItemRef.FlowRef>().map { it.id }
    val folders = items.filterIsInstance<ItemRef.PackageRef>().map { it.id }
    val scenarios = items.filterIsInstance<ItemRef.ScenarioRef>().map { it.id }
    return when {
        scenarios.isEmpty() -> Scope.Units(flows, folders, cut)
        flows.isEmpty() && folders.isEmpty() -> Scope.Scenarios(scenarios, cut)
        else -> null
    }
}

/** Clipboard content for one row id, or null when the row can't be copied. */
fun parseScope(id: String, cut: Boolean): Scope? {
    val rest = id.substringAfter(':')
    return when (id.substringBefore(':')) {
        "flow" -> Scope.Units(listOf(rest), emptyList(), cut)
        "pkg" -> Scope.Units(emptyList(), listOf(rest), cut)
        "pipeline" -> Scope.Scenarios(listOf(rest), cut)
        "chain" -> Scope.Chains(listOf(rest), cut)
        else -> null
    }
}

/**
 * The target [content] pastes into: a module row takes any kind at its top level, the other
 * targets only their own kind. Null when the kinds don't fit.
 */
fun applyScope(content: Scope, target: PasteTarget): PasteTarget? = when (content) {
    is Scope.Units -> when (target) {
        is PasteTarget.Units -> target
        is PasteTarget.Module -> PasteTarget.Units(target.moduleId, null)
        else -> null
    }
    is Scope.Scenarios -> when (target) {
        is PasteTarget.Scenarios -> target
        is PasteTarget.Module -> PasteTarget.Scenarios(target.moduleId, null)
        else -> null
    }
    is Scope.Chains -> when (target) {
        is PasteTarget.Chains -> target
        is PasteTarget.Module -> PasteTarget.Chains(target.moduleId)
        else -> null
    }
}
