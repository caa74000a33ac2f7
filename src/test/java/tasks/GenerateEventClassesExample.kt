package tasks

import java.io.File
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does what Gradle and a build script do: applies the plugin, sets the task's inputs and runs it.
 * Arguments: the JSON file, then the output folder.
 */
fun main(args: Array<String>) {
    val project = ProjectBuilder.builder().build()
    project.pluginManager.apply(GenerateEventClassesPlugin::class.java)
    val task = project.tasks.getByName("generateEventClasses") as GenerateEventClassesTask
    task.jsonResponse.set(File(args[0]).readText())
    task.outputDir.set(File(args[1]))
    task.actions.forEach { it.execute(task) }
}
