package com.cynotra.notepad.activity;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose names end with the given extension, such as ".txt".
 */
final class FileExtensionFilter implements FilenameFilter {
    private final String extension;

    /**
     * @param notes the screen listing the files; the filter needs nothing from it
     * @param extension the ending, dot included, that accepted names carry
     */
    FileExtensionFilter(final ExportImportNotes notes, final String extension) {
        this.extension = extension;
    }

    @Override
    public boolean accept(final File dir, final String name) {
        return name.endsWith(extension);
    }
}
