/*
 * Builds a closed track from control points and finds where a position lies along it. First, any
 * steep up-and-back-down step is replaced with nine points on a loop. A closed Catmull-Rom spline
 * through the points is then sampled into segments spaced by distance. A second pass gives each
 * segment a tangent, a right vector and an up vector that leans toward the inside of bends. A last
 * segment, sharing the first one's vectors and carrying the track length, is appended; findSegment
 * walks the segments from a hint index.
 */
import java.util.Vector;

public final class Track {
    public SplinePoint[] segments;
    public Vector points;
    public static Vector3[] circleOffsets;

    static {
        // Nine offsets on a circle of radius 0.5 around (0, 0.5, 0) in the y-z plane, starting and
        // ending at the origin; each is turned by the loop basis and scaled by the climb height.
        circleOffsets = new Vector3[] { new Vector3(0.0F, 0.0F, 0.0F), new Vector3(0.0F, 0.146447F, 0.353553F),
                new Vector3(0.0F, 0.5F, 0.5F), new Vector3(0.0F, 0.853553F, 0.353553F), new Vector3(0.0F, 1.0F, 0.0F),
                new Vector3(0.0F, 0.853553F, -0.353553F), new Vector3(0.0F, 0.5F, -0.5F), new Vector3(0.0F, 0.146447F, -0.353553F),
                new Vector3(0.0F, 0.0F, 0.0F) };
    }

    public Track(Vector3[] controlPoints) {
        this.points = new Vector();
        this.buildTrack(controlPoints);
    }

    private void buildTrack(Vector3[] controlPoints) {
        this.points.removeAllElements();
        // Where the track climbs steeply and comes straight back down, insert a loop of extra points
        for (int i = 1; i < controlPoints.length - 3; i++) {
            Vector3 step;
            float horizontal = (float)Math.sqrt((step = controlPoints[i + 1].minus(controlPoints[i])).x * step.x + step.z * step.z);
            float height = Math.abs(step.y);
            Vector3 nextStep = controlPoints[i + 2].minus(controlPoints[i + 1]);
            // A loop is inserted when the climb is more than twice the horizontal run and the next
            // step drops back by most of it. For example, a step of (3, 40, 0) followed by a
            // height change of -35 passes, since 20 > 3 and |40 - 35| = 5 < 20.
            if (height / 2.0F > horizontal && Math.abs(step.y + nextStep.y) < height / 2.0F) {
                Vector3 forward;
                (forward = controlPoints[i].minus(controlPoints[i - 1])).normalize();
                Vector3 upAxis = new Vector3(0.0F, 1.0F, 0.0F);
                Vector3 side = Vector3.cross(forward, upAxis);
                Matrix4 basis = new Matrix4(side.x, side.y, side.z, 0.0F, forward.x, forward.y, forward.z, 0.0F, upAxis.x, upAxis.y, upAxis.z, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F);
                Vector3 loopStart = controlPoints[i];
                Vector3 loopEnd = controlPoints[i + 2];
                Vector3[] oldPoints = controlPoints;
                // Points from i on move up by seven. The three entries at i to i + 2 thus become
                // ten: nine loop points at i to i + 8, overwriting the shifted i and i + 1, and a
                // lead-out point at i + 9.
                controlPoints = new Vector3[controlPoints.length + 7];
                for (int j = 0; j < oldPoints.length; j++) {
                    if (j < i) {
                        controlPoints[j] = oldPoints[j];
                    } else {
                        controlPoints[j + 7] = oldPoints[j];
                    }
                }
                for (int j = 0; j < circleOffsets.length; j++) {
                    // Blend runs from 0 to 1 across the nine points, so the loop starts at point i
                    // and ends at the old point i + 2, where the circle offset is zero again.
                    float blend = (float)j / (circleOffsets.length - 1);
                    controlPoints[i + j] = loopStart.scaled(1.0F - blend).plus(loopEnd.scaled(blend).plus(Vector3.transform(
                            circleOffsets[j], basis).scaled(height)));
                }

                Vector3 gap;
                // The lead-out point sits one height from the loop end toward the next original
                // point when that point is more than two heights away; otherwise it is halfway
                // between them.
                if ((gap = controlPoints[i + 10].minus(controlPoints[i + 8])).length() > height * 2.0F) {
                    gap.normalize();
                    Vector3 offset = gap.scaled(height);
                    controlPoints[i + 9] = controlPoints[i + 8].plus(offset);
                } else {
                    controlPoints[i + 9] = controlPoints[i + 8].plus(controlPoints[i + 10]).divided(2.0F);
                }

                // Skips the inserted points so the loop itself is not tested again; the loop bound
                // is re-read, so it covers the grown array.
                i += 10;
            }
        }

        // Sample the closed Catmull-Rom spline, about 8 segments per 100 units
        for (int i = 0; i < controlPoints.length; i++) {
            Vector3 p0 = controlPoints[i - 1 < 0 ? controlPoints.length - 1 : i - 1];
            Vector3 p1 = controlPoints[i];
            Vector3 p2 = controlPoints[(i + 1) % controlPoints.length];
            Vector3 p3 = controlPoints[(i + 2) % controlPoints.length];
            int steps;
            // Eight samples per 100 units of distance, never fewer than one: 250 units gives 20
            // samples, and 10 units gives 1.
            if ((steps = (int)(8.0F * (Vector3.distance(p1, p2) / 100.0F))) <= 0) {
                steps = 1;
            }

            for (int j = 0; j < steps; j++) {
                SplinePoint segment = new SplinePoint(Vector3.catmullRom(p0, p1, p2, p3, (float)j / steps));
                if (this.segments == null) {
                    this.segments = new SplinePoint[1];
                } else {
                    SplinePoint[] grown = new SplinePoint[this.segments.length + 1];
                    System.arraycopy(this.segments, 0, grown, 0, this.segments.length);
                    this.segments = grown;
                }

                this.segments[this.segments.length - 1] = segment;
            }
        }

        // Tangents and bend directions of every segment
        Vector3[] normals = null;
        Vector3 worldUp;
        Vector3 previous = (worldUp = new Vector3(0.0F, 1.0F, 0.0F)).copy();
        for (int i = 0; i < this.segments.length; i++) {
            SplinePoint prevSegment = this.segments[i - 1 < 0 ? this.segments.length - 1 : i - 1];
            SplinePoint nextSegment = this.segments[(i + 1) % this.segments.length];
            Vector3 tangent;
            (tangent = nextSegment.point.minus(prevSegment.point)).normalize();
            Vector3 midpoint;
            (midpoint = nextSegment.point.plus(prevSegment.point)).scale(0.5F);
            Vector3 normal;
            // The offset to the neighbours' midpoint points toward the inside of the bend. On a
            // straight stretch it is near zero, so the previous direction is reused, starting with
            // world up.
            if ((normal = midpoint.minus(this.segments[i].point)).length() < 1.0E-4F) {
                normal = previous.copy();
            }

            normal.normalize();
            if (normals == null) {
                normals = new Vector3[1];
            } else {
                Vector3[] grown = new Vector3[normals.length + 1];
                System.arraycopy(normals, 0, grown, 0, normals.length);
                normals = grown;
            }

            normals[normals.length - 1] = normal;
            this.segments[i].tangent = tangent;
            previous = normal.copy();
        }

        // The first direction is replaced by the normalised sum of its two neighbours; the carried
        // up then starts 22.5 % of the way from world up toward it.
        normals[0] = normals[normals.length - 1].plus(normals[1]);
        normals[0].normalize();
        Vector3 up;
        Vector3 lastUp = (up = Vector3.lerp(worldUp, normals[0], 0.22500001F)).copy();
        for (int i = 0; i < this.segments.length; i++) {
            Vector3 tangent = this.segments[i].tangent;
            // Average the bend directions of the neighbouring segments
            Vector3 average = new Vector3();
            for (int j = -5; j <= 5; j++) {
                // Adding the segment count before the modulo keeps the index non-negative for the
                // five neighbours on each side, provided there are at least five segments.
                average.add(normals[(i + this.segments.length + j) % this.segments.length]);
            }

            average.normalize();
            // Inverted reads the smoothed up of the previous segment, before lastUp is overwritten
            // below.
            boolean inverted = average.y < -0.25F && lastUp.y < -0.05F;
            boolean climbing = tangent.y > 0.75F;
            boolean descending = tangent.y < -0.75F;
            Vector3 smoothed;
            (smoothed = Vector3.lerp(up, average, 0.25F)).normalize();
            lastUp = smoothed;
            // The up carried to the next segment is pulled 60 % toward world down on steep climbs
            // and inverted stretches, and toward world up otherwise; this segment itself uses
            // smoothed.
            if (climbing) {
                up = Vector3.lerp(smoothed, worldUp.negate(), 0.6F);
            } else if (descending || !inverted) {
                up = Vector3.lerp(smoothed, worldUp, 0.6F);
            } else {
                up = Vector3.lerp(smoothed, worldUp.negate(), 0.6F);
            }

            Vector3 right;
            (right = Vector3.cross(tangent, smoothed)).normalize();
            this.segments[i].right = right;
            Vector3 segmentUp;
            (segmentUp = Vector3.cross(right, tangent)).normalize();
            this.segments[i].up = segmentUp;
        }

        this.closeLoop();
    }

    // Appends a copy of the first segment that carries the track length
    private void closeLoop() {
        float trackLength = 0.0F;
        for (int i = 0; i < this.segments.length; i++) {
            // Each distance is weighted by 0.125, including the wrap from the last segment back to
            // the first; 800 units in total give a length of 100.
            trackLength += 0.125F * this.segments[(i + 1) % this.segments.length].point.minus(this.segments[i % this.segments.length].point).length();
        }

        SplinePoint last = new SplinePoint(this.segments[0].point, this.segments[0].right, this.segments[0].up, this.segments[0].tangent, new Point2D(trackLength, 0.0F), this.segments[0].width);
        SplinePoint[] grown = new SplinePoint[this.segments.length + 1];
        System.arraycopy(this.segments, 0, grown, 0, this.segments.length);
        this.segments = grown;
        this.segments[this.segments.length - 1] = last;
    }

    public final int findSegment(Vector3 position, int startIndex) {
        int index = startIndex;
        if (startIndex < 0) {
            index = 0;
        }

        if (index >= this.segments.length) {
            index = this.segments.length - 1;
        }

        boolean found = false;
        int attempts = 100;
        SplinePoint current = null;
        SplinePoint next = null;
        do {
            try {
                current = this.segments[index];
                next = this.segments[(index + 1) % this.segments.length];
            } catch (Exception e) {
                System.out.println("Problem in this method  ");
                e.printStackTrace();
            }

            // behind is negative when the position lies before the current segment along its
            // tangent, so the walk steps back. ahead is negative when it lies past the next
            // segment, so the walk steps forward. Otherwise the position lies between the two.
            float behind = Vector3.dot(current.point.minus(position), current.tangent.negate());
            float ahead = Vector3.dot(next.point.minus(position), next.tangent);
            if (behind < 0.0F) {
                --index;
            } else if (ahead < 0.0F) {
                ++index;
            } else {
                found = true;
            }

            if (index < 0) {
                index = this.segments.length - 1;
            }

            if (index >= this.segments.length) {
                index = 0;
            }

            // The counter is tested before it is decremented, so the walk gives up with -1 on the
            // 102nd pass.
            if (attempts-- < 0) {
                return -1;
            }
        } while (!found);

        return index;
    }
}
