/*
 * The start (see README): runs the app under Robolectric, the Android host here, with AndroidHost
 * doing the phone's and React Native's part and the stand-in shoes, and plays a script given with
 * -Dscript=<file>. Each line is one of:
 *   BluetoothModule.<method> <JSON arguments...>   call that @ReactMethod, print what its promise gives
 *   bluetooth on | grant permissions | location on | location off
 *   position <latitude> <longitude> <accuracy>     the phone's current position
 *   shoe <address> <battery mV> <hex data, or - for none>   switch a shoe on
 *   fall <address>                                  that shoe reports a fall
 *   boot                                            send BOOT_COMPLETED
 *   wait <seconds>                                  move the app's clock on
 * Events the module emits and the foreground notification's text are printed as they come.
 */
package example.host

import java.io.File
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val script = System.getProperty("script") ?: error("name the script with -Dscript=<file>")
        val host = AndroidHost()
        host.print = { println(it) }
        host.startApp()
        File(script).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            val words = Regex("\"(?:[^\"\\\\]|\\\\.)*\"|\\S+").findAll(line).map { it.value }.toList()
            val args = words.drop(1).map { it.removeSurrounding("\"") }
            when {
                words[0].startsWith("BluetoothModule.") -> {
                    val values = words.drop(1).map { JSONTokener(it).nextValue() }.toTypedArray()
                    host.call(words[0].removePrefix("BluetoothModule."), *values)
                }
                line == "bluetooth on" -> host.bluetoothOn()
                line == "grant permissions" -> host.grantPermissions()
                line == "location on" || line == "location off" -> host.locationProviders(line == "location on")
                words[0] == "position" -> host.position(args[0].toDouble(), args[1].toDouble(), args[2].toFloat())
                words[0] == "shoe" -> host.switchOnShoe(args[0], args[1].toInt(), args[2].removePrefix("-"))
                words[0] == "fall" -> host.fall(args[0])
                line == "boot" -> host.boot()
                words[0] == "wait" -> host.waitSeconds(args[0].toDouble())
                else -> error("unknown script line: $line")
            }
        }
    }
}
