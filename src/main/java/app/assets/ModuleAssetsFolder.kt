/*
 * Groups a folder with a module directory string, asset files and folder names.
 */
package app.assets

import java.io.File

data class ModuleAssetsFolder(val folder: File, val moduleDir: String, val files: List<AssetFile>, val folders: List<String>)
