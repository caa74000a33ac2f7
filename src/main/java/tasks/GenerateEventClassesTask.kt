/*
 * Turns a JSON string of event definitions into Kotlin source, writing one generated object per
 * definition into the output directory. The task action parses the JSON and walks
 * data.definitions. For each definition it builds a top-level object with constants from its
 * primitive fields and tags, a nested Properties object, and per-property SubProperty objects.
 * getValidatedField supplies the required names and getKotlinType picks each constant's declared
 * type. Any failure is printed and rethrown.
 */
package tasks

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.asClassName
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

abstract class GenerateEventClassesTask : DefaultTask() {
    /**
     * Gradle treats the JSON text as a task input, so changing it makes the task rerun instead of
     * counting as up to date.
     */
    @get:Input
    abstract val jsonResponse: Property<String>

    /**
     * Root for the generated sources; KotlinPoet places each file under an events subdirectory of
     * it.
     */
    @get:OutputDirectory
    abstract val outputDir: Property<File>

    @TaskAction
    fun generate() {
        println("Starting the generateEventClasses task...")

        val packageName = "events"
        val gson = Gson()

        try {
            val jsonObject = gson.fromJson(jsonResponse.get(), JsonElement::class.java).asJsonObject

            // The expected shape is {"data": {"definitions": [...]}}; a missing level or a
            // non-array definitions value ends the task here, before any file is written.
            val definitions = jsonObject["data"]?.asJsonObject?.get("definitions")?.asJsonArray
                ?: throw IllegalArgumentException("Definitions array is missing or not valid.")

            for (definitionElement in definitions) {
                val definition = definitionElement.asJsonObject
                val name = getValidatedField(definition, "name")
                // Only the first character changes, so "userSignedUp" becomes the object
                // UserSignedUp.
                val className = name.replaceFirstChar { it.uppercase() }

                val classBuilder = TypeSpec.objectBuilder(className)
                    .addKdoc("Generated class for $name")

                // Each top-level field, including name itself, becomes a constant named by its
                // uppercased key. Arrays other than tags, objects such as properties, and JSON
                // nulls match neither branch and are skipped.
                definition.entrySet().forEach { (key, value) ->
                    if (key == "tags" && value.isJsonArray) {
                        // One %S placeholder per tag makes KotlinPoet quote and escape each
                        // string, so ["a","b"] yields listOf("a", "b").
                        val tags = value.asJsonArray.map { it.asString }
                        classBuilder.addProperty(
                            PropertySpec
                                .builder(key.uppercase(), List::class.asClassName().parameterizedBy(String::class.asClassName()))
                                .initializer("listOf(${tags.joinToString(", ") { "%S" }})", *tags.toTypedArray())
                                .build()
                        )
                    } else if (value.isJsonPrimitive) {
                        // Strings use %S so they are emitted quoted. Numbers and booleans use %L,
                        // so their raw text, such as 42 or true, becomes a literal of the type
                        // getKotlinType chose.
                        classBuilder.addProperty(
                            PropertySpec.builder(key.uppercase(), getKotlinType(value))
                                .initializer(
                                    if (getKotlinType(value) == String::class.asClassName()) "%S" else "%L",
                                    value.asString
                                )
                                .addModifiers(KModifier.CONST)
                                .build()
                        )
                    }
                }

                // A missing or null properties field produces no Properties object.
                if (definition.has("properties") && !definition["properties"].isJsonNull) {
                    val properties = definition["properties"].asJsonArray
                    val propertiesClassBuilder = TypeSpec.objectBuilder("Properties")
                        .addKdoc("Properties for $name")

                    for (propertyElement in properties) {
                        val property = propertyElement.asJsonObject
                        // The value keeps the name as the definition gives it, e.g. "userId"
                        // gives USERID = "userId".
                        val propertyName = getValidatedField(property, "name").uppercase()
                        propertiesClassBuilder.addProperty(
                            PropertySpec.builder(propertyName, String::class.asClassName())
                                .initializer("%S", property["name"].asString)
                                .addModifiers(KModifier.CONST)
                                .build()
                        )

                        // Sub-properties are grouped per parent: a property "device" with
                        // sub_properties yields Properties.DeviceSubProperty, with one constant
                        // per entry.
                        if (property.has("sub_properties") && !property["sub_properties"].isJsonNull) {
                            val subProperties = property["sub_properties"].asJsonArray
                            val subPropertiesClassBuilder = TypeSpec.objectBuilder("${getValidatedField(property, "name").replaceFirstChar { it.uppercase() }}SubProperty")
                                .addKdoc("Sub-properties for ${property["name"].asString}")

                            for (subPropertyElement in subProperties) {
                                val subProperty = subPropertyElement.asJsonObject

                                val subPropertyName = getValidatedField(subProperty, "name").uppercase()
                                subPropertiesClassBuilder.addProperty(
                                    PropertySpec.builder(subPropertyName, String::class.asClassName())
                                        .initializer("%S", subProperty["name"].asString)
                                        .addModifiers(KModifier.CONST)
                                        .build()
                                )
                            }

                            propertiesClassBuilder.addType(subPropertiesClassBuilder.build())
                        }
                    }

                    classBuilder.addType(propertiesClassBuilder.build())
                }

                // The file is named after the object, so each definition lands in its own file,
                // events/ClassName.kt. Files from earlier definitions stay written if a later one
                // fails.
                FileSpec.builder(packageName, className)
                    .addType(classBuilder.build())
                    .build()
                    .writeTo(outputDir.get())
            }
        } catch (e: Exception) {
            println("Error generating classes: ${e.message}")
            // Rethrowing after the print lets Gradle mark the task as failed.
            throw e
        }
    }

    /**
     * Requires the field to be present and not JSON null, then returns its string form.
     */
    private fun getValidatedField(jsonElement: JsonObject, fieldName: String): String {
        if (!jsonElement.has(fieldName) || jsonElement[fieldName].isJsonNull) {
            throw IllegalArgumentException("Missing or null field: `$fieldName`. Please correct it in the dashboard.")
        }
        return jsonElement[fieldName].asString
    }

    private fun getKotlinType(jsonElement: JsonElement): ClassName {
        if (!jsonElement.isJsonPrimitive) {
            return Any::class.asClassName()
        }

        val primitive = jsonElement.asJsonPrimitive
        return when {
            primitive.isString -> String::class.asClassName()
            primitive.isNumber -> {
                val numberValue = primitive.asNumber
                when {
                    // Decimal detection uses the number's text, so 3.5 becomes Double.
                    numberValue.toString().contains(".") -> Double::class.asClassName() // Use Double for decimal values
                    // Whole numbers in the Int range, such as 42, become Int; larger ones, such as
                    // 3000000000, fall through to Long.
                    numberValue.toLong() <= Int.MAX_VALUE && numberValue.toLong() >= Int.MIN_VALUE -> Int::class.asClassName()
                    else -> Long::class.asClassName()
                }
            }
            primitive.isBoolean -> Boolean::class.asClassName()
            else -> Any::class.asClassName()
        }
    }
}
