/*
 * Tests the project model against a real temp folder. It covers loading a folder made by hand, and
 * creating, renaming, deleting, copying and moving modules, unit folders, units, scenarios and
 * chains on disk. It also covers undo, usage search, call resolution, asset rewrites, tag commits,
 * name checks and flagged units. The project file is a tab-separated list of records, and several
 * tests write it directly before loading. The test then checks what Project.load makes of those
 * records.
 */
package app.assets

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProjectModelTest {
    /**
     * Each test-class instance gets its own temp root.
     */
    private val root: File = Files.createTempDirectory("project").toFile()

    /** A folder as a user makes it by hand: module core with units/login/sign in.ds and units/logout.ds. */
    private fun plainProject(): Project {
        // Top folders become modules, folders under units/ become unit folders, and .ds files
        // become units.
        File(root, "core/units/login").mkdirs()
        File(root, "core/units/login/sign in.ds").writeText("launchApp\ntap(\"Sign in\")\n")
        File(root, "core/units/logout.ds").writeText("tap(\"Log out\")\n")
        File(root, "core/assets").mkdirs()
        File(root, "core/assets/logo.png").writeText("png")
        return Project.load(root)
    }

    private fun Project.unit(name: String) = flows.first { it.name == name }

    @Test
    fun opensAPlainFolderAndReadsItBackAfterSaving() {
        val p = plainProject()
        assertEquals(listOf("core"), p.modules().map { it.name })
        val core = p.modules.first().id
        // stepsOf(core) lists the unit folder login and itemsOf(core) lists the top-level unit
        // logout. itemsOf on the folder lists sign in.
        assertEquals(listOf("login"), p.stepsOf(core).map { it.name })
        assertEquals(listOf("logout"), p.itemsOf(core).map { it.name })
        val login = p.stepsOf(core).first()
        assertEquals(listOf("sign in"), p.itemsOf(login.id).map { it.name })
        // sign in starts with launchApp, and the test expects it to be recognised as a launcher.
        assertTrue(LaunchFlows.isLauncher(p.unit("sign in").path))

        val s = p.api.createPipeline("Smoke", core, null)
        p.api.addFlowToScenario(s, p.unit("sign in").id)
        // Creating a scenario saves the project, and loading it again must give equal entries, a
        // full round trip.
        assertEquals(p.entries, Project.load(root).entries)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theTreeShowsChangesAndUndo() = runComposeUiTest {
        val p = Project.load(root)
        setContent { FlowsProjectScreen(p, null, {}, { _, _ -> }) }
        // No folders are made here, so the tree starts empty.
        onNodeWithText("No modules yet").assertExists()
        p.api.createModule("billing")
        waitForIdle()
        // The module is looked up as a substring without case, so a label that adds text or
        // changes case still matches.
        assertTrue(onAllNodesWithText("billing", substring = true, ignoreCase = true).fetchSemanticsNodes().isNotEmpty())
        p.undoActions().undoHandler()()
        waitForIdle()
        onNodeWithText("No modules yet").assertExists()
    }

    @Test
    fun createsEachKindOnDisk() {
        val p = Project.load(root)
        val m = p.api.createModule("Payments")
        assertTrue(File(root, "Payments/units").isDirectory)
        val f = assertNotNull(p.api.createUnitFolder(null, m, "cards"))
        val sub = assertNotNull(p.api.createUnitFolder(f, m, "visa"))
        // An unknown parent folder id makes createUnitFolder return null and create nothing.
        assertNull(p.api.createUnitFolder("gone", m, "x"))
        val u = p.api.createUnit("pay", m, sub)
        assertTrue(File(root, "Payments/units/cards/visa/pay.ds").isFile)
        val g = p.api.scenarios.create("Regression", m, null)
        val s = p.api.createPipeline("Checkout", m, g)
        val c = p.api.createChain("Nightly", m)
        p.api.addPipelineToChain(c, s)
        assertEquals(listOf(s), p.childPipelines(g).map { it.id })
        assertEquals(listOf(s), p.chain(c)!!.scenarios)
        assertEquals(u, p.itemsIn(sub).single().id)
        // Chains have no folder of their own; the test finds them only in the project file.
        assertTrue(File(root, ProjectStore.FILE_NAME).readText().contains("Nightly"))
    }

    @Test
    fun renamesFollowOnDisk() {
        val p = plainProject()
        val core = p.modules.first().id
        // notes.ds is made after loading, so the project does not know it. A rename must leave it
        // on disk.
        File(root, "core/units/notes.ds").writeText("kept")
        p.callbacks().flowRenameHandler()(p.unit("logout").id, "sign out")
        assertTrue(File(root, "core/units/notes.ds").isFile)
        assertTrue(File(root, "core/units/sign out.ds").isFile)
        assertFalse(File(root, "core/units/logout.ds").exists())
        // The file is edited on disk first, to show that the folder rename moves the files with
        // their current content.
        File(root, "core/units/login/sign in.ds").writeText("edited")
        p.callbacks().folderRenameHandler()(p.stepsOf(core).first().id, "auth")
        assertEquals("edited", File(root, "core/units/auth/sign in.ds").readText())
        assertFalse(File(root, "core/units/login").exists())
        p.callbacks().moduleRenameHandler()(core, "Main")
        // A module rename moves the whole top folder, assets included.
        assertTrue(File(root, "Main/assets/logo.png").isFile)
        assertFalse(File(root, "core").exists())
    }

    @Test
    fun deletesTakeTheirStepsAlong() {
        val p = plainProject()
        val core = p.modules.first().id
        val s = p.api.createPipeline("Smoke", core, null)
        p.api.addFlowToScenario(s, p.unit("logout").id)
        p.api.addFlowToScenario(s, p.unit("sign in").id)
        // Deleting the login folder deletes sign in too, so the scenario keeps only its logout
        // step.
        p.callbacks().packageHandler()(p.stepsOf(core).first().id)
        assertEquals(listOf("logout"), p.flows.map { it.name })
        assertEquals(1, p.file(s)!!.units.size)
        assertFalse(File(root, "core/units/login").exists())

        val c = p.api.createChain("Nightly", core)
        p.api.addPipelineToChain(c, s)
        // Deleting the scenario empties the chain's sets.
        p.callbacks().pipelineHandler()(s)
        assertTrue(p.chain(c)!!.sets.isEmpty())

        // Deleting the module removes its chains and its units folder, but the test expects its
        // assets to stay on disk.
        p.callbacks().moduleHandler()(core)
        assertTrue(p.modules.isEmpty() && p.chains.isEmpty())
        assertFalse(File(root, "core/units").exists())
        assertTrue(File(root, "core/assets/logo.png").isFile)
    }

    @Test
    fun deletingAScenarioFolderMovesItsScenariosUp() {
        val p = Project.load(root)
        val m = p.api.createModule("core")
        val top = p.api.scenarios.create("A", m, null)
        val inner = p.api.scenarios.create("B", m, top)
        val deep = p.api.scenarios.create("C", m, inner)
        val s = p.api.createPipeline("Smoke", m, deep)
        // countScenarios counts scenarios at any depth under top, while childCount counts only
        // top's direct subfolder, inner.
        assertEquals(1, p.countScenarios(top))
        assertEquals(1, p.childCount(top))
        // Deleting inner also removes deep, and the scenario moves up to inner's parent, top.
        p.callbacks().folderHandlers().deleteHandler()(inner)
        assertEquals(top, p.file(s)!!.folderId)
        assertEquals(listOf("A"), p.scenarioFolders.map { it.name })
    }

    @Test
    fun copyMakesNewEntriesWhileCutMovesThem() {
        val p = plainProject()
        val core = p.modules.first().id
        val login = p.stepsOf(core).first().id
        val logout = p.unit("logout").id
        val cmds = p.handlers.commands

        // pasteFlows returns null on success. Copying logout where it already is makes "logout
        // copy".
        assertNull(cmds.pasteFlows(listOf(logout), emptyList(), false, core, null))
        assertEquals(listOf("logout", "logout copy"), p.itemsOf(core).map { it.name })
        assertTrue(File(root, "core/units/logout copy.ds").isFile)

        // Copying the login folder into itself makes a nested copy, login/login.
        assertNull(cmds.pasteFlows(emptyList(), listOf(login), false, core, login))
        val copied = p.subfolders(login).single()
        assertEquals(listOf("sign in"), p.itemsOf(copied.id).map { it.name })
        assertTrue(File(root, "core/units/login/login/sign in.ds").isFile)

        assertNull(cmds.pasteFlows(listOf(logout), emptyList(), true, core, login))
        assertEquals(login, p.item(logout)!!.folderId)
        // Cutting login into its own copy, which sits inside it, is refused with a non-null
        // result.
        assertNotNull(cmds.pasteFlows(emptyList(), listOf(login), true, core, copied.id))

        val s = p.api.createPipeline("Smoke", core, null)
        cmds.pasteScenarios(listOf(s), false, core, null)
        assertEquals(listOf("Smoke", "Smoke copy"), p.pipelinesOf(core).map { it.name })
        val other = p.api.createModule("other")
        // A cut moves the scenario itself to the other module instead of making a new one.
        cmds.pasteScenarios(listOf(s), true, other, null)
        assertEquals(other, p.file(s)!!.moduleId)
    }

    @Test
    fun dragMovesUnitsAcrossModules() {
        val p = plainProject()
        val other = p.api.createModule("other")
        val f = p.api.createUnitFolder(null, other, "inbox")!!
        p.unitCommands.move(listOf(p.unit("logout").id), emptyList(), true, other, f)
        assertTrue(File(root, "other/units/inbox/logout.ds").isFile)
        // A null folder moves the unit to the top of its module's units folder.
        p.api.moveFlowsToPackage(listOf(p.unit("logout").id), null)
        assertTrue(File(root, "other/units/logout.ds").isFile)
    }

    @Test
    fun undoPutsBackTheLastChange() {
        val p = plainProject()
        assertNull(p.undoActions().undoHandler()())
        val before = p.entries
        p.callbacks().flowRenameHandler()(p.unit("logout").id, "bye")
        p.togglePin(p.api.createPipeline("Smoke", p.modules.first().id, null))
        // Undo takes changes back newest first: the pin, then the scenario's creation, then the
        // rename.
        assertEquals("Undone: pinning of \"Smoke\"", p.undoActions().undoHandler()())
        p.undoActions().undoHandler()()
        assertEquals("Undone: rename of unit \"logout\"", p.undoActions().undoHandler()())
        assertEquals(before, p.entries)
        // Undoing the rename also renames the file on disk back.
        assertTrue(File(root, "core/units/logout.ds").isFile)
        assertFalse(File(root, "core/units/bye.ds").exists())
    }

    @Test
    fun usagesComeFromStepsSetsAndCalls() {
        val p = plainProject()
        val core = p.modules.first().id
        val other = p.api.createModule("other")
        val logout = p.unit("logout").id
        val s = p.api.createPipeline("Smoke", other, null)
        p.api.addFlowToScenario(s, p.unit("sign in").id)
        p.api.addFlowToScenario(s, logout)
        val c = p.api.createChain("Nightly", other)
        p.api.addPipelineToChain(c, s)

        // UsageEntry records logout's place in Smoke as position 1, after sign in at 0.
        val used = UsageFinder.forItems(setOf(logout), p.files(), p.chains())
        assertEquals(listOf(UsageEntry(s, "Smoke", "scenario", listOf(1))), used)
        assertEquals(listOf(c), UsageFinder.forPipelines(setOf(s), p.chains()).map { it.ref })
        // core's usages include Smoke, which lives in other but uses core's units. Nothing uses
        // other's units, so its list is empty.
        assertEquals(listOf("Smoke"), UsageFinder.forModule(core, p.items(), p.files(), p.chains()).map { it.name })
        assertTrue(UsageFinder.forModule(other, p.items(), p.files(), p.chains()).isEmpty())
        assertEquals("scenario \"Smoke\" and chain \"Nightly\"", UsageFinder.describe(used + UsageFinder.forPipelines(setOf(s), p.chains())))

        val sources = mapOf("a" to "x = 1\nhelper(2)\n", "lib" to "# shared\nfunction helper(n) {\n}\n", "self" to "function helper() {}\nhelper()\n")
        val index = AssetPathFilter.readPrefix(sources)
        val call = index.calls.single { it.flowId == "a" }
        assertEquals(SourceCall("a", "helper", 2), call)
        // The call resolves to every source that defines helper, with the line of each definition.
        assertEquals(listOf(CallHit("lib", 2), CallHit("self", 1)), CallResolver.resolve(call, sources, index))
        // A call made in the source that defines the function resolves to no hits.
        assertTrue(CallResolver.resolve(index.calls.single { it.flowId == "self" }, sources, index).isEmpty())
        // lib, which only defines a function, is expected to be excluded, and tapOn is expected
        // not to be tracked.
        assertTrue(AssetPathFilter.isExcluded(sources.getValue("lib")))
        assertFalse(AssetPathFilter.isTracked("tapOn"))
    }

    @Test
    fun assetRewritesReachUnitsAndInlineSteps() {
        val p = plainProject()
        p.onUnitStep(p.unit("logout").id, "tap(\"assets/b.png\")")
        assertEquals("tap(\"assets/b.png\")", File(root, "core/units/logout.ds").readText())
        File(root, ProjectStore.FILE_NAME).appendText(
            "scenario\ts9\t${p.modules.first().id}\t\tSmoke\t1\tNONE\t\nstep\ts9\tinline-1\t\tWait\tsee(\"assets/a.png\")\n")
        val q = Project.load(root)
        // KeyMatcher picks the inline step's key out of the scenario's steps, and exactly one
        // matches.
        val step = q.file("s9")!!.steps.filterKeys { KeyMatcher.matches(it) }.values.single()
        // Renaming and re-sourcing the inline step must survive a reload from disk.
        q.onInlineStep("s9", step.key, "Look", "see(\"assets/c.png\")")
        assertEquals("Look", Project.load(root).file("s9")!!.steps.getValue("inline-1").name)
        assertEquals("see(\"assets/c.png\")", Project.load(root).file("s9")!!.items.single().source)
    }

    @Test
    fun tagCommitTakesRemovedTagsOffEverything() {
        File(root, ProjectStore.FILE_NAME).writeText(
            "module\tm1\tcore\nscenario\ts1\tm1\t\tSmoke\t1\tNONE\tsmoke,ci\nchain\tc1\tm1\t\tNightly\tNONE\tci\nsuite\tt1\tAll\tci\n")
        val p = Project.load(root)
        val entries = TagNames.mergeTagEntries(p.tags, p.scenarios.map { it.tags() } + p.chains.map { it.tags() })
        assertEquals(listOf("smoke", "ci"), entries.map { it.name })
        // Only scenarios and chains are counted, so ci is used twice: once by s1 and once by c1.
        assertEquals(listOf(TagNames.TagCount("smoke", 1), TagNames.TagCount("ci", 2)), TagNames.countTags(p.scenarios.map { it.tags() } + p.chains.map { it.tags() }))
        // Committing with ci removed takes ci off the scenario, the chain and the suite, and keeps
        // smoke with its new description.
        p.config.onCommit(listOf(TagEntry("smoke", "quick", keepWhenUnused = true)), setOf("ci"))
        val q = Project.load(root)
        assertEquals(listOf("smoke"), q.file("s1")!!.tags())
        assertTrue(q.chain("c1")!!.tags().isEmpty() && q.projects.single().tags().isEmpty())
        assertEquals("quick", q.tags.single().description)
        // Normalising trims spaces, drops the #, lower-cases and joins words with a hyphen. A bare
        // # leaves nothing, so the result is null.
        assertEquals("release-1", TagNames.normalizeTagName(" #Release 1 "))
        assertNull(TagNames.normalizeTagName("#"))
    }

    @Test
    fun namesAreCheckedBeforeTheyBecomeFiles() {
        val p = plainProject()
        val core = p.modules.first().id
        // Module names are compared without case, so Core clashes with core.
        assertEquals("The project has a module with that name", EntryFormatter.formatLabel(p, "Core"))
        assertEquals("Type a name.", EntryFormatter.formatLabel(p, "  "))
        assertEquals("A name has no / or \\", EntryFormatter.formatUnitFolderName(p, core, null, "a/b"))
        assertEquals("There is a folder with that name here", EntryFormatter.formatUnitFolderName(p, core, null, "LOGIN"))
        val logout = p.unit("logout")
        // Renaming a unit to its current name is allowed.
        assertNull(EntryFormatter.formatCommandLabel(p, AssetLocator.FlowRename(logout.id, logout.name), "logout"))
        // "@home" is refused because @ comes before a letter, while mail@2x below passes because a
        // digit follows.
        assertNotNull(EntryFormatter.formatCommandLabel(p, AssetLocator.FlowRename(logout.id, logout.name), "@home"))
        assertTrue(NameValidator.isValid("mail@2x"))
        assertFalse(NameValidator.isValid("cost\$"))
        assertFalse(NameValidator.isValid("a\u0001"))
    }

    @Test
    fun flaggedUnitsMarkTheirFolders() {
        plainProject()
        // This project file lists only the login folder and a FLAGGED sign in unit. logout exists
        // only on disk and loads with status NONE.
        File(root, ProjectStore.FILE_NAME).writeText("module\tm1\tcore\nfolder\tf1\tm1\t\tlogin\t0\nunit\tu1\tm1\tf1\tsign in\tFLAGGED\n")
        val p = Project.load(root)
        assertEquals(StatusKind.FLAGGED, p.item("u1")!!.status)
        assertEquals(StatusKind.NONE, p.unit("logout").status)
        // The visible keys are the flagged unit and the folder that holds it.
        assertEquals(setOf("u1", "f1"), collectVisibleKeys(p))
    }
}
