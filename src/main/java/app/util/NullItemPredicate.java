package app.util;

import ftp.FtpFile;

import java.util.Objects;
import java.util.function.Predicate;

public final class NullItemPredicate implements Predicate {
	@Override
	public final boolean test(Object obj) {
		// Matches null entries only; a non-null object that is not an FtpFile makes the cast
		// throw.
		return Objects.isNull((FtpFile)obj);
	}
}
