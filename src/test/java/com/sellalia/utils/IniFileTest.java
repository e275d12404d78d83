/*
 * Checks IniFile two ways: against every config asset the app ships, and against a small inline
 * text. For each asset, the test scans the raw text itself to find the expected value of one key,
 * then asks a fresh IniFile for that key. The inline text covers a byte-order mark, comment lines,
 * blank lines, a last line without CR LF, and the defaults given for a missing key or section.
 */
package com.sellalia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * IniFile as the program reads its configuration: lines end at CR, a key belongs to the section
 * above it, and what is missing gives the caller's default.
 */
@RunWith(RobolectricTestRunner.class)
public class IniFileTest {

    @Test
    public void everyShippedConfigReadsToItsLastSection() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // list("") names only the top level of the assets folder, so configs in subfolders are not
        // checked.
        for (String name : context.getAssets().list("")) {
            if (!name.endsWith(".cfg") && !name.endsWith(".ini")) {
                continue;
            }
            String text = new IniFile().readAsset(context, name);
            // After every CR LF pair is removed, any LF that is left belongs to a line ending in a
            // bare LF.
            assertFalse(name + " has a line not ended by CR LF", text.replace("\r\n", "").contains("\n"));
            String section = null;
            // Holds section, key and value. It is replaced only by a key line from a different
            // section, so it ends as the first key of the last section that has keys: for "[a] x=1
            // y=2 [b] z=3" it is {b, z, 3}.
            String[] firstKey = null;
            for (String line : text.split("\r\n")) {
                if (line.startsWith("[")) {
                    // The section name runs up to the first ']'.
                    section = line.substring(1, line.indexOf(']'));
                } else if (section != null && line.indexOf('=') > 0 && !line.startsWith(";")
                        && (firstKey == null || !firstKey[0].equals(section))) {
                    firstKey = new String[] {section, line.substring(0, line.indexOf('=')),
                            line.substring(line.indexOf('=') + 1)};
                }
            }
            assertEquals(name, firstKey[2], new IniFile(context, name).getValue(firstKey[0], firstKey[1], null));
        }
    }

    @Test
    public void sectionsKeysAndDefaults() {
        IniFile ini = new IniFile();
        // The first line is a comment that itself contains '=', so getting the default for it
        // shows that ';' lines are skipped.
        ini.parse("\uFEFF; comment=none\r\n[main]\r\nnum=2\r\nmenu1=首页,0\r\nurl=http://h/q?a=b\r\n\r\n[sub]\r\nnum=5");
        // The url value keeps its later '=' and '?', so a line is split only at its first '='.
        assertEquals("2|首页,0|http://h/q?a=b", ini.getValue("main", "num", "") + "|"
                + ini.getString("main", "menu1", "") + "|" + ini.getValue("main", "url", ""));
        assertEquals(5, ini.getInt("sub", "num", 0));
        // The key exists under main but not under sub, so each lookup stays inside its own
        // section.
        assertEquals("none", ini.getValue("sub", "menu1", "none"));
        // "menu" does not match "menu1": keys are matched whole, not by prefix.
        assertEquals("none", ini.getValue("main", "menu", "none"));
        assertEquals("none", ini.getValue("other", "num", "none"));
        assertEquals(9, ini.getInt("main", "missing", 9));
        // The value 5 reads as true.
        assertTrue(ini.getBoolean("sub", "num", false));
        assertTrue(ini.getBoolean("sub", "missing", true));
    }
}
