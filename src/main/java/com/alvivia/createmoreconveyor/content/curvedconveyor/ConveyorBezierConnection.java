package com.alvivia.createmoreconveyor.content.curvedconveyor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Represents a cubic Bezier curve connection between two curved conveyor blocks.
 * <p>
 * Each connection is defined by:
 * <ul>
 *   <li>Two endpoint positions (posA, posB)</li>
 *   <li>Two control handles (handleA, handleB) that shape the curve</li>
 * </ul>
 * <p>
 * The curve is a standard cubic Bezier with control points:
 * P0=start, P1=start+handleA, P2=end+handleB, P3=end
 */
public class ConveyorBezierConnection {

	// === Serialized data (saved to NBT) ===
	private final BlockPos posA;
	private final BlockPos posB;
	private final Vec3 handleA;
	private final Vec3 handleB;

	/**
	 * Optional dye color for this connection.
	 */
	@Nullable
	private DyeColor dyeColor;

	// === Cached computed data ===
	private transient Vec3 p0, p1, p2, p3;
	/**
	 * -1 and null mark "not computed". Any getter finding its field unset runs computeRuntime,
	 * which refills every cache at once.
	 */
	private transient double length = -1;
	private transient float[] stepLUT;
	private transient int segmentCount = -1;
	private transient AABB bounds;

	// === Baked position/tangent/normal arrays ===
	private transient Vec3[] bakedPositions;
	private transient Vec3[] bakedTangents;
	private transient Vec3[] bakedNormals;

	/**
	 * Creates a new connection with computed control points.
	 *
	 * @param posA    Start position
	 * @param posB    End position
	 * @param handleA Tangent handle at start (offset from the start block center)
	 * @param handleB Tangent handle at end (offset from the end block center)
	 * @param dyeColor Optional dye color for this connection, may be null
	 */
	public ConveyorBezierConnection(BlockPos posA, BlockPos posB, Vec3 handleA, Vec3 handleB, @Nullable DyeColor dyeColor) {
		this.posA = posA;
		this.posB = posB;
		this.handleA = handleA;
		this.handleB = handleB;
		this.dyeColor = dyeColor;
		// Control points are set only here; positions and handles are final, so they never change
		// afterwards.
		computeControlPoints();
	}

	/**
	 * Computes the four Bezier control points from positions and handles.
	 */
	private void computeControlPoints() {
		// Endpoints are block centers, so handles are offsets from the center: posA (0,0,0) with
		// handleA (2,0,0) puts P1 at (2.5,0.5,0.5).
		p0 = Vec3.m_82512_(posA);
		p3 = Vec3.m_82512_(posB);
		p1 = p0.m_82549_(handleA);
		p2 = p3.m_82549_(handleB);
	}

	/**
	 * Gets the position on the curve at parameter t.
	 *
	 * @param t Parameter from 0.0 (start) to 1.0 (end)
	 * @return World position on the curve
	 */
	public Vec3 getPosition(double t) {
		// Bernstein form of the cubic: t=0 gives P0 and t=1 gives P3. t is not clamped, so values
		// outside 0..1 extrapolate.
		double u = 1.0 - t;
		double u2 = u * u;
		double u3 = u2 * u;
		double t2 = t * t;
		double t3 = t2 * t;

		return new Vec3(
			u3 * p0.f_82479_ + 3 * u2 * t * p1.f_82479_ + 3 * u * t2 * p2.f_82479_ + t3 * p3.f_82479_,
			u3 * p0.f_82480_ + 3 * u2 * t * p1.f_82480_ + 3 * u * t2 * p2.f_82480_ + t3 * p3.f_82480_,
			u3 * p0.f_82481_ + 3 * u2 * t * p1.f_82481_ + 3 * u * t2 * p2.f_82481_ + t3 * p3.f_82481_
		);
	}

	/**
	 * Gets the tangent direction on the curve at parameter t (not normalized).
	 *
	 * @param t Parameter from 0.0 (start) to 1.0 (end)
	 * @return Tangent vector (derivative of position)
	 */
	public Vec3 getTangent(double t) {
		double u = 1.0 - t;
		double u2 = u * u;
		double t2 = t * t;

		// The derivative is 3 times a quadratic over consecutive control-point differences. At t=0
		// it equals 3*handleA, so a longer handle means a faster start.
		Vec3 d0 = p1.m_82546_(p0);
		Vec3 d1 = p2.m_82546_(p1);
		Vec3 d2 = p3.m_82546_(p2);

		return new Vec3(
			3 * (u2 * d0.f_82479_ + 2 * u * t * d1.f_82479_ + t2 * d2.f_82479_),
			3 * (u2 * d0.f_82480_ + 2 * u * t * d1.f_82480_ + t2 * d2.f_82480_),
			3 * (u2 * d0.f_82481_ + 2 * u * t * d1.f_82481_ + t2 * d2.f_82481_)
		);
	}

	/**
	 * Gets the normal direction (perpendicular to the tangent, derived from the world up axis).
	 *
	 * @param t Parameter from 0.0 (start) to 1.0 (end)
	 * @return Normal vector perpendicular to tangent
	 */
	public Vec3 getNormal(double t) {
		Vec3 tangent = getTangent(t).m_82541_();
		Vec3 up = new Vec3(0, 1, 0);

		// If tangent is nearly vertical, use a different reference
		if (Math.abs(tangent.m_82526_(up)) > 0.99) {
			up = new Vec3(1, 0, 0);
		}

		// right = tangent x up, then normal = right x tangent. For a tangent along X this gives
		// right (0,0,1) and normal (0,1,0), the perpendicular nearest to up.
		Vec3 right = tangent.m_82537_(up).m_82541_();
		return right.m_82537_(tangent).m_82541_();
	}

	/**
	 * Gets the arc length of the curve.
	 * Computed by sampling the curve at high resolution.
	 *
	 * @return Arc length in blocks
	 */
	public double getLength() {
		if (this.length < 0) {
			computeRuntime();
		}
		return this.length;
	}

	/**
	 * Gets the number of segments used for discretization.
	 * Roughly 2 segments per block of length.
	 *
	 * @return Number of segments (minimum 2)
	 */
	public int getSegmentCount() {
		if (this.segmentCount < 0) {
			computeRuntime();
		}
		return this.segmentCount;
	}

	/**
	 * Gets the Look-Up-Table mapping from uniform step to curve parameter t.
	 * LUT[0] = 0.0, LUT[segments] = 1.0
	 *
	 * @return Array of t values for each discretization step
	 */
	public float[] getStepLUT() {
		if (this.stepLUT == null) {
			computeRuntime();
		}
		return this.stepLUT;
	}

	/**
	 * Computes arc length and LUT by sampling the curve at high precision,
	 * then resampling at uniform arc-length intervals.
	 */
	private void computeRuntime() {
		// High-precision sampling to measure arc length
		int highResSamples = 128;
		// The length is the sum of 128 chord lengths, which is never more than the true arc
		// length.
		double totalLength = 0;
		double[] cumulativeLengths = new double[highResSamples + 1];
		cumulativeLengths[0] = 0;

		Vec3 prevPos = getPosition(0);
		for (int i = 1; i <= highResSamples; i++) {
			double t = i / (double) highResSamples;
			Vec3 pos = getPosition(t);
			totalLength += pos.m_82554_(prevPos);
			cumulativeLengths[i] = totalLength;
			prevPos = pos;
		}

		this.length = totalLength;

		// Desired segments: roughly 2 per block
		this.segmentCount = Math.max(2, (int) (totalLength * 2));
		// segmentCount = max(2, floor(2*length)): a 5.3-block curve gets 10 segments, a 0.7-block
		// curve gets 2. The LUT has segmentCount+1 entries.
		this.stepLUT = new float[segmentCount + 1];

		// Find t for each uniform arc-length step
		stepLUT[0] = 0;
		stepLUT[segmentCount] = 1;

		// Targets only increase, so this index only moves forward. It starts at 1 so that index-1
		// below is always valid.
		int lowerBoundIndex = 1;
		for (int i = 1; i < segmentCount; i++) {
			double targetLength = (i / (double) segmentCount) * totalLength;

			// Linear search forward from last position (targets are monotonic)
			while (lowerBoundIndex < highResSamples && cumulativeLengths[lowerBoundIndex] < targetLength) {
				lowerBoundIndex++;
			}

			// Interpolate between high-res samples
			double prevLength = cumulativeLengths[lowerBoundIndex - 1];
			double nextLength = cumulativeLengths[lowerBoundIndex];
			// A zero-length sample span, from coincident points, uses 0 to avoid dividing by zero.
			double localT = (nextLength > prevLength)
				? (targetLength - prevLength) / (nextLength - prevLength)
				: 0;

			// Sample index plus fraction over 128: index 10 with localT 0.5 gives t = 9.5/128,
			// about 0.074.
			double t = ((lowerBoundIndex - 1) + localT) / highResSamples;
			stepLUT[i] = (float) t;
		}

		// === Bake position/tangent/normal arrays ===
		this.bakedPositions = new Vec3[segmentCount + 1];
		this.bakedTangents = new Vec3[segmentCount + 1];
		this.bakedNormals = new Vec3[segmentCount + 1];
		// Entries are at equal arc-length steps, not equal t; entry i lies about
		// i*length/segmentCount blocks from the start.
		for (int i = 0; i <= segmentCount; i++) {
			double t = stepLUT[i];
			this.bakedPositions[i] = getPosition(t);
			this.bakedTangents[i] = getTangent(t);
			this.bakedNormals[i] = getNormal(t);
		}

		// === Bound calculation ===
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double minZ = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		double maxZ = -Double.MAX_VALUE;

		// The bounds use the baked samples only, not the exact curve between them.
		for (Vec3 position : this.bakedPositions) {
			minX = Math.min(minX, position.f_82479_);
			minY = Math.min(minY, position.f_82480_);
			minZ = Math.min(minZ, position.f_82481_);
			maxX = Math.max(maxX, position.f_82479_);
			maxY = Math.max(maxY, position.f_82480_);
			maxZ = Math.max(maxZ, position.f_82481_);
		}

		// Expand bounds by one block of padding
		this.bounds = new AABB(minX - 1.0, minY - 1.0, minZ - 1.0, maxX + 1.0, maxY + 1.0, maxZ + 1.0);
	}

	/**
	 * Invalidates cached runtime data, forcing recalculation on next access.
	 */
	public void invalidateCache() {
		// Only derived data is reset. Control points stay because their inputs are final, and the
		// tint cache is cleared separately by setDyeColor.
		this.length = -1;
		this.segmentCount = -1;
		this.stepLUT = null;
		this.bakedPositions = null;
		this.bakedTangents = null;
		this.bakedNormals = null;
		this.bounds = null;
	}

	/**
	 * Returns a baked world position for the given segment index.
	 */
	public Vec3 getBakedPosition(int segment) {
		// segment must be within 0..getSegmentCount(); other indices throw.
		if (bakedPositions == null) computeRuntime();
		return bakedPositions[segment];
	}

	/**
	 * Returns a baked tangent for the given segment index.
	 */
	public Vec3 getBakedTangent(int segment) {
		if (bakedTangents == null) computeRuntime();
		return bakedTangents[segment];
	}

	/**
	 * Returns a baked normal for the given segment index.
	 */
	public Vec3 getBakedNormal(int segment) {
		if (bakedNormals == null) computeRuntime();
		return bakedNormals[segment];
	}

	/**
	 * Returns the bounding box of the curve (with padding).
	 * Lazily computed alongside baked arrays.
	 */
	public AABB getBounds() {
		if (bounds == null) computeRuntime();
		return bounds;
	}

	/**
	 * Converts a distance-from-start (in blocks) to the corresponding curve parameter t.
	 * Uses the LUT for uniform speed traversal.
	 *
	 * @param distance Distance from start in blocks
	 * @return Curve parameter t (0.0 to 1.0)
	 */
	public double distanceToT(double distance) {
		// Clamped: a negative distance maps to the start, and one at or beyond the length maps to
		// the end.
		if (distance <= 0) return 0.0;
		double len = getLength();
		if (distance >= len) return 1.0;

		float[] lut = getStepLUT();
		int segments = getSegmentCount();

		double normalizedDist = distance / len;
		// With length 5 and 10 segments, distance 1.25 gives index 2.5, halfway between lut[2] and
		// lut[3].
		double segmentIndex = normalizedDist * segments;

		int lowerIndex = (int) segmentIndex;
		// Guards a rounding result equal to segments, where lut[lowerIndex + 1] would be out of
		// range.
		if (lowerIndex >= segments) return 1.0;

		double alpha = segmentIndex - lowerIndex;
		double t0 = lut[lowerIndex];
		double t1 = lut[lowerIndex + 1];

		return t0 + alpha * (t1 - t0);
	}

	/**
	 * Gets the world position at a given distance from start.
	 * Uses the stepLUT for uniform speed traversal.
	 *
	 * @param distance Distance from start in blocks
	 * @return World position on the curve
	 */
	public Vec3 getPositionAtDistance(double distance) {
		return getPosition(distanceToT(distance));
	}

	/**
	 * Gets the tangent direction at a given distance from start.
	 *
	 * @param distance Distance from start in blocks
	 * @return Tangent vector (not normalized)
	 */
	public Vec3 getTangentAtDistance(double distance) {
		return getTangent(distanceToT(distance));
	}

	/**
	 * Gets the normal direction at a given distance from start.
	 *
	 * @param distance Distance from start in blocks
	 * @return Normal vector perpendicular to tangent
	 */
	public Vec3 getNormalAtDistance(double distance) {
		return getNormal(distanceToT(distance));
	}

	/**
	 * Finds the nearest distance along the curve to a given world position.
	 * Searches through all baked samples to find the closest point.
	 *
	 * @param worldPos The world position to search near
	 * @return Distance along the curve to the nearest point
	 */
	public double getNearestDistance(Vec3 worldPos) {
		// Resolution is one baked sample: the result is a multiple of length/segmentCount, about
		// half a block. Ties keep the earliest sample.
		int segments = getSegmentCount();
		double bestDist = Double.MAX_VALUE;
		int bestSegment = 0;

		for (int i = 0; i <= segments; i++) {
			Vec3 pos = getBakedPosition(i);
			double dist = pos.m_82557_(worldPos);
			if (dist < bestDist) {
				bestDist = dist;
				bestSegment = i;
			}
		}

		// Convert segment index to distance
		return bestSegment / (double) segments * getLength();
	}

	/**
	 * Converts the curve into a list of block positions it passes through.
	 * <p>
	 * Samples positions along the curve and converts to BlockPos.
	 * Excludes the endpoint positions (posA and posB).
	 *
	 * @return List of block positions the curve passes through
	 */
	public List<BlockPos> rasterize() {
		// Order follows the curve from posA to posB. The set drops repeats where neighbouring
		// samples fall in the same block.
		Set<BlockPos> seen = new HashSet<>();
		List<BlockPos> positions = new ArrayList<>();
		int segments = getSegmentCount();

		for (int i = 0; i <= segments; i++) {
			Vec3 pos = getBakedPosition(i);
			BlockPos blockPos = BlockPos.m_274446_(pos);
			// Exclude endpoints and duplicates
			if (!blockPos.equals(posA) && !blockPos.equals(posB) && seen.add(blockPos)) {
				positions.add(blockPos);
			}
		}
		return positions;
	}

	// === Accessors ===

	public BlockPos getPosA() {
		return posA;
	}

	public BlockPos getPosB() {
		return posB;
	}

	public Vec3 getHandleA() {
		return handleA;
	}

	public Vec3 getHandleB() {
		return handleB;
	}

	/**
	 * Gets the other end of this connection (the one that isn't the given position).
	 */
	public BlockPos getOtherEnd(BlockPos from) {
		// Any position other than posA, even one not on this connection, returns posA.
		return from.equals(posA) ? posB : posA;
	}

	// === Dye color accessors ===

	/**
	 * Gets the dye color for this connection.
	 *
	 * @return The DyeColor, or null if uncolored
	 */
	@Nullable
	public DyeColor getDyeColor() {
		return dyeColor;
	}

	/**
	 * Sets the dye color for this connection and invalidates the cached tint.
	 *
	 * @param color The new DyeColor, or null to clear
	 */
	public void setDyeColor(@Nullable DyeColor color) {
		this.dyeColor = color;
		// Clears the cached tint so the next getTintRGB reads the new color.
		this.cachedTint = null;
	}

	/** White tint for uncolored connections. */
	private static final float[] WHITE = {1.0f, 1.0f, 1.0f};

	/** Lazily cached tint array, invalidated when dyeColor changes. */
	private transient float[] cachedTint;

	/**
	 * Returns the RGB tint for rendering this connection.
	 * If a dyeColor is set, returns its texture diffuse colors.
	 * Otherwise returns white {1.0, 1.0, 1.0} (no tint).
	 * The result is cached and only recalculated when dyeColor changes.
	 *
	 * @return float[] {r, g, b} in range [0, 1]
	 */
	public float[] getTintRGB() {
		// The shared WHITE array and the cached array are returned as-is, so callers must not
		// modify them.
		if (dyeColor == null) return WHITE;
		if (cachedTint == null) {
			float[] colors = dyeColor.m_41068_();
			// The first three components are copied into a new array rather than keeping the dye's
			// own array.
			cachedTint = new float[]{colors[0], colors[1], colors[2]};
		}
		return cachedTint;
	}

	// === Serialization ===

	/**
	 * Serializes this connection to NBT.
	 */
	public CompoundTag write() {
		CompoundTag tag = new CompoundTag();

		// Only positions, handles and the dye name are stored; the dye is omitted when uncolored.
		// All cached data is rebuilt on demand after reading.
		tag.m_128365_("PosA", NbtUtils.m_129224_(posA));
		tag.m_128365_("PosB", NbtUtils.m_129224_(posB));

		tag.m_128347_("HandleAX", handleA.f_82479_);
		tag.m_128347_("HandleAY", handleA.f_82480_);
		tag.m_128347_("HandleAZ", handleA.f_82481_);

		tag.m_128347_("HandleBX", handleB.f_82479_);
		tag.m_128347_("HandleBY", handleB.f_82480_);
		tag.m_128347_("HandleBZ", handleB.f_82481_);

		if (dyeColor != null) {
			tag.m_128359_("DyeColor", dyeColor.m_41065_());
		}

		return tag;
	}

	/**
	 * Deserializes a connection from NBT.
	 *
	 * @param tag The NBT compound tag
	 * @return A new ConveyorBezierConnection instance
	 */
	public static ConveyorBezierConnection read(CompoundTag tag) {
		BlockPos posA = NbtUtils.m_129239_(tag.m_128469_("PosA"));
		BlockPos posB = NbtUtils.m_129239_(tag.m_128469_("PosB"));

		Vec3 handleA = new Vec3(
			tag.m_128459_("HandleAX"),
			tag.m_128459_("HandleAY"),
			tag.m_128459_("HandleAZ")
		);

		Vec3 handleB = new Vec3(
			tag.m_128459_("HandleBX"),
			tag.m_128459_("HandleBY"),
			tag.m_128459_("HandleBZ")
		);

		DyeColor dyeColor = null;
		if (tag.m_128441_("DyeColor")) {
			// The second argument is the fallback, so an unrecognized name reads back as
			// uncolored.
			dyeColor = DyeColor.m_41057_(tag.m_128461_("DyeColor"), null);
		}

		return new ConveyorBezierConnection(posA, posB, handleA, handleB, dyeColor);
	}
}
