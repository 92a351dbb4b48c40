/*
 * Compile-time version name and integer version code for the app.
 */
package `in`.alvivia.live

object BuildConfigLite {
  const val VERSION = "1.1.0"
  const val CODE = 2
}
