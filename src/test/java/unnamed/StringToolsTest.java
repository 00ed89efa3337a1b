/*
 * Checks that formatSize keeps counts below 1024 in bytes and otherwise divides by 1024 until the
 * value is below 1024, with one decimal.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringToolsTest {

    @Test
    public void formatSizeTakesTheLargestUnitBelowTheCount() {
        assertEquals("0 B", StringTools.formatSize(0));
        assertEquals("1023 B", StringTools.formatSize(1023));
        assertEquals("1.0 KB", StringTools.formatSize(1024));
        assertEquals("1023.0 KB", StringTools.formatSize(1023 * 1024));
        // 1536 × 1024 bytes is 1536 KB; one more division by 1024 gives 1.5 MB.
        assertEquals("1.5 MB", StringTools.formatSize(1536L * 1024));
        // 2 << 30 bytes divided by 1024 three times gives 2.0 GB.
        assertEquals("2.0 GB", StringTools.formatSize(2L << 30));
    }
}
