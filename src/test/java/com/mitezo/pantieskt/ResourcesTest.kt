/*
 * Guards resource numbering and layouts. R$id, R$string and R$xml are Java source files under
 * src/main/java whose constants must match the ids the resources resolve to, and every layout must
 * inflate with AppTheme. Both tests open files by relative path, so they must run with the module
 * directory as the working directory.
 */
package com.mitezo.pantieskt

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import com.quadalio.sssupersense.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    /**
     * Parses a constant as written: "0x10" gives 16 and "42" gives 42. Going through Long lets a
     * hex value above Int.MAX_VALUE wrap to the negative Int the Java literal means; "0x80000000"
     * gives -2147483648.
     */
    private fun number(value: String) =
        if (value.startsWith("0x")) value.substring(2).toLong(16).toInt() else value.toInt()

    @Test
    fun pinnedNumbersNameTheSameResources() {
        // every field of the hand-kept R$id/R$string/R$xml.java that a res folder defines keeps its number
        val res = RuntimeEnvironment.getApplication().resources
        // Matches only single-line declarations whose value is one word; any other line is
        // skipped.
        val line = Regex("""^\s*public static final int (\w+)\s*=\s*(\w+)\s*;""")
        var checked = 0
        for (type in listOf("id", "string", "xml")) {
            File("src/main/java/com/quadalio/sssupersense/R\$$type.java").forEachLine { text ->
                val (name, value) = line.find(text)?.destructured ?: return@forEachLine
                // A name the loaded class does not have is skipped rather than failing.
                val fieldId = Class.forName("com.quadalio.sssupersense.R\$$type").fields.firstOrNull { it.name == name }
                    ?.getInt(null) ?: return@forEachLine
                // The number written in the file must equal the loaded field's value, and that id
                // must resolve to a resource with the same type and name.
                assertEquals("$type/$name", number(value), fieldId)
                assertEquals("$type/$name", res.getResourceTypeName(fieldId) + "/" + res.getResourceEntryName(fieldId))
                checked++
            }
        }
        // The lower bound fails the test if the path or the regex stops matching and the loop
        // checks nothing.
        assertTrue(checked > 500)
        // the raw numbers in WeekDataFragment
        assertEquals("layout", res.getResourceTypeName(2131492962))
        for (color in intArrayOf(2131099692, 2131099773, 2131099774, 2131099775)) {
            assertEquals("color", res.getResourceTypeName(color))
        }
        assertEquals("string/login_tip_title", "string/" + res.getResourceEntryName(2131820782))
    }

    @Test
    fun everyLayoutOfTheAppInflates() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val inflater = LayoutInflater.from(context)
        val files = File("src/main/res/layout").listFiles()!!
        // Same guard for layouts: an empty or wrong directory would otherwise pass with no checks.
        assertTrue(files.size > 50)
        // a layout holding a <fragment> needs its activity: the screen's own test inflates it
        for (name in files.filter { !it.readText().contains("<fragment") }.map { it.name.substringBefore('.') }) {
            // File names map to R.layout fields, so dialog_fragment_confirm2.xml maps to
            // R.layout.dialog_fragment_confirm2. A file with no matching field throws
            // NoSuchFieldException.
            val id = R.layout::class.java.getField(name).getInt(null)
            // Attaching to a FrameLayout gives the root layout params from a real parent. With
            // attach set to true, inflate returns the parent, so the check mainly proves inflation
            // did not throw.
            assertNotNull(name, inflater.inflate(id, FrameLayout(context), true))
        }
    }
}
