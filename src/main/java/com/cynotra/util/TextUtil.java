package com.cynotra.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import lombok.SneakyThrows;

public final class TextUtil {
	
	private static String newline = "\n";
	
	/**
	 * 
	 * @param text - {@link String} text
	 * @return {@link String} contains first line of text with <br />max 30 chars.
	 */
	public static String summarize(String text) {
		// Splits on CRLF, CR or LF. A text made only of line breaks yields no elements and is kept
		// whole.
		String[] lines = text.split("\r\n|\r|\n");
		if (lines.length > 0) text = lines[0];
		int len = text.length();
		String noteTitle = text.substring(0, Math.min(30, len));
		// Longer titles are cut back to the last space. For example, 35 characters with a space at
		// index 20 give 20 characters, while a space at index 0 keeps all 30.
		if (len > 30) {
			int lastSpace = noteTitle.lastIndexOf(' ');
			if (lastSpace > 0) noteTitle = noteTitle.substring(0, lastSpace);
		}
		return noteTitle;
	}
	
	/**
	 * Checks if title of note were changed
	 * @param text
	 * @param summary
	 * @return <b>true</b> if summary differ from first line of text, otherwise - <b>false</b>
	 */
	public static boolean titleChanged(String text, String summary) {
		// As in summarize, only the first line is compared.
		String[] lines = text.split("\r\n|\r|\n");
		if (lines.length > 0) text = lines[0];
		int len = text.length();
		String noteTitle = text.substring(0, Math.min(30, len));
		if (len > 30) {
			int lastSpace = noteTitle.lastIndexOf(' ');
			if (lastSpace > 0) noteTitle = noteTitle.substring(0, lastSpace);
		}
		return !noteTitle.equals(summary);
	}
	
	/**
	 * Joins two texts with a new line character when mergeFlag is 1
	 * @param textA {@link String}
	 * @param textB {@link CharSequence}
	 * @return <code>textA + separator + textB</code> if mergeFlag is 1, textB is not "NOT_SET"
	 * and textA is not empty, otherwise <code>textB</code>
	 */
	public static String joinWithSeparator(String textA, CharSequence textB, int mergeFlag) {
		CharSequence textBmod = textB;
		// A null textB counts as empty, so the result is never null. textA is read only when
		// mergeFlag is 1 and textB is not "NOT_SET".
		if (textBmod == null) textBmod = "";
		if (mergeFlag == 1) { 
			if (!textBmod.toString().equals("NOT_SET") && textA.length() > 0) {
				textBmod = textA + newline + textBmod;
			}
		}
		return textBmod.toString();
	}
	
	/**
	 * Returns first line of text. 
	 * If there's only one line, summarize() method will be called.
	 */
	public static String firstLine(CharSequence text) {
		String input = text.toString();
		// Only LF is searched here, so a CR before it stays at the end of the returned line.
		int separator = input.indexOf(newline);
		String result;
		if (separator != -1) {
			result = new String(input.substring(0, separator));
		} else {
			result = summarize(input);
		}
		return result;
	}
	
	/**
	 * Returns all except of first line of text.
	 * If there's only one line, the whole text is returned.
	 */
	public static String remainingLines(CharSequence text) {
		String input = text.toString();
		String result = input;
		int separator = input.indexOf(newline);
		if (separator != -1) {
			result = new String(input.substring(separator + 1));
		}
		return result; 
	}
	
	/**
	 * 
	 * @param fileObj
	 * @return {@link String} text from txt file
	 */
	@SneakyThrows
	public static String readFile(File fileObj) throws IOException {
		StringBuilder textJustRead = new StringBuilder();
		try {
			BufferedReader textReader = new BufferedReader(new FileReader(fileObj));
			try {
				String line = null;
				while ((line = textReader.readLine()) != null) {
					textJustRead.append(line);
					// Every line, the last included, gets the platform separator, so endings are
					// normalised and the result ends with one.
					textJustRead.append(System.getProperty("line.separator"));
				}
			} finally {
				textReader.close();
			}
		} catch (IOException ioe) {
			throw ioe;
		}
		return textJustRead.toString();
	}

}
