package app.files;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts plain files whose name ends with the given suffix, such as ".jpg".
 */
public class JpgFilter implements FileFilter {

    private final String suffix;

    public JpgFilter(final String suffix) {
        this.suffix = suffix;
    }

    @Override
    public boolean accept(final File file) {
        return file.isFile() && file.getName().endsWith(suffix);
    }
}
