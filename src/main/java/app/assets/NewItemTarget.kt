/*
 * Holds a required module id and an optional, nullable package id.
 */
package app.assets

data class NewItemTarget(val packageId: String?, val moduleId: String)
