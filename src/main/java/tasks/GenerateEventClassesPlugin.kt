/*
 * Registers the generateEventClasses task lazily under the build group, so applying this plugin to
 * a project makes the generator available.
 */
package tasks

import org.gradle.api.Plugin
import org.gradle.api.Project

class GenerateEventClassesPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.tasks.register("generateEventClasses", GenerateEventClassesTask::class.java) {
            group = "build"
            description = "Generates event classes dynamically from JSON input."
        }
    }
}
