// Stand-in for Expo's records (Expo can't be built here): a Record is built from a JS object,
// each @Field from the key of its name.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
