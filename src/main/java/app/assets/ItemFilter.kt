/*
 * Decides which asset files count as pictures and lists them, showing a preview of the selected
 * one. accepts looks only at the file extension. ItemList draws a row for each item and reads and
 * decodes only the selected file's bytes.
 */
package app.assets

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ge.devtool.app.ui.chrome.ConductorChromeTokens
import java.io.File
import org.jetbrains.skia.Image as SkiaImage

/** An asset in the inline list: its [path] under [root] and the file on disk. */
data class AssetItem(val path: String, val root: String, val file: File)

/** The asset files the panel shows inline (pictures) instead of opening them with the system. */
object ItemFilter {
    private val extensions = setOf("png", "jpg", "jpeg", "gif", "bmp", "webp")

    /**
     * Compares the text after the last dot, ignoring case; a name with no dot gives an empty
     * extension and is refused. E.g. "Logo.PNG" is accepted and "README" is not.
     */
    fun accepts(path: String): Boolean = path.substringAfterLast('.', "").lowercase() in extensions

    /** The accepted files, the one at [selectedName] with its picture; a click closes the list. */
    @Composable
    fun ItemList(items: List<AssetItem>, selectedName: File, onItemClicked: () -> Unit) {
        Column(Modifier.fillMaxWidth().padding(start = 24.dp, top = 2.dp, bottom = 2.dp)) {
            for (item in items) {
                // Compares by File equality, which compares paths, so a row is selected only when
                // its path matches the one the caller passes.
                val selected = item.file == selectedName
                Column(
                    Modifier.fillMaxWidth()
                        .background(if (selected) ConductorChromeTokens.bg3 else Color.Transparent)
                        .clickable(onClick = onItemClicked)
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                ) {
                    Text(
                        "${item.root}/${item.path}",
                        color = if (selected) ConductorChromeTokens.text else ConductorChromeTokens.textFaint,
                        fontSize = 12.sp,
                    )
                    if (selected) {
                        // A file that isn't a readable picture shows its name only.
                        val picture = remember(item.file) {
                            // The file is read and decoded again only when the selected file
                            // changes; a read or decode failure gives null instead of throwing.
                            runCatching { SkiaImage.makeFromEncoded(item.file.readBytes()).toComposeImageBitmap() }.getOrNull()
                        }
                        picture?.let { Image(it, item.path, Modifier.padding(top = 4.dp).heightIn(max = 160.dp)) }
                    }
                }
            }
        }
    }
}
