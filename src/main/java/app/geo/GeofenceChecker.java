/*
 * Tests whether a GeoJSON point lies in a shape parsed from text by recursing through feature
 * collections, features and multipolygons down to polygons. A position is inside a polygon when it
 * is in the first ring and in none of the later rings. Also packs USB vendor and product ids into
 * one sortable long, reads a whole reader into a string, and maps a content URI's file read-only
 * into memory.
 */
package app.geo;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * Static helpers: geofence tests on GeoJSON, USB vendor/product codes, reading and mapping files.
 */
public final class GeofenceChecker {

	public static boolean isInside(Point point, String geoJson) throws JSONException {
		return isPointInside(point, geoJson);
	}

	public static boolean isPointInside(Point point, String geoJson) throws JSONException {
		// GeoJSON.parse throws JSONException on malformed text, which propagates to the caller.
		return contains(GeoJSON.parse(geoJson), point.getPosition());
	}

	private static boolean contains(GeoJSONObject object, Position position) {
		if (object instanceof FeatureCollection) {
			for (Feature feature : ((FeatureCollection) object).getFeatures())
				if (contains(feature, position)) return true;
			return false;
		}
		if (object instanceof Feature)
			return contains(((Feature) object).getGeometry(), position);
		if (object instanceof MultiPolygon) {
			for (Polygon polygon : ((MultiPolygon) object).getPolygons())
				if (contains(polygon, position)) return true;
			return false;
		}
		// Any other geometry, such as a point or a line, and a polygon without rings both count as
		// outside.
		if (!(object instanceof Polygon) || ((Polygon) object).getRings().isEmpty())
			return false;
		// Inside the outer ring and outside every hole.
		List<com.cocoahero.android.geojson.Ring> rings = ((Polygon) object).getRings();
		if (!inRing(rings.get(0).getPositions(), position)) return false;
		for (int i = 1; i < rings.size(); i++)
			if (inRing(rings.get(i).getPositions(), position)) return false;
		return true;
	}

	private static boolean inRing(List<Position> ring, Position p) {
		boolean inside = false;
		// Ray casting: j trails i, starting at the last vertex, so every edge including the
		// closing one is tested once. For a unit square and p at (0.5, 0.5), only the two edges at
		// longitude 0 and 1 straddle p's latitude, and only the one at 1 lies east of p, so one
		// crossing gives inside.
		for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
			Position a = ring.get(i), b = ring.get(j);
			// The straddle test guarantees the two latitudes differ, so the division below never
			// divides by zero.
			if ((a.getLatitude() > p.getLatitude()) != (b.getLatitude() > p.getLatitude())
					&& p.getLongitude() < (b.getLongitude() - a.getLongitude()) * (p.getLatitude() - a.getLatitude()) / (b.getLatitude() - a.getLatitude()) + a.getLongitude())
				inside = !inside;
		}
		return inside;
	}

	public static long combine(int vendorId, int productId) {
		// The product id is masked to its low 32 bits so a negative value cannot sign-extend over
		// the vendor bits; vendor 0x1234 with product 0x5678 gives 0x0000123400005678.
		return ((long) vendorId << 32) | (productId & 0xffffffffL);
	}

	public static boolean matches(long[] codes, int vendorId, int productId) {
		// codes must be sorted ascending for binarySearch to give a defined answer.
		return Arrays.binarySearch(codes, combine(vendorId, productId)) >= 0;
	}

	public static String readText(BufferedReader reader) throws IOException {
		StringWriter out = new StringWriter();
		char[] buffer = new char[8192];
		for (int n; (n = reader.read(buffer)) >= 0; )
			out.write(buffer, 0, n);
		return out.toString();
	}

	public static MappedByteBuffer mapFile(Context context, Uri uri) {
		try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r", null)) {
			// The content resolver may return no descriptor, which is reported as null like a
			// failed open.
			if (pfd == null) return null;
			try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
				FileChannel channel = in.getChannel();
				// A mapping stays valid after its channel and descriptor are closed, so returning
				// it from inside both try blocks works.
				return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
			}
		} catch (IOException e) {
			return null;
		}
	}
}
