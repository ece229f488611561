/*
 * Tracks one selection session: setSnapshot records the selected pages, source key and pointer
 * anchor, refocus moves the anchor, and takeSelection ends it by returning the pages with the drop
 * zone under the anchor. Drop zones are registered by key beforehand. Most fields are Compose
 * state, so readers recompose on change; lastKey and originOffset are plain fields, and reset
 * leaves originOffset untouched.
 */
package app.assets

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

class FocusState(private val wrapping: Boolean = false) {
    private var pagesState by mutableStateOf<List<String>?>(null)
    private var anchorState by mutableStateOf(Offset.Zero)
    private var activeKeyState by mutableStateOf<String?>(null)
    private var lastKey: String? = null

    var selectedKey by mutableStateOf<String?>(null)
        private set

    var originOffset = Offset.Zero
        private set

    private val handlers = HashMap<String, DropZone>()

    var pages: List<String>?
        get() = pagesState
        private set(value) {
            pagesState = value
        }

    var anchor: Offset
        get() = anchorState
        private set(value) {
            anchorState = value
        }

    var activeKey: String?
        get() = activeKeyState
        private set(value) {
            activeKeyState = value
        }

    fun registerHandler(key: String, handler: DropZone) {
        handlers[key] = handler
    }

    fun removeHandler(key: String) {
        handlers.remove(key)
    }

    fun setSnapshot(pages: List<String>, pageKey: String, sourceKey: String, originOffset: Offset, anchor: Offset) {
        selectedKey = sourceKey
        this.originOffset = originOffset
        this.pages = pages
        this.lastKey = pageKey
        this.anchor = anchor
        activeKey = findHandlerKey(anchor)
    }

    fun refocus(anchor: Offset) {
        // Ignored when no session is active, since pages is non-null only between setSnapshot and
        // reset.
        if (pages == null) return
        this.anchor = anchor
        activeKey = findHandlerKey(this.anchor)
    }

    fun takeSelection(): Pair<List<String>, DropZone>? {
        val pages = pages
        val target = activeKey?.let(handlers::get)
        // Values are read before reset clears them; if the anchor is over no handler, the session
        // still ends and null is returned.
        reset()
        return if (pages != null && target != null) pages to target else null
    }

    fun reset() {
        selectedKey = null
        pages = null
        lastKey = null
        activeKey = null
    }

    // Without wrapping, only handlers belonging to the snapshot's page are considered.
    private fun findHandlerKey(anchor: Offset): String? = handlers.entries
        .find { (_, handler) -> (wrapping || handler.moduleId == lastKey) && anchor in handler.bounds }?.key
}
