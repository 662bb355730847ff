/*
 * Simulates one car as a rigid body on a spline track and draws it with M3G. applyInput turns a
 * button bitmask into steering direction, throttle and handbrake, and updateSteering turns these
 * into a front-wheel angle. Each integrate call advances one fixed step: it moves the body, places
 * its contact points in world space, and integrates the forces and the orientation quaternion. It
 * then tests those points against the track surface and borders, applying impulses at once and
 * leaving forces for the next call. render and updateCamera read the resulting transforms. track
 * and segment must be set before respawn, resetState or integrate.
 */
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.VertexArray;

public final class CarModel {
    /**
     * Index of the next track point ahead of the car. It is read modulo the segment count but
     * keeps growing across laps, so lap progress can be derived from it.
     */
    public int trackIndex = 10;
    /**
     * Last signed distance to that point along the reversed tangent. While it is negative,
     * updateTrackPosition does not advance the index.
     */
    public float frontDistance = 0.0F;
    public float distanceTravelled = 0.0F;
    /**
     * Elapsed time stored once the car has passed more laps' worth of points than the stage count;
     * it stays -1 until then.
     */
    public int checkpoint = -1;

    public float posX;
    public float posY;
    public float posZ;

    /**
     * Row-major copy of the orientation, written only by respawn and resetState.
     */
    public float[] rotationMatrix = new float[16];

    /**
     * Ten local points of three byte components each; integrate maps them into bodyPoints.
     */
    private VertexArray bodyVertices = null;
    private VertexArray tailVertices = null;

    private Transform bodyTransform = null;
    private Transform tailTransform = null;
    /**
     * Holds R·I⁻¹·Rᵀ, the constructor's inverted diagonal matrix expressed in world axes. It turns
     * vel into the rate dir and weights the lever arms in the impulse denominators.
     */
    private Transform worldTransform = null;
    private Transform inertiaTransform = null;
    private Transform orientationTransform = null;

    /**
     * Root group drawn by render with bodyTransform; after construction it is the wrapper, not the
     * loaded model.
     */
    private Group carGroup = null;

    /**
     * World-space copies of the body points, four floats each (x, y, z, w). Points 0-3 are the
     * wheels, and 4-7 are tested as well when the car is upside down.
     */
    public float[] bodyPoints = null;
    public float[] tailPoints = null;

    /**
     * Integrated from the force fields and mapped through worldTransform into dir, so it behaves
     * as angular momentum.
     */
    public float velX;
    public float velY;
    public float velZ;

    /**
     * Linear force accumulators, together with extraForceX. integrate adds gravity and drag to
     * them and turns them into angVel.
     */
    public float extraForceY;
    public float extraForceZ;

    /**
     * Orientation quaternion: identity at construction, and reset to a pure rotation about Y from
     * the track tangent.
     */
    public float quatX;
    public float quatY;
    public float quatZ;
    public float quatW;

    /**
     * Torque accumulators, integrated into vel.
     */
    public float forceX;
    public float forceY;
    public float forceZ;

    /**
     * Angular rate derived from vel, used for the quaternion step and for point velocities dir ×
     * r.
     */
    public float dirX;
    public float dirY;
    public float dirZ;

    public float extraForceX;
    /**
     * Linear velocity: integrate moves posX/Y/Z by it and adds the linear contact impulses to it.
     */
    public float angVelX;
    public float angVelY;
    public float angVelZ;
    private float[] vecBuf = { 0, 0, 0, 1 };

    public Track track = null;
    /**
     * Segment index returned by track.findSegment for the car position and refreshed each
     * integrate step; respawn, resetState and render read it.
     */
    public int segment;
    /**
     * Front-wheel heading: (sin, 0, cos) of steerAngle, rotated into world space each step.
     */
    public float[] steerDir = { 0, 0, 0, 1 };
    /**
     * Row-major copy of the orientation, taken each integrate step. [5] is the Y of the car's up
     * axis, and [2] and [10] are the X and Z of its local Z axis.
     */
    public float[] carMatrix;
    /**
     * Per-wheel spin increment, (forward speed + throttle) × 0.2, added to wheelSpin at the end of
     * integrate.
     */
    public float[] springForces;
    public float[] wheelSpin;
    public float[] wheelCompression;

    /**
     * Moves in whole steps from -2 to 5 in applyInput. Wall contacts can lower it by one per
     * accumulated second.
     */
    public float throttle = 0;
    public boolean handbrake;

    /**
     * Static scratch vector shared by every CarModel instance. Its w stays 0, so transforms
     * applied to it ignore translation.
     */
    private static float[] scratchVec = new float[4];

    /**
     * Last normal impulse per contact point, up to eight, and zero when clamped; a positive value
     * counts as a contact.
     */
    public float[] contactImpulse;
    /**
     * Linear (impulse*) and angular (angImpulse*) sums over one integrate call, averaged by the
     * contact count.
     */
    public float impulseX;
    public float impulseY;
    public float impulseZ;
    public float angImpulseX;
    public float angImpulseY;
    public float angImpulseZ;
    /**
     * Steering direction from applyInput: -1, 0 or 1. updateSteering increases steerAngle when it
     * is positive and decreases it when it is negative.
     */
    public int gear = 1;
    public float steerAngle;
    public int steerRate;
    public float maxSteer;
    public float steerCos;
    public float steerSin;
    public float cameraDistance;
    public Mesh backlightMesh;
    public Mesh backlightInstance = null;
    public Transform tlight = new Transform();
    public Transform trlight = new Transform();
    public Mesh shadowMesh;
    public float engineTimer;


    /**
     * Builds the local contact points, the inverted inertia matrix and the mesh nodes. Variant 1
     * loads one model and any other value loads the other. Any exception is printed and leaves the
     * later fields at their defaults.
     */
    public CarModel(int variant) {
        shadowMesh = null;
        try {
            maxSteer = 45.0F;
            steerRate = 100;
            byte[] vertexData = new byte[30];
            vertexData[0] = 8;
            vertexData[1] = -2;
            vertexData[2] = 12;
            vertexData[3] = -8;
            vertexData[4] = -2;
            vertexData[5] = 12;
            vertexData[6] = -8;
            vertexData[7] = -2;
            vertexData[8] = -12;
            vertexData[9] = 8;
            vertexData[10] = -2;
            vertexData[11] = -12;
            vertexData[12] = 6;
            vertexData[13] = 6;
            vertexData[14] = 10;
            vertexData[15] = -6;
            vertexData[16] = 6;
            vertexData[17] = 10;
            vertexData[18] = -6;
            vertexData[19] = 6;
            vertexData[20] = -10;
            vertexData[21] = 6;
            vertexData[22] = 6;
            vertexData[23] = -10;
            vertexData[24] = 8;
            vertexData[27] = -8;
            byte[] bodyBytes = vertexData;
            byte[] tailBytes = { -4, 5, -10, 4, 5, -10 };
            bodyVertices = new VertexArray(10, 3, 1);
            bodyVertices.set(0, bodyBytes.length / 3, bodyBytes);
            tailVertices = new VertexArray(2, 3, 1);
            tailVertices.set(0, tailBytes.length / 3, tailBytes);
            inertiaTransform = new Transform();

            worldTransform = new Transform();
            orientationTransform = new Transform();
            bodyTransform = new Transform();
            tailTransform = new Transform();
            float[] inertiaValues = { 106.6667F, 0.0F, 0.0F, 0.0F, 0.0F, 108.6667F, 0.0F, 0.0F, 0.0F, 0.0F, 53.33333F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F };
            inertiaTransform.set(inertiaValues);
            inertiaTransform.invert();
            // The loaded model is turned 180 degrees about Y and then wrapped in this new root, so
            // render finds it as child 0.
            Group root = new Group();
            if (variant == 1) {
                carGroup = (Group) ResourceLoader.loadSceneNode("/car1.m3g");
            } else {
                carGroup = (Group) ResourceLoader.loadSceneNode("/car4.m3g");
            }
            ((Transformable) carGroup).setOrientation(180.0F, 0.0F, 1.0F, 0.0F);
            root.addChild(carGroup);
            carGroup = root;
            // Ten body points and two tail points of four floats each, filled by integrate.
            this.bodyPoints = new float[40];
            tailPoints = new float[8];
            carMatrix = new float[16];
            contactImpulse = new float[8];
            springForces = new float[4];
            wheelSpin = new float[4];
            wheelCompression = new float[4];

            quatX = 0.0F;
            quatY = 0.0F;
            quatZ = 0.0F;
            quatW = 1.0F;
            // Same R·I⁻¹·Rᵀ construction as in integrate, where the second transpose restores
            // orientationTransform. With vel still zero, dir comes out zero.
            worldTransform.set(orientationTransform);
            worldTransform.postMultiply(inertiaTransform);
            orientationTransform.transpose();
            worldTransform.postMultiply(orientationTransform);
            orientationTransform.transpose();
            this.vecBuf[0] = this.velX;
            this.vecBuf[1] = this.velY;
            this.vecBuf[2] = this.velZ;
            worldTransform.transform(this.vecBuf);
            this.dirX = this.vecBuf[0];
            this.dirY = this.vecBuf[1];
            this.dirZ = this.vecBuf[2];
            this.backlightMesh = (Mesh) ResourceLoader.loadSceneNode("/backlight.m3g");
            this.backlightInstance = (Mesh) ((Object3D) this.backlightMesh).duplicate();
            this.shadowMesh = (Mesh) ResourceLoader.loadSceneNode("/carShadow.m3g");
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("------------------").append(e).toString());
        }
    }

    /**
     * Places the car at (x, y, z) facing the tangent of the current segment, clears all motion and
     * restarts track progress at index 10. bodyTransform and tailTransform are post-multiplied
     * here without a reset; integrate rebuilds both from identity.
     */
    public final void respawn(float x, float y, float z) {
        SplinePoint seg;
        this.velZ = 0.0F;
        this.velY = 0.0F;
        this.velX = 0.0F;
        this.angVelZ = 0.0F;
        this.angVelY = 0.0F;
        this.angVelX = 0.0F;
        this.dirZ = 0.0F;
        this.dirY = 0.0F;
        this.dirX = 0.0F;
        this.extraForceZ = 0.0F;
        this.extraForceY = 0.0F;
        this.extraForceX = 0.0F;
        this.forceZ = 0.0F;
        this.forceY = 0.0F;
        this.forceX = 0.0F;
        this.quatZ = 0.0F;
        this.quatX = 0.0F;
        seg = this.track.segments[this.segment];
        float a = ArcTable.toAngle(seg.tangent.x, seg.tangent.z);
        // Yaw quaternion from the tangent angle, treated as degrees. For 90, quatW = cos 45° ≈
        // 0.707 and quatY = sin 45° ≈ 0.707.
        this.quatW = (float) Math.cos(Math.toRadians(a) / 2.0F);
        this.quatY = (float) Math.sin(Math.toRadians(a) / 2.0F);
        this.steerAngle = 0.0F;
        this.orientationTransform.setIdentity();
        this.orientationTransform.postRotateQuat(this.quatX, this.quatY, this.quatZ, this.quatW);
        this.orientationTransform.get(this.rotationMatrix);
        this.trackIndex = 10;
        this.frontDistance = 0.0F;
        this.distanceTravelled = 0.0F;
        this.checkpoint = -1;

        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.bodyTransform.postTranslate(this.posX, this.posY, this.posZ);
        this.bodyTransform.postMultiply(this.orientationTransform);
        this.tailTransform.postTranslate(this.posX, this.posY, this.posZ);
        this.tailTransform.postMultiply(this.orientationTransform);
    }

    /**
     * Lifts the car 10 units, keeps its other coordinates and its track progress, clears motion
     * and turns it to the current segment's tangent as respawn does.
     */
    public final void resetState() {
        SplinePoint seg;
        this.posY += 10.0F;
        this.velZ = 0.0F;
        this.velY = 0.0F;
        this.velX = 0.0F;
        this.angVelZ = 0.0F;
        this.angVelY = 0.0F;
        this.angVelX = 0.0F;
        this.dirZ = 0.0F;
        this.dirY = 0.0F;
        this.dirX = 0.0F;
        this.extraForceZ = 0.0F;
        this.extraForceY = 0.0F;
        this.extraForceX = 0.0F;
        this.forceZ = 0.0F;
        this.forceY = 0.0F;
        this.forceX = 0.0F;
        this.quatZ = 0.0F;
        this.quatX = 0.0F;
        seg = this.track.segments[this.segment];
        float a = ArcTable.toAngle(seg.tangent.x, seg.tangent.z);
        this.quatW = (float) Math.cos(Math.toRadians(a) / 2.0F);
        this.quatY = (float) Math.sin(Math.toRadians(a) / 2.0F);
        this.steerAngle = 0.0F;
        this.orientationTransform.setIdentity();
        this.orientationTransform.postRotateQuat(this.quatX, this.quatY, this.quatZ, this.quatW);
        this.orientationTransform.get(this.rotationMatrix);
    }

    /**
     * Reads one frame of buttons. Bit 512 resets a car that isDrifting reports, bits 4 and 8 set
     * the steering direction, bits 1 and 2 step the throttle, and bit 16 holds the handbrake.
     */
    public final void applyInput(int buttons) {
        if ((buttons & 512) != 0 && this.isDrifting()) {
            this.resetState();
        }
        // Bit 256 flips handbrake and clears buttons, so the checks below see no keys for this
        // call.
        if ((buttons & 256) != 0) {
            this.handbrake = !this.handbrake;
            buttons = 0;
        }
        // With neither steering bit set, gear returns to 0, which lets updateSteering recentre.
        if ((buttons & 4) != 0) {
            if (this.gear < 1) {
                ++this.gear;
            }
        } else if ((buttons & 8) != 0) {
            if (this.gear > -1) {
                --this.gear;
            }
        } else {
            this.gear = 0;
        }
        // One step per call: holding bit 1 from 0 takes five calls to reach the cap of 5.
        if ((buttons & 1) != 0) {
            if (this.throttle < 5.0F) {
                this.throttle += 1.0F;
            }
        } else if ((buttons & 2) != 0 && this.throttle > -2.0F) {
            this.throttle -= 1.0F;
        }
        if ((buttons & 16) != 0) {
            this.handbrake = true;
        } else {
            this.handbrake = false;
        }
    }

    /**
     * Turns steerAngle by steerRate × dt per call while gear is non-zero, clamped to ±maxSteer.
     * With steerRate 100 and dt 0.033 that is 3.3 per call, so the 14th call from 0 hits the 45
     * clamp.
     */
    public final void updateSteering(float dt) {
        if (this.gear > 0) {
            this.steerAngle += (float) this.steerRate * dt;
            if (!(this.steerAngle <= this.maxSteer)) {
                this.steerAngle = this.maxSteer;
            }
        } else {
            if (this.gear < 0) {
                this.steerAngle -= (float) this.steerRate * dt;
                if (!(this.steerAngle >= -this.maxSteer)) {
                    this.steerAngle = -this.maxSteer;
                }
            } else if (this.steerAngle != 0.0F) {
                this.steerAngle /= 2.0F;
                if (!(Math.abs(this.steerAngle) >= 1.0F)) {
                    this.steerAngle = 0.0F;
                }
            }
        }
        float rad = (float) (this.steerAngle * Math.PI / 180.0F);
        this.steerSin = (float) Math.sin(rad);
        this.steerCos = (float) Math.cos(rad);
    }

    /**
     * Advances trackIndex past each track point the car has crossed, adding 10 to
     * distanceTravelled for each one, and records the finish time once.
     */
    public final void updateTrackPosition() {
        float dist;
        while (true) {
            int idx = this.trackIndex % this.track.segments.length;
            Vector3 org = this.track.segments[idx].point;
            Vector3 rel = new Vector3(this.posX - org.x, 0.0F, this.posZ - org.z);
            dist = Vector3.dot(rel, this.track.segments[idx].tangent.negate());
            float distSq = rel.x * rel.x + rel.z * rel.z;
            // Stops when the point is still ahead (dist ≥ 0), when the previous call ended behind
            // a point, or when the point lies at least sqrt(6000) ≈ 77.5 units away in XZ.
            if (dist >= 0.0F || this.frontDistance < 0.0F || distSq >= 6000.0F) {
                break;
            }
            this.distanceTravelled += 10.0F;
            ++this.trackIndex;
        }
        this.frontDistance = dist;
        // With 100 segments and a stage count of 3, trackIndex 302 gives 301/100 = 3.01 > 3, so
        // the time is stored; a checkpoint of 0 or more blocks later writes.
        if ((float) (this.trackIndex - 1) / (float) this.track.segments.length > SceneMain.getStageCount() && this.checkpoint < 0) {
            this.checkpoint = SceneMain.getElapsedTime();
        }
    }

    /**
     * Forces gathered by the contact loop survive until the next call integrates them, while
     * impulses change angVel and vel immediately.
     */
    public final void integrate() {
        // Values within ±0.0001 are snapped to 0, so tiny residual motion stops.
        if (velX < 0.0001F && velX > -0.0001F) {
            velX = 0.0F;
        }
        if (velY < 0.0001F && velY > -0.0001F) {
            velY = 0.0F;
        }
        if (velZ < 0.0001F && velZ > -0.0001F) {
            velZ = 0.0F;
        }
        if (angVelX < 0.0001F && angVelX > -0.0001F) {
            angVelX = 0.0F;
        }
        if (angVelY < 0.0001F && angVelY > -0.0001F) {
            angVelY = 0.0F;
        }
        if (angVelZ < 0.0001F && angVelZ > -0.0001F) {
            angVelZ = 0.0F;
        }
        // Moves by angVel × 0.033, using the velocity left by the previous call.
        posX += angVelX * 0.033F;
        posY += angVelY * 0.033F;
        posZ += angVelZ * 0.033F;
        segment = track.findSegment(new Vector3(posX, posY, posZ), segment);
        bodyTransform.setIdentity();
        bodyTransform.postTranslate(posX, posY, posZ);
        bodyTransform.postMultiply(orientationTransform);
        bodyTransform.transform(bodyVertices, bodyPoints, true);
        tailTransform.setIdentity();
        tailTransform.postTranslate(posX, posY, posZ);
        tailTransform.postMultiply(orientationTransform);
        tailTransform.transform(tailVertices, tailPoints, true);
        // Gravity of 200 acts on the linear force, then quadratic drag: each component loses
        // |v|·v·0.002, so v = 10 loses 0.2.
        extraForceY -= 200.0F;
        forceX -= (velX >= 0 ? velX : -velX) * velX * 0.002F;
        forceY -= (velY >= 0 ? velY : -velY) * velY * 0.002F;
        forceZ -= (velZ >= 0 ? velZ : -velZ) * velZ * 0.002F;
        extraForceX -= (angVelX >= 0 ? angVelX : -angVelX) * angVelX * 0.002F;
        extraForceY -= (angVelY >= 0 ? angVelY : -angVelY) * angVelY * 0.002F;
        extraForceZ -= (angVelZ >= 0 ? angVelZ : -angVelZ) * angVelZ * 0.002F;
        angVelX += 0.0165F * extraForceX;
        angVelY += 0.0165F * extraForceY;
        angVelZ += 0.0165F * extraForceZ;
        // Quaternion step from the rate dir: the vector part gains (dir × q + w·dir)·0.01 and w
        // loses dir·q·0.01, where quatW uses the already updated vector part.
        float nx = dirY * quatZ - quatY * dirZ;
        float ny = dirZ * quatX - quatZ * dirX;
        float nz = dirX * quatY - quatX * dirY;
        quatX += (nx + dirX * quatW) * 0.01F;
        quatY += (ny + dirY * quatW) * 0.01F;
        quatZ += (nz + dirZ * quatW) * 0.01F;
        quatW -= (dirX * quatX + dirY * quatY + dirZ * quatZ) * 0.01F;
        orientationTransform.setIdentity();
        orientationTransform.postRotateQuat(quatX, quatY, quatZ, quatW);
        velX += 0.033F * forceX;
        velY += 0.033F * forceY;
        velZ += 0.033F * forceZ;
        // The second transpose puts orientationTransform back to R before carMatrix is read from
        // it.
        worldTransform.set(orientationTransform);
        worldTransform.postMultiply(inertiaTransform);
        orientationTransform.transpose();
        worldTransform.postMultiply(orientationTransform);
        orientationTransform.transpose();
        orientationTransform.get(carMatrix);
        vecBuf[0] = velX;
        vecBuf[1] = velY;
        vecBuf[2] = velZ;
        worldTransform.transform(vecBuf);
        dirX = vecBuf[0];
        dirY = vecBuf[1];
        dirZ = vecBuf[2];
        // Accumulators are cleared here so the contact loop below fills them for the next call.
        forceZ = 0.0F;
        forceY = 0.0F;
        forceX = 0.0F;
        extraForceZ = 0.0F;
        extraForceY = 0.0F;
        extraForceX = 0.0F;
        // Adds -1.32·velZ to the Z torque unless the two body coordinates differ by exactly
        // velZ·0.01; the X check below works the same way.
        if (bodyPoints[16] - bodyPoints[0] > velZ * 0.01F || bodyPoints[16] - bodyPoints[0] < velZ * 0.01F) {
            forceZ -= 1.32F * velZ;
        }
        if (bodyPoints[2] - bodyPoints[18] > velX * 0.01F || bodyPoints[2] - bodyPoints[18] < velX * 0.01F) {
            forceX -= 1.32F * velX;
        }
        steerDir[0] = steerSin;
        steerDir[1] = 0.0F;
        steerDir[2] = steerCos;
        orientationTransform.transform(steerDir);
        // When the car is upside down the roof corners are tested for ground contact too
        int wheelCount = 4;
        // carMatrix[5] below -0.1 means the car's up axis points downward.
        if (carMatrix[5] < -0.1F) {
            wheelCount = 8;
        }
        angImpulseZ = 0.0F;
        angImpulseY = 0.0F;
        angImpulseX = 0.0F;
        impulseZ = 0.0F;
        impulseY = 0.0F;
        impulseX = 0.0F;
        int contacts = 0;
        int w = wheelCount;
        // Counts down from wheelCount-1 to 0; idx = w·4 addresses x, y, z, w in bodyPoints.
        while (w-- > 0) {
            int idx = w << 2;
            float wx = bodyPoints[idx + 0];
            float wy = bodyPoints[idx + 1];
            float wz = bodyPoints[idx + 2];
            // Each point searches for its own segment, starting from the car's segment.
            int seg2 = track.findSegment(new Vector3(wx, wy, wz), segment);
            float restHeight = wheelHeight(track.segments[seg2], wx, wz);
            // Positive compression means the point lies below the surface plane; ground at 5 and a
            // point at y 4.5 gives 0.5.
            float compression = restHeight - bodyPoints[idx + 1];
            if (w < 4) {
                wheelCompression[w] = compression;
                if (wheelCompression[w] > 1.5F) {
                    wheelCompression[w] = 1.5F;
                }
                if (wheelCompression[w] < -0.5F) {
                    wheelCompression[w] = -0.5F;
                }
            }
            if (compression > 0.0F) {
                applyWheelForce(w, track.segments[seg2].up, compression);
                if (contactImpulse[w] > 0.0F) {
                    ++contacts;
                }
            }
            // The border test uses the car's segment, not seg2, and runs for every point whether
            // or not it touches the ground.
            this.applyCollision(track.segments[segment].right,
                    track.segments[segment].point, wx, wy, wz, 1.0F);
        }
        // Sums are divided by the contact count, so two contacts each adding 4 give (4 + 4)/2 = 4.
        // impulse* go to angVel and angImpulse* go to vel.
        if (contacts > 0) {
            float inv = 1.0F / (float) contacts;
            angVelX += impulseX * inv;
            angVelY += impulseY * inv;
            angVelZ += impulseZ * inv;
            velX += angImpulseX * inv;
            velY += angImpulseY * inv;
            velZ += angImpulseZ * inv;
        }
        // render uses wheelSpin as a rotation angle in degrees.
        int k = springForces.length;
        while (k-- > 0) {
            wheelSpin[k] += springForces[k];
        }
    }

    /**
     * Adds friction and drive at one contact point to the torque and linear force accumulators,
     * then a normal impulse to the impulse sums. r is the lever arm from the car centre, and v =
     * dir × r + angVel is the point's velocity.
     */
    private void applyWheelForce(int wheel, Vector3 normal, float depth) {
        float fy;
        float fx;
        float nx = normal.x;
        float ny = normal.y;
        float nz = normal.z;
        float rx = bodyPoints[wheel << 2 | 0] - this.posX;
        float ry = bodyPoints[wheel << 2 | 1] - this.posY;
        float rz = bodyPoints[wheel << 2 | 2] - this.posZ;
        float vx = this.dirY * rz - ry * this.dirZ + this.angVelX;
        float vy = this.dirZ * rx - rz * this.dirX + this.angVelY;
        float vz = this.dirX * ry - rx * this.dirY + this.angVelZ;
        // Points 2 and up use the car's own Z axis as their heading; points 0 and 1 use the
        // steered heading.
        if (wheel >= 2) {
            fx = carMatrix[2];
            fy = carMatrix[10];
        } else {
            fx = steerDir[0];
            fy = steerDir[2];
        }
        if (wheel >= 4) {
            // Roof corners only get a damping friction
            float pushX = -vx * 5.0F;
            float pushZ = -vz * 5.0F;
            this.forceX += ry * pushZ;
            this.forceY += rz * pushX - pushZ * rx;
            this.forceZ -= pushX * ry;
            this.extraForceX += pushX;
            this.extraForceZ += pushZ;
        } else {
            // forward and lateral are the XZ components of v along and across the heading. Only
            // wheels 0-3 reach here, matching the four slots of springForces.
            float forward = vx * fx + vz * fy;
            this.springForces[wheel] = (forward + this.throttle) * 0.2F;
            float lateral = vx * fy - vz * fx;
            float slip = Math.abs(ArcTable.toAngle(lateral / (float) Math.sqrt(vx * vx + vz * vz), 1.0F));
            float grip = lateral * 2.5F;
            float sideForce;
            // Above 5 the factor falls linearly from 5 to 2.5 at 90, so slip 47.5 gives 5·(1 −
            // 0.25) = 3.75. Below 5 it equals slip, so both branches give 5 at slip 5.
            if (slip >= 5.0F) {
                sideForce = grip * ((1.0F - 0.5F * (slip - 5.0F) / 85.0F) * 5.0F);
            } else {
                sideForce = grip * slip;
            }
            // The cap is 75 for the front wheels and 112.5 for the rear, scaled by the normal's Y,
            // so sloped ground lowers it.
            float limit = (wheel <= 1 ? 75.0F : 112.5F) * ny;
            if (sideForce > limit) {
                sideForce = limit;
            }
            if (sideForce < -limit) {
                sideForce = -limit;
            }
            // Side force acts along (-fy, fx), across the heading, and 0.2·forward is taken off
            // along the heading as resistance.
            float pushX = -fy * sideForce - fx * forward * 0.2F;
            float pushZ = fx * sideForce - fy * forward * 0.2F;
            if (!this.handbrake) {
                // Front wheels drive the car
                if (wheel < 2 && this.throttle != 0.0F) {
                    // No drive while the car is upside down. Throttle 2 on flat ground with the
                    // car upright (ny = carMatrix[5] = 1) gives 60 along the heading.
                    float drive = this.carMatrix[5] <= 0.0F ? 0.0F : 30.0F * this.throttle * ny * this.carMatrix[5];
                    pushX += fx * drive;
                    pushZ += fy * drive;
                }
            }
            // Torque is r × push with push = (pushX, 0, pushZ), and the push itself is added as
            // linear force.
            this.forceX += ry * pushZ;
            this.forceY += rz * pushX - pushZ * rx;
            this.forceZ -= pushX * ry;
            this.extraForceX += pushX;
            this.extraForceZ += pushZ;
        }
        // A point separating faster than 1 along the normal gets no impulse and keeps its previous
        // contactImpulse value.
        float dot = nx * vx + ny * vy + nz * vz;
        if (dot > 1.0F) {
            return;
        }
        scratchVec[0] = ry * nz - ny * rz;
        scratchVec[1] = rz * nx - nz * rx;
        scratchVec[2] = rx * ny - nx * ry;
        this.worldTransform.transform(scratchVec);
        // Effective mass term n · ((I⁻¹(r × n)) × r), plus 0.5 for the linear part.
        float denom = nx * (scratchVec[1] * rz - ry * scratchVec[2])
                + ny * (scratchVec[2] * rx - rz * scratchVec[0])
                + nz * (scratchVec[0] * ry - rx * scratchVec[1])
                + 0.5F;
        // Depth × 15 minus 1.3 × approach speed: depth 0.2, dot -1 and denom 2 give (3 + 1.3)/2 =
        // 2.15.
        this.contactImpulse[wheel] = (depth * 15.0F - 1.3F * dot) / denom;
        if (this.contactImpulse[wheel] < 0.0F) {
            this.contactImpulse[wheel] = 0.0F;
            return;
        }
        float ix = this.contactImpulse[wheel] * nx;
        float iy = this.contactImpulse[wheel] * ny;
        float iz = this.contactImpulse[wheel] * nz;
        // Half the impulse J goes to the linear sum, and r × J goes to the angular sum.
        this.impulseX += ix * 0.5F;
        this.impulseY += iy * 0.5F;
        this.impulseZ += iz * 0.5F;
        this.angImpulseX += ry * iz - iy * rz;
        this.angImpulseY += rz * ix - iz * rx;
        this.angImpulseZ += rx * iy - ix * ry;
    }

    /**
     * Height of the segment plane (normal up, through point) at (x, z), found by solving up·(x, y,
     * z) = up·point for y. up.y must be non-zero; with up (0,1,0) and a point at y 5 it returns 5.
     */
    private static float wheelHeight(SplinePoint seg, float x, float z) {
        float dot = Vector3.dot(seg.up, seg.point);
        return dot / seg.up.y - seg.up.x / seg.up.y * x - seg.up.z / seg.up.y * z;
    }

    /**
     * Pushes a point back when it lies beyond a track border. dir starts as the segment's right
     * vector, and extra takes the place of depth in the impulse.
     */
    private void applyCollision(Vector3 dir, Vector3 pos, float px, float py, float pz, float extra) {
        pos.minus(new Vector3(px, py, pz));
        // Test against both track borders, 55 units to each side of the centre line
        if (Vector3.dot(pos.plus(dir.scaled(-55.0F)).minus(new Vector3(px, py, pz)), dir) < 1.0F) {
            // If this second test also stays below 1, the point is inside both borders; otherwise
            // the current dir serves as the push-back normal.
            dir = dir.negate();
            if (Vector3.dot(pos.plus(dir.scaled(-55.0F)).minus(new Vector3(px, py, pz)), dir) < 1.0F) {
                return;
            }
        }
        float nx = dir.x;
        float ny = dir.y;
        float nz = dir.z;
        float rx = px - this.posX;
        float ry = py - this.posY;
        float rz = pz - this.posZ;
        float dot = nx * (this.dirY * rz - ry * this.dirZ + this.angVelX)
                + ny * (this.dirZ * rx - rz * this.dirX + this.angVelY)
                + nz * (this.dirX * ry - rx * this.dirY + this.angVelZ);
        if (dot > 1.0F) {
            return;
        }
        // Each contacting point raises SceneMain.lives by one, up to 190.
        if (SceneMain.lives < 190) {
            SceneMain.lives++;
        }
        // Time accumulates only during contacts, and each full 1000 ms takes one throttle step
        // off; 31 frames of 33 ms with one point touching reach 1023.
        engineTimer += (float) TimedScene.frameDeltaMillis;
        if (engineTimer > 1000.0F && throttle >= 1.0F) {
            throttle -= 1.0F;
            engineTimer -= 1000.0F;
        }
        scratchVec[0] = ry * dir.z - ny * rz;
        scratchVec[1] = rz * dir.x - dir.z * rx;
        scratchVec[2] = rx * dir.y - dir.x * ry;
        this.worldTransform.transform(scratchVec);
        float denom = nx * (scratchVec[1] * rz - ry * scratchVec[2])
                + ny * (scratchVec[2] * rx - rz * scratchVec[0])
                + nz * (scratchVec[0] * ry - rx * scratchVec[1])
                + 0.5F;
        // With extra 1, dot -2 and denom 3, the impulse is (15 + 2.6)/3 ≈ 5.87.
        float impulse = (extra * 15.0F - 1.3F * dot) / denom;
        if (impulse < 0) {
            impulse = 0.0F;
        }
        float fx = impulse * nx;
        float fy = impulse * ny;
        float fz = impulse * nz;
        angVelX += fx * 0.5F;
        angVelY += fy * 0.5F;
        angVelZ += fz * 0.5F;
        // The angular response keeps only the direction of r × f, scaled to 200, so its size does
        // not depend on the impulse.
        Vector3 imp = new Vector3(ry * fz - fy * rz, rz * fx - fz * rx, rx * fy - fx * ry);
        imp.normalize();
        velX += imp.x * 200.0F;
        velY += imp.y * 200.0F;
        velZ += imp.z * 200.0F;
    }

    /**
     * Poses the wheel nodes, then draws the body at bodyTransform, the two tail lights when the
     * handbrake is on, and a shadow at the segment height.
     */
    public final void render() {
        // Children 2 and 4 get ±steerAngle about Y and then spin about X; children 3 and 1 only
        // spin.
        Group child = (Group) this.carGroup.getChild(0);
        Transform wheel, inv;
        float[] matrix;
        (wheel = new Transform()).postRotate(this.steerAngle, 0.0F, 1.0F, 0.0F);
        wheel.postRotate(this.wheelSpin[0], 1.0F, 0.0F, 0.0F);
        ((Transformable) child.getChild(2)).setTransform(wheel);
        wheel.setIdentity();
        wheel.postRotate(-this.steerAngle, 0.0F, 1.0F, 0.0F);
        wheel.postRotate(this.wheelSpin[1], 1.0F, 0.0F, 0.0F);
        ((Transformable) child.getChild(4)).setTransform(wheel);
        wheel.setIdentity();
        wheel.postRotate(this.wheelSpin[3], 1.0F, 0.0F, 0.0F);
        ((Transformable) child.getChild(3)).setTransform(wheel);
        wheel.setIdentity();
        wheel.postRotate(this.wheelSpin[2], 1.0F, 0.0F, 0.0F);
        ((Transformable) child.getChild(1)).setTransform(wheel);
        float[] saveM = new float[16];
        this.bodyTransform.get(saveM);
        this.bodyTransform.set(saveM);
        TimedScene.graphics3D.render(this.carGroup, this.bodyTransform);
        if (this.handbrake) {
            float[] m1 = new float[16];
            float[] m2 = new float[16];
            // Copying the camera matrix and replacing its translation entries (row-major [3], [7],
            // [11]) with a tail point gives each light the camera's rotation at that point.
            CameraController.cameraTransform.get(m1);
            CameraController.cameraTransform.get(m2);
            m1[3] = this.tailPoints[4];
            m1[7] = this.tailPoints[5];
            m1[11] = this.tailPoints[6];
            m2[3] = this.tailPoints[0];
            m2[7] = this.tailPoints[1];
            m2[11] = this.tailPoints[2];
            this.tlight.set(m1);
            this.trlight.set(m2);
            this.tlight.postScale(1.5F, 1.5F, 1.5F);
            this.trlight.postScale(1.5F, 1.5F, 1.5F);
            TimedScene.graphics3D.render(this.backlightMesh, this.tlight);
            TimedScene.graphics3D.render(this.backlightInstance, this.trlight);
        }
        matrix = new float[16];
        this.bodyTransform.get(matrix);
        // The shadow keeps the body's X, Z and rotation but sits 2 units above the segment point's
        // height.
        matrix[7] = this.track.segments[this.segment].point.y + 2.0F;
        (inv = new Transform()).set(matrix);
        TimedScene.graphics3D.render(this.shadowMesh, inv);
    }

    /**
     * Targets a point 6 units back along the car's Z axis and 8.5 up, looking along -Z. The
     * distance switches to 22 above 40 and to 15 below 30 and is left unchanged in between. Frame
     * time is passed in seconds.
     */
    public final void updateCamera() {
        GameObject.cameraRig.setOffset(this.posX - this.carMatrix[2] * 6.0F, this.posY + 8.5F, this.posZ - this.carMatrix[10] * 6.0F);
        if (this.cameraDistance > 40.0F) {
            GameObject.cameraRig.setDistance(22.0F);
        } else if (this.cameraDistance < 30.0F) {
            GameObject.cameraRig.setDistance(15.0F);
        }
        GameObject.cameraRig.setDirection(-this.carMatrix[2], -this.carMatrix[6], -this.carMatrix[10]);
        GameObject.cameraRig.update(TimedScene.frameDeltaMillis * 0.001F);
    }

    /**
     * True when the linear velocity in XZ points against the tangent of the current track point
     * while also pointing along the car's Z axis.
     */
    private boolean isDrifting() {
        SplinePoint segment;
        segment = this.track.segments[this.trackIndex % this.track.segments.length];
        if (this.angVelX * segment.tangent.x + this.angVelZ * segment.tangent.z < 0.0F && this.angVelX * this.carMatrix[2] + this.angVelZ * this.carMatrix[10] > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets X and Z and writes a yaw rotation with direction (rx, rz) into carMatrix: [0] = [10] =
     * rz, [2] = rx, [8] = -rx. (rx, rz) must be unit length for a pure rotation, and the next
     * integrate overwrites carMatrix from orientationTransform.
     */
    public final void setPlacement(float x, float z, float rx, float rz) {
        this.posX = x;
        this.posZ = z;
        this.carMatrix[8] = -rx;
        this.carMatrix[2] = rx;
        this.carMatrix[10] = rz;
        this.carMatrix[0] = rz;
    }
}
