/*
 * Tests the plugin through Gradle's ProjectBuilder: each test builds a fresh project in a JUnit
 * temp folder, applies the plugin and fetches the registered task. The generate helper sets the
 * JSON input and output folder, runs the task's actions directly and returns the events subfolder
 * holding the generated files. The tests check the task's registration details, the text generated
 * from a fixture, and the error messages for bad JSON.
 */
package tasks

import java.io.File
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class GenerateEventClassesPluginTest {
    /**
     * JUnit supplies a new temporary directory for each test; it serves as both the project folder
     * and the output root.
     */
    @TempDir
    lateinit var tempDir: File

    private fun project(): Project = ProjectBuilder.builder().withProjectDir(tempDir).build()
        .also { it.pluginManager.apply(GenerateEventClassesPlugin::class.java) }

    // Runs the task as Gradle would, with the JSON and output folder a build script sets.
    private fun generate(json: String): File {
        val task = project().tasks.getByName("generateEventClasses") as GenerateEventClassesTask
        task.jsonResponse.set(json)
        task.outputDir.set(File(tempDir, "out"))
        // Running the actions directly runs the task body without Gradle's execution machinery.
        task.actions.forEach { it.execute(task) }
        return File(tempDir, "out/events")
    }

    @Test
    fun `applying the plugin registers the task`() {
        val task = project().tasks.getByName("generateEventClasses")
        assertTrue(task is GenerateEventClassesTask)
        assertEquals("build", task.group)
        assertEquals("Generates event classes dynamically from JSON input.", task.description)
    }

    @Test
    fun `writes one object per definition`() {
        // A missing fixture resource fails the test at the `!!`.
        val events = generate(javaClass.getResource("/events.json")!!.readText())
        val login = File(events, "UserLogin.kt").readText()
        // These are substring checks, so order and surrounding text don't matter; 3000000000 is
        // above Int's 2147483647 maximum, hence the expected Long.
        listOf(
            "object UserLogin",
            "const val NAME: String = \"userLogin\"",
            "const val CATEGORY: String = \"auth\"",
            "const val VERSION: Int = 3",
            "const val MAXSESSIONS: Long = 3000000000",
            "const val SAMPLERATE: Double = 0.5",
            "const val ENABLED: Boolean = true",
            "val TAGS: List<String> = listOf(\"auth\", \"login\")",
            "object Properties",
            "const val USERID: String = \"userId\"",
            "object DeviceSubProperty",
            "const val OS: String = \"os\"",
        ).forEach { assertTrue(it in login, "missing: $it\n$login") }
        assertTrue("object AppOpened" in File(events, "AppOpened.kt").readText())
    }

    @Test
    fun `rejects JSON without definitions or names`() {
        assertEquals(
            "Definitions array is missing or not valid.",
            assertThrows<IllegalArgumentException> { generate("""{"data": {}}""") }.message
        )
        // These cover a definition with no name and a property whose name is null; only the
        // message prefix is compared.
        listOf(
            """{"data": {"definitions": [{"tags": []}]}}""",
            """{"data": {"definitions": [{"name": "a", "properties": [{"name": null}]}]}}""",
        ).forEach { json ->
            val error = assertThrows<IllegalArgumentException> { generate(json) }
            assertTrue(error.message!!.startsWith("Missing or null field: `name`"), error.message)
        }
    }
}
