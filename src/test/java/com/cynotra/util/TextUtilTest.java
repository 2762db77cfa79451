/*
 * summarize keeps the text up to the first line break. If that is longer than thirty characters,
 * it cuts at the last space within the limit, or hard-cuts at thirty when there is no space.
 * titleChanged compares a title with that summary of the text. readFile ends each line with the
 * platform line separator and throws FileNotFoundException for a missing file.
 */
package com.cynotra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TextUtilTest {

	@Test
	public void summarizeTakesTheFirstLineCutAtAWordWithinThirtyCharacters() {
		// Both \r\n and \n count as line breaks, and the \r is dropped.
		assertEquals("Shopping", TextUtil.summarize("Shopping\r\nmilk\neggs"));
		// "the" ends at character 29. "limit" would pass 30, so the cut falls before it and the
		// trailing space is dropped.
		assertEquals("A title that runs on past the", TextUtil.summarize("A title that runs on past the limit of thirty"));
		// The 33 characters hold no space, so the first 30 are kept.
		assertEquals("abcdefghijabcdefghijabcdefghij", TextUtil.summarize("abcdefghijabcdefghijabcdefghijklm"));
		// Text made only of line breaks comes back unchanged.
		assertEquals("\n\n", TextUtil.summarize("\n\n"));
	}

	@Test
	public void titleChangedComparesWithTheCutText() {
		assertFalse(TextUtil.titleChanged("Shopping", "Shopping"));
		// "Shopping\nmilk" summarizes to "Shopping", so the title counts as unchanged; "Shop"
		// differs from it.
		assertFalse(TextUtil.titleChanged("Shopping\nmilk", "Shopping"));
		assertTrue(TextUtil.titleChanged("Shopping\nmilk", "Shop"));
	}

	@Test
	public void readFileEndsEveryLineWithTheSystemSeparator() throws Exception {
		File file = File.createTempFile("note", ".txt");
		// The CRLF input must come back with the system separator after every line, including the
		// last, which had none.
		Files.write(file.toPath(), "first\r\nsecond".getBytes("UTF-8"));
		String sep = System.getProperty("line.separator");
		assertEquals("first" + sep + "second" + sep, TextUtil.readFile(file));
		file.delete();
	}

	@Test(expected = java.io.FileNotFoundException.class)
	public void readFileThrowsForAMissingFile() throws Exception {
		TextUtil.readFile(new File("/no/such/file.txt"));
	}
}
