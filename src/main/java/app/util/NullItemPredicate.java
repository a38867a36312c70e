package app.util;

import org.apache.commons.net.ftp.FTPFile;

import java.util.Objects;
import java.util.function.Predicate;

public final class NullItemPredicate implements Predicate {
	@Override
	public final boolean test(Object obj) {
		// Matches null entries only; a non-null object that is not an FTPFile makes the cast
		// throw.
		return Objects.isNull((FTPFile)obj);
	}
}
