/*
 * An immutable snapshot of one location fix. Time, latitude and longitude are always set;
 * provider, accuracy, altitude, bearing and speed are null when absent. Points are built from a
 * Location or read from a binary stream in the layout that write produces, and toLocation turns
 * one back into a Location. Ordering compares only time, while equals and hashCode use every
 * field. The static helpers sum GeoPoint2 distances between consecutive points of a list.
 */
package app.clock;

import android.location.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import geo.GeoPoint2;

public class TrackPoint implements Comparable {
	private final long time;
	private final double latitude;
	private final double longitude;
	private final String provider;
	/**
	 * Boxed types keep absence apart from a value of zero.
	 */
	private final Float accuracy;
	private final Double altitude;
	private final Float bearing;
	private final Float speed;

	public TrackPoint(Location location) {
		time = location.getTime();
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		provider = location.getProvider();
		// Each optional value is read only when its has* flag is set, so a missing value becomes
		// null rather than the getter's default.
		accuracy = location.hasAccuracy() ? location.getAccuracy() : null;
		altitude = location.hasAltitude() ? location.getAltitude() : null;
		bearing = location.hasBearing() ? location.getBearing() : null;
		speed = location.hasSpeed() ? location.getSpeed() : null;
	}

	/**
	 * Must read in exactly the order write emits. Changing one side without the other misreads
	 * every later field. A stream that ends mid-record throws EOFException.
	 */
	TrackPoint(DataInputStream input) throws IOException {
		time = input.readLong();
		latitude = input.readDouble();
		longitude = input.readDouble();
		provider = input.readBoolean() ? input.readUTF() : null;
		accuracy = input.readBoolean() ? input.readFloat() : null;
		altitude = input.readBoolean() ? input.readDouble() : null;
		bearing = input.readBoolean() ? input.readFloat() : null;
		speed = input.readBoolean() ? input.readFloat() : null;
	}

	/**
	 * Converts the mile total at 1609.344 metres per mile, e.g. 2.5 miles give 4023.36 m.
	 */
	public static double totalDistanceMetres(List points) {
		return totalDistanceMiles(points) * 1609.344;
	}

	/**
	 * Sums distances between neighbours in list order, not time order: points A, B, C give d(A,B)
	 * + d(B,C). An empty or one-point list gives 0. Every element must be a TrackPoint.
	 */
	public static double totalDistanceMiles(List points) {
		GeoPoint2 lastPoint = null;
		double total = 0.0;
		for (Object pointObj : points) {
			TrackPoint point = (TrackPoint) pointObj;
			GeoPoint2 currentPoint = new GeoPoint2(point.getLatitude(), point.getLongitude());
			if (lastPoint != null) {
				total += GeoPoint2.distanceMiles(lastPoint, currentPoint);
			}
			lastPoint = currentPoint;
		}
		return total;
	}

	/**
	 * Record layout: long time, double latitude, double longitude, then five optional fields, each
	 * a presence boolean followed by the value only when true. A point with no optional fields
	 * takes 8 + 8 + 8 + 5 = 29 bytes.
	 */
	public void write(DataOutputStream output) throws IOException {
		output.writeLong(time);
		output.writeDouble(latitude);
		output.writeDouble(longitude);
		if (provider != null) {
			output.writeBoolean(true);
			// writeUTF stores a two-byte length, so a provider longer than 65535 encoded bytes
			// throws UTFDataFormatException.
			output.writeUTF(provider);
		} else {
			output.writeBoolean(false);
		}
		if (accuracy != null) {
			output.writeBoolean(true);
			output.writeFloat(accuracy);
		} else {
			output.writeBoolean(false);
		}
		if (altitude != null) {
			output.writeBoolean(true);
			output.writeDouble(altitude);
		} else {
			output.writeBoolean(false);
		}
		if (bearing != null) {
			output.writeBoolean(true);
			output.writeFloat(bearing);
		} else {
			output.writeBoolean(false);
		}
		if (speed != null) {
			output.writeBoolean(true);
			output.writeFloat(speed);
		} else {
			output.writeBoolean(false);
		}
	}

	/**
	 * Only timestamps count, so two different points with the same time compare as 0 even though
	 * equals is false; a sorted set keeps just one of them.
	 */
	public int compareTime(TrackPoint other) {
		return Long.compare(time, other.time);
	}

	/**
	 * Raw Comparable: an argument that is not a TrackPoint throws ClassCastException.
	 */
	@Override
	public int compareTo(Object other) {
		return compareTime((TrackPoint) other);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (getClass() != other.getClass()) {
			return false;
		}
		TrackPoint point = (TrackPoint) other;
		if (accuracy == null) {
			if (point.accuracy != null) {
				return false;
			}
		} else if (!accuracy.equals(point.accuracy)) {
			return false;
		}
		if (altitude == null) {
			if (point.altitude != null) {
				return false;
			}
		} else if (!altitude.equals(point.altitude)) {
			return false;
		}
		if (bearing == null) {
			if (point.bearing != null) {
				return false;
			}
		} else if (!bearing.equals(point.bearing)) {
			return false;
		}
		// Coordinates compare by bit pattern, so NaN equals NaN and 0.0 differs from -0.0.
		// hashCode hashes the same bits, which keeps the two methods consistent.
		if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(point.latitude)) {
			return false;
		}
		if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(point.longitude)) {
			return false;
		}
		if (provider == null) {
			if (point.provider != null) {
				return false;
			}
		} else if (!provider.equals(point.provider)) {
			return false;
		}
		if (speed == null) {
			if (point.speed != null) {
				return false;
			}
		} else if (!speed.equals(point.speed)) {
			return false;
		}
		return time == point.time;
	}

	public Double getAltitude() {
		return altitude;
	}

	String getProvider() {
		return provider;
	}

	Float getSpeed() {
		return speed;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public long getTime() {
		return time;
	}

	@Override
	public int hashCode() {
		// A 31-multiplier hash over the same fields equals compares; each long is folded to an int
		// by XORing its high and low halves.
		final int hashPrime = 31;
		int hash = 1;
		hash = hashPrime * hash + ((accuracy == null) ? 0 : accuracy.hashCode());
		hash = hashPrime * hash + ((altitude == null) ? 0 : altitude.hashCode());
		hash = hashPrime * hash + ((bearing == null) ? 0 : bearing.hashCode());
		long latitudeBits = Double.doubleToLongBits(latitude);
		hash = hashPrime * hash + (int) (latitudeBits ^ (latitudeBits >>> 32));
		long longitudeBits = Double.doubleToLongBits(longitude);
		hash = hashPrime * hash + (int) (longitudeBits ^ (longitudeBits >>> 32));
		hash = hashPrime * hash + ((provider == null) ? 0 : provider.hashCode());
		hash = hashPrime * hash + ((speed == null) ? 0 : speed.hashCode());
		return hashPrime * hash + (int) (time ^ (time >>> 32));
	}

	public Location toLocation() {
		// Optional values are set only when present, leaving the Location's has* flags false for
		// absent ones.
		Location location = new Location(provider);
		location.setTime(time);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		if (accuracy != null) {
			location.setAccuracy(accuracy);
		}
		if (altitude != null) {
			location.setAltitude(altitude);
		}
		if (bearing != null) {
			location.setBearing(bearing);
		}
		if (speed != null) {
			location.setSpeed(speed);
		}
		return location;
	}

	Float getAccuracy() {
		return accuracy;
	}

	Float getBearing() {
		return bearing;
	}
}
