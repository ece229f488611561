/*
 * Loads icon pictures from PNG resources and draws them as Compose painters. ConductorIcons holds
 * one shared IconDef per name, fileIcon picks one by file extension, and Icon draws a def at a
 * given size, tinted. An IconDef reads and decodes its file only the first time its size or its
 * drawing is needed. It then keeps the bitmap, so each picture is decoded at most once for each
 * IconDef.
 */
package ge.devtool.app.ui.chrome

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/** An icon picture: a PNG under /icons/ on the class path, drawn to whatever size it is given. */
class IconDef(val name: String) : Painter() {
    /**
     * The lazy load defers reading until intrinsicSize or onDraw first runs. If the resource is
     * missing, `!!` throws a NullPointerException then, not when the IconDef is built.
     */
    private val bitmap: ImageBitmap by lazy {
        val bytes = IconDef::class.java.getResourceAsStream("/icons/$name.png")!!.use { it.readBytes() }
        org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()
    }

    /**
     * Reports the PNG's pixel size, which is the size the painter takes when layout gives it no
     * size of its own.
     */
    override val intrinsicSize: Size
        get() = Size(bitmap.width.toFloat(), bitmap.height.toFloat())

    override fun DrawScope.onDraw() {
        // Stretches the whole bitmap to the draw area, rounding each side to whole pixels. For
        // example, a 12.4 × 11.6 area draws at 12 × 12.
        drawImage(bitmap, dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()))
    }
}

/**
 * All fields are built when the object is first touched, but no file is read until an icon is
 * measured or drawn. Every caller shares the same IconDef instances and their cached bitmaps.
 */
object ConductorIcons {
    val assetsFolder = IconDef("assets-folder")
    val chain = IconDef("chain")
    val chevron = IconDef("chevron")
    val close = IconDef("close")
    val copy = IconDef("copy")
    val cut = IconDef("cut")
    val default = IconDef("default")
    val defaultAlt = IconDef("default-alt")
    val device = IconDef("device")
    val edit = IconDef("edit")
    val export = IconDef("export")
    val file = IconDef("file")
    val flow = IconDef("flow")
    val folder = IconDef("folder")
    val funnel = IconDef("funnel")
    val image = IconDef("image")
    val indigo = IconDef("indigo")
    val indigoAlt = IconDef("indigo-alt")
    val launch = IconDef("launch")
    val module = IconDef("module")
    val more = IconDef("more")
    val move = IconDef("move")
    val openTab = IconDef("open-tab")
    val paste = IconDef("paste")
    val pin = IconDef("pin")
    val pipeline = IconDef("pipeline")
    val play = IconDef("play")
    val plus = IconDef("plus")
    val search = IconDef("search")
    val text = IconDef("text")
    val trash = IconDef("trash")
    val unpin = IconDef("unpin")
    val warning = IconDef("warning")
    private val configIcon = IconDef("config")
    private val panelIcon = IconDef("panel")
    private val revealIcon = IconDef("reveal")

    /**
     * These accessors return the same private instance on every call.
     */
    fun config(): IconDef = configIcon
    fun leadingIcon(): IconDef = panelIcon
    fun reveal(): IconDef = revealIcon

    /** The icon for an asset file, by its extension. */
    fun fileIcon(path: String): IconDef = when (path.substringAfterLast('.', "").lowercase()) {
        "png", "jpg", "jpeg", "gif", "bmp", "webp" -> image
        "ds" -> flow
        "txt", "md", "json", "csv", "xml", "yaml", "yml" -> text
        else -> file
    }
}

/**
 * ColorFilter.tint uses its default SrcIn blend, so every visible pixel takes the tint colour and
 * only the picture's alpha shape remains. The size goes on through the modifier after any modifier
 * the caller passes.
 */
@Composable
@JvmName("Icon_PP81a7o")
fun Icon(def: IconDef, contentDescription: String? = null, size: Dp, tint: Color, modifier: Modifier = Modifier) {
    Image(def, contentDescription, modifier.size(size), colorFilter = ColorFilter.tint(tint))
}
