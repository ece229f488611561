/*
 * Holds the Compose state behind a tag editor dialog. The working list starts from the existing
 * entries merged with the tags found in the two usage lists, and every edit assigns a new list.
 * Removing a tag that either list still counts is held in errorMessage until confirmDestructive
 * drops it and records it in pendingRemovals. commitChanges first submits any typed tag, then
 * returns the trimmed entries together with those removals.
 */
package app.assets

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A project tag: its name, what it marks, and whether it stays listed while nothing uses it. */
data class TagEntry(val name: String, val description: String = "", val keepWhenUnused: Boolean = false)

/** The tag entries that Save hands to the config. */
typealias TagClaim = TagEntry

class TagEditorState(
    existing: List<TagEntry>,
    primary: List<List<String>>,
    secondary: List<List<String>>,
) {
    /**
     * Both count maps are built once from the constructor lists, so primaryCount and
     * secondaryCount don't follow later edits. Names are normalized first, and any that
     * normalizeTagName rejects are dropped.
     */
    private val primaryCounts = aggregateTagCounts(primary)
    private val secondaryCounts = aggregateTagCounts(secondary)
    /**
     * Kept as the baseline that hasTagChanges compares tags against.
     */
    private val initialTags = TagNames.mergeTagEntries(existing, primary + secondary)

    var tags by mutableStateOf(initialTags)
        private set
    var pendingRemovals by mutableStateOf(emptySet<String>())
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var isOpen by mutableStateOf(false)
        private set
    var newTag by mutableStateOf("")
    var newTagWhere by mutableStateOf("")
    var selectedTag by mutableStateOf<String?>(null)
        private set

    val hasTagChanges: Boolean
        get() = tags != initialTags || pendingRemovals.isNotEmpty() || canAddTag

    val canAddTag: Boolean
        get() = isOpen && newTag.isNotBlank()

    fun primaryCount(name: String): Int = primaryCounts[name] ?: 0

    fun secondaryCount(name: String): Int = secondaryCounts[name] ?: 0

    fun open() {
        isOpen = true
    }

    fun close() {
        isOpen = false
        newTag = ""
        newTagWhere = ""
        selectedTag = null
    }

    fun clearSelection() {
        errorMessage = null
    }

    fun onNewTagEdited() {
        selectedTag = null
    }

    /**
     * Replaces each entry whose name matches. An unknown name leaves the contents unchanged, but a
     * new list is still assigned.
     */
    private fun updateTag(name: String, transform: (TagEntry) -> TagEntry) {
        tags = tags.map { tag ->
            if (tag.name == name) {
                transform(tag)
            } else {
                tag
            }
        }
    }

    fun renameTag(name: String, label: String) {
        updateTag(name) { it.copy(description = label) }
    }

    fun setTagLocked(name: String, locked: Boolean) {
        updateTag(name) { it.copy(keepWhenUnused = locked) }
    }

    fun submitNewTag(): Boolean {
        val normalized = TagNames.normalizeTagName(newTag)
        // selectedTag holds the validation message for the typed name, and null means the name
        // passed.
        selectedTag = when {
            normalized == null -> "Type a tag name."
            tags.any { it.name == normalized } -> "#$normalized is already in the list."
            else -> null
        }
        if (normalized == null || selectedTag != null) return false
        tags = tags + TagEntry(name = normalized, description = newTagWhere.trim())
        // Re-adding a name that was confirmed for removal takes it back out of pendingRemovals, so
        // it is not handed over as removed.
        pendingRemovals = pendingRemovals - normalized
        newTag = ""
        newTagWhere = ""
        isOpen = false
        return true
    }

    fun requestRemove(name: String) {
        val tag = tags.firstOrNull { it.name == name } ?: return
        // Entries marked keepWhenUnused are never removed here.
        if (tag.keepWhenUnused) return
        // Example: a tag counted twice in primary and 0 times in secondary stays in the list, and
        // its name waits in errorMessage for confirmDestructive. An unused tag is dropped at once
        // and never reaches pendingRemovals.
        if (primaryCount(name) + secondaryCount(name) > 0) {
            errorMessage = name
        } else {
            tags = tags - tag
        }
    }

    fun confirmDestructive() {
        // Does nothing unless requestRemove left a name waiting.
        val name = errorMessage ?: return
        tags = tags.filterNot { it.name == name }
        pendingRemovals = pendingRemovals + name
        errorMessage = null
    }

    fun commitChanges(): Pair<List<TagEntry>, Set<String>>? {
        // A typed but unsubmitted tag is submitted first. If it fails validation, the whole commit
        // returns null and the message stays in selectedTag.
        if (canAddTag && !submitNewTag()) return null
        val cleaned = tags.map { entry ->
            entry.copy(description = entry.description.trim())
        }
        return cleaned to pendingRemovals
    }

    private fun aggregateTagCounts(lists: List<List<String>>): Map<String, Int> =
        TagNames.countTags(lists.map { names -> names.mapNotNull { TagNames.normalizeTagName(it) } })
            .associate { it.name to it.count }
}
