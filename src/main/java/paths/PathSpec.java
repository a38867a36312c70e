package paths;

import com.dropbox.core.util.LangUtil;
import com.dropbox.core.v2.fileproperties.PropertyGroup;
import com.dropbox.core.v2.files.WriteMode;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds a validated path together with a mode and further options.
 */
public abstract class PathSpec {

    /**
     * The path.
     */
    protected final String path;

    /**
     * The mode.
     */
    protected final WriteMode mode;

    protected final boolean enabled;

    /**
     * The date.
     */
    protected final Date date;

    protected final boolean reverse;

    /**
     * The property groups.
     */
    protected final List propertyGroups;

    protected final boolean verbose;

    public abstract static class Builder {

        /**
         * The path.
         */
        protected final String path;

        /**
         * The mode.
         */
        protected WriteMode mode;

        protected boolean enabled;

        /**
         * The date.
         */
        protected Date date;

        protected boolean reverse;

        /**
         * The property groups.
         */
        protected List propertyGroups;

        protected boolean verbose;

        /**
         * Initializes this.
         * @param path the path
         */
        protected Builder(String path) {
            if (path == null) {
                throw new IllegalArgumentException(
                        "Required value for 'path' is null"
                );
            }
            // The whole string must match one of three forms. The first is "/" followed by
            // anything, line breaks included. The second is "ns:" with digits and an optional
            // "/..." part without line breaks. The third is "id:" followed by anything but line
            // breaks. "ns:12/x" passes and "ns:/x" fails.
            if (!Pattern.matches("(/(.|[\\r\\n])*)|(ns:[0-9]+(/.*)?)|(id:.*)", path)) {
                throw new IllegalArgumentException(
                        "String 'path' does not match pattern"
                );
            }
            this.path = path;
            // Defaults until a setter changes them.
            mode = WriteMode.ADD;
            enabled = false;
            date = null;
            reverse = false;
            propertyGroups = null;
            verbose = false;
        }

        /**
         * Sets mode for this.
         * @param mode the mode, or null for the default mode
         * @return this
         */
        public Builder setMode(WriteMode mode) {
            if (mode != null) {
                this.mode = mode;
            } else {
                // null selects the default, so the mode is never null here.
                this.mode = WriteMode.ADD;
            }
            return this;
        }

    }

    /**
     * Initializes this.
     * @param path the path
     * @param mode the mode
     * @param enabled the first flag
     * @param date the date
     * @param reverse the second flag
     * @param propertyGroups the property groups, which must not contain null
     * @param verbose the third flag
     */
    public PathSpec(
            String path, WriteMode mode, boolean enabled, Date date, boolean reverse,
            List propertyGroups, boolean verbose) {
        if (path == null) {
            throw new IllegalArgumentException(
                    "Required value for 'path' is null"
            );
        }
        // Must match the Builder pattern exactly, or a path one side accepts could be refused by
        // the other.
        if (!Pattern.matches("(/(.|[\\r\\n])*)|(ns:[0-9]+(/.*)?)|(id:.*)", path)) {
            throw new IllegalArgumentException(
                    "String 'path' does not match pattern"
            );
        }
        this.path = path;
        // Unlike setMode, a null mode is rejected here rather than replaced by the default.
        if (mode == null) {
            throw new IllegalArgumentException(
                    "Required value for 'mode' is null"
            );
        }
        this.mode = mode;
        this.enabled = enabled;
        this.date = LangUtil.truncateMillis(date);
        this.reverse = reverse;
        // A null list is allowed; only items are checked. The list is stored as given, not copied.
        if (propertyGroups != null) {
            Iterator propertyGroupsIterator = propertyGroups.iterator();
            while (propertyGroupsIterator.hasNext()) {
                // An item that is not a PropertyGroup throws ClassCastException here.
                PropertyGroup propertyGroupsItem = (PropertyGroup)
                        propertyGroupsIterator.next();
                if (propertyGroupsItem == null) {
                    throw new IllegalArgumentException(
                            "An item in list 'propertyGroups' is null"
                    );
                }
            }
        }
        this.propertyGroups = propertyGroups;
        this.verbose = verbose;
    }

    /**
     * @return an overall hash code.
     */
    @Override
    public int hashCode() {
        // Null fields hash as 0, and the list contributes its own hash code.
        return Arrays.hashCode(new Object[]{
                path, mode, enabled, date, reverse, propertyGroups, verbose
        });
    }

}
