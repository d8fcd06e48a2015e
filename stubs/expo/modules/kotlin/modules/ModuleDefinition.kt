// Stand-in for Expo's module definition DSL (Expo can't be built here). It records what a module
// defines and lets the host call a function by name with JS-like values and run lifecycle blocks.
package expo.modules.kotlin.modules

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    var name: String? = null
        private set
    val events = mutableListOf<String>()
    private val hooks = mutableMapOf<String, () -> Unit>()

    @PublishedApi
    internal val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

    init {
        block()
    }

    fun Name(name: String) {
        this.name = name
    }

    fun Events(vararg names: String) {
        events += names
    }

    fun OnCreate(body: () -> Unit) = hooks.set("OnCreate", body)
    fun OnDestroy(body: () -> Unit) = hooks.set("OnDestroy", body)
    fun OnActivityEntersForeground(body: () -> Unit) = hooks.set("OnActivityEntersForeground", body)
    fun OnActivityEntersBackground(body: () -> Unit) = hooks.set("OnActivityEntersBackground", body)

    fun <R> Function(name: String, body: () -> R) = functions.set(name) { body() }

    fun <R> AsyncFunction(name: String, body: () -> R) = functions.set(name) { body() }

    // The forms with arguments are member extensions, so that Kotlin tries them only after the
    // member above: a lambda such as `{ true }` would fit both (as `it`).
    inline fun <R, reified P0> ModuleDefinition.AsyncFunction(name: String, crossinline body: (P0) -> R) =
        functions.set(name) { args -> body(arg(args, 0)) }

    inline fun <R, reified P0, reified P1> ModuleDefinition.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
        functions.set(name) { args -> body(arg(args, 0), arg(args, 1)) }

    /** The host's call from JS: a missing argument is undefined (null). AsyncFunctions run at once. */
    fun call(name: String, vararg args: Any?): Any? =
        (functions[name] ?: throw IllegalArgumentException("no function $name"))(args.toList())

    /** Runs a lifecycle block by its name, e.g. "OnCreate", if the module defines it. */
    fun run(hook: String) {
        hooks[hook]?.invoke()
    }

    @PublishedApi
    internal inline fun <reified T> arg(args: List<Any?>, index: Int): T {
        val type = typeOf<T>()
        return convert(args.getOrNull(index), (type.classifier as KClass<*>).javaObjectType, type.isMarkedNullable) as T
    }

    /** A JS value for a parameter of [type]: a Map becomes a Record by its @Field names. */
    @PublishedApi
    internal fun convert(value: Any?, type: Class<*>, nullable: Boolean): Any? {
        if (value == null) {
            require(nullable) { "null for a ${type.simpleName} parameter" }
            return null
        }
        if (value is Map<*, *> && Record::class.java.isAssignableFrom(type)) {
            val record = type.getDeclaredConstructor().newInstance()
            // Absent keys keep the field's default.
            for (field in type.declaredFields) {
                if (field.isAnnotationPresent(Field::class.java) && value.containsKey(field.name)) {
                    field.isAccessible = true
                    field.set(record, value[field.name])
                }
            }
            return record
        }
        return type.cast(value)
    }
}
