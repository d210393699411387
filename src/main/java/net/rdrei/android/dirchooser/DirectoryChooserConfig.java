package net.rdrei.android.dirchooser;

import java.io.Serializable;

/** Where the folder chooser opens. */
public class DirectoryChooserConfig implements Serializable {
    final String initialDirectory;
    final boolean allowReadOnlyDirectory;

    private DirectoryChooserConfig(String initialDirectory, boolean allowReadOnlyDirectory) {
        this.initialDirectory = initialDirectory;
        this.allowReadOnlyDirectory = allowReadOnlyDirectory;
    }

    /** The chooser creates no folder, so the new folder's name and its editing are not kept. */
    public static DirectoryChooserConfig create(String newDirectoryName, String initialDirectory,
                                                boolean allowReadOnlyDirectory,
                                                boolean allowNewDirectoryNameModification) {
        return new DirectoryChooserConfig(initialDirectory, allowReadOnlyDirectory);
    }
}
