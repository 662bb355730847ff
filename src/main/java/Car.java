/*
 * Simulates a car as a rigid body on a spline track and draws it with M3G, using Transform objects
 * for both the physics maths and the rendering. updatePhysics moves the position, integrates a
 * quaternion orientation and maps ten body points and four shadow points into world space. It then
 * turns ground penetration and side-wall contacts into forces, torques and impulses through
 * applySuspension and resolveCollision. Steering reaches the physics only through sinSteer and
 * cosSteer, which updateSteering sets from the steerInput that handleInput writes. Contact forces
 * gathered in one updatePhysics call are integrated at the start of the next one, while contact
 * impulses are applied in the same call.
 */
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.VertexArray;

public final class Car {
    /**
     * Ten points, three byte coordinates each, in car-local space; updatePhysics transforms them
     * into bodyPoints on each call.
     */
    private VertexArray bodyVertices;
    /**
     * Four car-local points transformed into shadowPoints; render places the brake lights at
     * points 2 and 3 of the result.
     */
    private VertexArray shadowVertices;
    /**
     * Rebuilt in updatePhysics as a translation to the car position followed by rotationTransform;
     * render draws the car with it.
     */
    private Transform bodyTransform;
    private Transform shadowTransform;
    /**
     * Rotation times inverse inertia times transposed rotation, which is the inverse inertia
     * expressed in world axes; it turns the angularVelocity fields into the localAngular fields
     * and scales lever arms in the impulse formulas.
     */
    private Transform orientationTransform;
    /**
     * Inverse of the diagonal inertia matrix built in the constructor; it is only read afterwards.
     */
    private Transform inertiaInverse;
    /**
     * Body rotation built from the orientation quaternion; it has no translation, so transforming
     * a direction with it leaves w unchanged.
     */
    private Transform rotationTransform;
    
    public float posX, posY, posZ;
    /**
     * Index of the next segment point the car must pass; it is only incremented and is taken
     * modulo the segment count, so it also counts laps.
     */
    public int checkpointIndex = 10;
    /**
     * Signed distance of the car past the current checkpoint along the negated tangent, from the
     * last updateTrackProgress call; a negative value stops any checkpoint advance on the next
     * call.
     */
    public float surfaceDistance = 0.0F;
    /**
     * Grows by 10 for each checkpoint passed.
     */
    public float distanceAhead = 0.0F;
    /**
     * Integrated from torque and then mapped through orientationTransform, so these play the part
     * of angular momentum in world axes.
     */
    public float angularVelocityX, angularVelocityY, angularVelocityZ;
    public float velocityX, velocityY, velocityZ;
    public float forceX, forceY, forceZ;
    public float torqueX, torqueY, torqueZ;
    /**
     * World-space angular velocity: the world inverse inertia applied to the angularVelocity
     * fields; it spins the quaternion and gives point velocities.
     */
    public float localAngularX, localAngularY, localAngularZ;
    public float orientationX, orientationY, orientationZ, orientationW;
    /**
     * Filled only by placeAt and resetMotion, so it can differ from the current orientation, which
     * worldMatrix holds.
     */
    public float[] rotationMatrix = new float[16];
    /**
     * Steered rolling direction of wheels 0 and 1 in world axes, rebuilt in each updatePhysics
     * call from sinSteer and cosSteer; w stays 1 because the rotation has no translation.
     */
    public float[] forwardVector = new float[] { 0.0F, 0.0F, 0.0F, 1.0F };
    public Track track = null;
    public int trackSegment;
    /**
     * Row-major copy of rotationTransform: entries 2, 6 and 10 are the world direction of the
     * car's local Z axis, and entry 5 is the Y part of its local Y axis.
     */
    public float[] worldMatrix;
    /**
     * Accumulated wheel rotation in degrees, passed to postRotate in render.
     */
    public float[] wheelAngles;
    /**
     * Amount added to wheelAngles on each physics step; it keeps its last contact value while a
     * wheel is off the ground.
     */
    public float[] wheelSpin;
    /**
     * Penetration of wheels 0-3, clamped to the range -0.5 to 1.5.
     */
    public float[] suspensionOffset;
    /**
     * Normal impulse per tested point, with eight entries so the four upside-down points have
     * slots too; negative results are stored as zero.
     */
    public float[] wheelImpulse;
    /**
     * Ten world points at four floats each (x, y, z, w), so point k starts at index 4k.
     */
    public float[] bodyPoints = null;
    public float[] shadowPoints = null;
    /**
     * Elapsed time when the car crossed the finish, or -1 until then.
     */
    public int finishTime = -1;
    /**
     * Scratch 4-vector used to pass the angular values through orientationTransform.
     */
    private float[] localAngularVector = new float[] { 0.0F, 0.0F, 0.0F, 1.0F };
    /**
     * Static scratch shared by every Car instance for the lever-arm maths; each use overwrites it,
     * so those calls must not interleave.
     */
    private static float[] scratchVector = new float[4];

    /**
     * After the constructor this is a wrapper group whose child 0 is the loaded model; render
     * relies on that layout.
     */
    private Group carGroup = null;
    /**
     * Scales both the wheel spin rate and the front-wheel drive force; zero removes the drive
     * force.
     */
    public float throttle = 5.0F;
    public boolean handbrake;
    /**
     * Contact impulses summed over one updatePhysics call and averaged over the contacting points
     * at its end.
     */
    public float impulseX, impulseY, impulseZ;
    public float torqueImpulseX, torqueImpulseY, torqueImpulseZ;
    /**
     * Steering request from handleInput in quarter steps between -1 and 1; updateSteering uses
     * only its sign.
     */
    public float steerInput = 0.0F;
    /**
     * Current steering angle in degrees, kept within plus or minus maxSteerAngle.
     */
    public float steerAngle;
    public int steerRate;
    public float maxSteerAngle;
    public float cosSteer, sinSteer;
    /**
     * Set for each tested point in updatePhysics, so it ends holding the result for point 0, the
     * last one tested.
     */
    public boolean onGround = false;
    public float speed;
    public float cameraHeight = 8.5F;
    public float cameraDistance = 2.0F;
    public Mesh shadowMesh = null;
    public Mesh backlightMesh, backlightMeshCopy = null;
    public Transform leftBacklightTransform = new Transform();
    public Transform rightBacklightTransform = new Transform();
    public boolean brakeLightsOn, shadowVisible;
    /**
     * Wall hit by the last contact: -1 for the wall at -55 along the segment's right vector, 1 for
     * the opposite one; it keeps its value when no wall is hit.
     */
    public int contactSide = 0;
    /**
     * Dot product of the wall normal and the car's Z axis at the last contact; it is zero after a
     * test that finds no contact.
     */
    public float contactSpeed;
    /**
     * Gains 33 per wall contact that is not separating; each time it passes 500, two lives are
     * added and 500 is removed.
     */
    public float scoreAccumulator = 0.0F;

    private String[] modelPaths = new String[] {
            "/car4.m3g",
            "/car2.m3g",
            "/car3.m3g",
            "/car1.m3g"
    };

    /**
     * Settings and model depend on SceneMain.carIndex, which selects both /carN.m3g and the
     * shadow quad, so they must be set before construction.
     */
    public Car() {
        // Besides setting up the car, this resets SceneMain.lives to zero.
        this.scoreAccumulator = 0.0F;
        SceneMain.lives = 0;
        this.cameraHeight = 8.5F;
        // Overrides the field initializer of 2.
        this.cameraDistance = 6.0F;
        this.maxSteerAngle = 45.0F;
        this.steerRate = 100;

        // Ten car-local points; updatePhysics treats points 0-3 as wheels and tests points 4-7
        // only when the car is upside down.
        byte[] bounds = new byte[] {
                (byte) 8, (byte) -2, (byte) 12,
                (byte) -8, (byte) -2, (byte) 12,
                (byte) -8, (byte) -2, (byte) -12,
                (byte) 8, (byte) -2, (byte) -12,
                (byte) 6, (byte) 6, (byte) 10,
                (byte) -6, (byte) 6, (byte) 10,
                (byte) -6, (byte) 6, (byte) -10,
                (byte) 6, (byte) 6, (byte) -10,
                (byte) 8, (byte) 0, (byte) 0,
                (byte) -8, (byte) 0, (byte) 0
        };
        // Any carIndex outside 1-4 keeps these twelve zero bytes, so all four shadow points
        // collapse onto the car origin.
        byte[] shadowBounds = new byte[12];
        switch (SceneMain.carIndex) {
            case 1:
                shadowBounds = new byte[] {
                        (byte) -7, (byte) -6, (byte) 0,
                        (byte) 7, (byte) -6, (byte) 0,
                        (byte) -4, (byte) 6, (byte) -12,
                        (byte) 4, (byte) 6, (byte) -12
                };
                break;
            case 2:
                shadowBounds = new byte[] {
                        (byte) -7, (byte) -6, (byte) 0,
                        (byte) 7, (byte) -6, (byte) 0,
                        (byte) -4, (byte) 5, (byte) -11,
                        (byte) 4, (byte) 5, (byte) -11
                };
                break;
            case 3:
                shadowBounds = new byte[] {
                        (byte) -7, (byte) -6, (byte) 0,
                        (byte) 7, (byte) -6, (byte) 0,
                        (byte) -5, (byte) 5, (byte) -12,
                        (byte) 5, (byte) 5, (byte) -12
                };
                break;
            case 4:
                shadowBounds = new byte[] {
                        (byte) -7, (byte) -6, (byte) 0,
                        (byte) 7, (byte) -6, (byte) 0,
                        (byte) -4, (byte) 5, (byte) -11,
                        (byte) 4, (byte) 5, (byte) -11
                };
        }
        
        // Ten and four vertices of three byte components each; the set calls copy length/3
        // vertices, so the tables must hold exactly 30 and 12 bytes.
        this.bodyVertices = new VertexArray(10, 3, 1);
        this.shadowVertices = new VertexArray(4, 3, 1);
        this.bodyVertices.set(0, bounds.length / 3, bounds);
        this.shadowVertices.set(0, shadowBounds.length / 3, shadowBounds);
        
        this.inertiaInverse = new Transform();
        this.orientationTransform = new Transform();
        this.rotationTransform = new Transform();
        this.bodyTransform = new Transform();
        this.shadowTransform = new Transform();
        
        // Diagonal inertia, so the inverse takes the reciprocal of each diagonal entry, for
        // example 1/106.6667 = 0.009375.
        float[] inertiaMatrix = new float[] {
            106.6667F, 0.0F, 0.0F, 0.0F,
            0.0F, 138.6667F, 0.0F, 0.0F,
            0.0F, 0.0F, 53.33333F, 0.0F,
            0.0F, 0.0F, 0.0F, 1.0F
        };
        
        this.inertiaInverse.set(inertiaMatrix);
        this.inertiaInverse.invert();
        
        Group root = new Group();
        // The model path comes from carIndex, so carIndex 2 loads /car2.m3g.
        this.carGroup = (Group) ResourceLoader.loadSceneNode(new StringBuffer().append("/car").append(SceneMain.carIndex).append(".m3g").toString());
        this.shadowMesh = (Mesh) ResourceLoader.loadSceneNode("/carShadow.m3g");
        this.backlightMesh = (Mesh) ResourceLoader.loadSceneNode("/backlight.m3g");
        // A second mesh lets the left and right brake lights be drawn with separate meshes.
        this.backlightMeshCopy = (Mesh) this.backlightMesh.duplicate();
        
        // The model is turned 180 degrees about Y and then wrapped in a new root, so the transform
        // passed at render time leaves this turn in place and getChild(0) finds the model.
        this.carGroup.setOrientation(180.0F, 0.0F, 1.0F, 0.0F);
        root.addChild(this.carGroup);
        this.carGroup = root;
        
        // Four floats per point because Transform.transform with W set to true writes x, y, z and
        // w.
        this.bodyPoints = new float[40];
        this.shadowPoints = new float[16];
        this.worldMatrix = new float[16];
        this.wheelImpulse = new float[8];
        this.wheelSpin = new float[4];
        this.wheelAngles = new float[4];
        this.suspensionOffset = new float[4];
        this.orientationX = 0.0F;
        this.orientationY = 0.0F;
        this.orientationZ = 0.0F;
        this.orientationW = 1.0F;
        
        // Builds R times inverse inertia times R transposed, and the second transpose restores
        // rotationTransform; with R still identity and zero angular values, localAngular stays
        // zero.
        this.orientationTransform.set(this.rotationTransform);
        this.orientationTransform.postMultiply(this.inertiaInverse);
        this.rotationTransform.transpose();
        this.orientationTransform.postMultiply(this.rotationTransform);
        this.rotationTransform.transpose();
        this.localAngularVector[0] = this.angularVelocityX;
        this.localAngularVector[1] = this.angularVelocityY;
        this.localAngularVector[2] = this.angularVelocityZ;
        this.orientationTransform.transform(this.localAngularVector);
        this.localAngularX = this.localAngularVector[0];
        this.localAngularY = this.localAngularVector[1];
        this.localAngularZ = this.localAngularVector[2];
    }

    /**
     * Returns 1 when |a| is larger than |b| and 0 otherwise, including when they are equal; for
     * example (-3, 2) gives 1 and (2, -2) gives 0.
     */
    private static float compareAbs(float a, float b) {
        if (a < 0.0F) {
            a = -1.0F * a;
        }
        if (b < 0.0F) {
            b = -1.0F * b;
        }
        return a > b ? 1.0F : 0.0F;
    }

    /**
     * Puts the car at rest at (x, y, z), facing along the current segment's tangent, and sets
     * finishTime back to -1; track and trackSegment must be valid. The yaw becomes the quaternion
     * (0, sin(yaw/2), 0, cos(yaw/2)), so a yaw of 90 degrees gives about (0, 0.7071, 0, 0.7071).
     * bodyTransform is not reset first, so the translation and rotation compose onto whatever it
     * already holds until updatePhysics rebuilds it.
     */
    public final void placeAt(float x, float y, float z) {
        this.angularVelocityX = this.angularVelocityY = this.angularVelocityZ = 0.0F;
        this.velocityX = this.velocityY = this.velocityZ = 0.0F;
        this.localAngularX = this.localAngularY = this.localAngularZ = 0.0F;
        this.forceX = this.forceY = this.forceZ = 0.0F;
        this.torqueX = this.torqueY = this.torqueZ = 0.0F;
        this.orientationX = this.orientationZ = 0.0F;
        
        Vector3 tangent = this.track.segments[this.trackSegment].tangent;
        // ArcTable.toAngle gives degrees here, since its result goes through Math.toRadians.
        float yaw = ArcTable.toAngle(tangent.x, tangent.z);
        double halfRad = Math.toRadians(yaw) / 2.0;
        this.orientationY = (float) Math.sin(halfRad);
        this.orientationW = (float) Math.cos(halfRad);
        this.steerAngle = 0.0F;
        
        this.rotationTransform.setIdentity();
        this.rotationTransform.postRotateQuat(this.orientationX, this.orientationY, this.orientationZ, this.orientationW);
        this.rotationTransform.get(this.rotationMatrix);
        this.finishTime = -1;
        
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.bodyTransform.postTranslate(this.posX, this.posY, this.posZ);
        this.bodyTransform.postMultiply(this.rotationTransform);
    }

    /**
     * Stops all motion and realigns the car with its segment's tangent like placeAt does. Unlike
     * placeAt, it keeps the position, lifting it by 10, and leaves finishTime and bodyTransform
     * unchanged.
     */
    private void resetMotion() {
        this.posY += 10.0F;
        this.angularVelocityX = this.angularVelocityY = this.angularVelocityZ = 0.0F;
        this.velocityX = this.velocityY = this.velocityZ = 0.0F;
        this.localAngularX = this.localAngularY = this.localAngularZ = 0.0F;
        this.forceX = this.forceY = this.forceZ = 0.0F;
        this.torqueX = this.torqueY = this.torqueZ = 0.0F;
        this.orientationX = this.orientationZ = 0.0F;
        
        Vector3 tangent = this.track.segments[this.trackSegment].tangent;
        float yaw = ArcTable.toAngle(tangent.x, tangent.z);
        double halfRad = Math.toRadians(yaw) / 2.0;
        this.orientationY = (float) Math.sin(halfRad);
        this.orientationW = (float) Math.cos(halfRad);
        this.steerAngle = 0.0F;
        
        this.rotationTransform.setIdentity();
        this.rotationTransform.postRotateQuat(this.orientationX, this.orientationY, this.orientationZ, this.orientationW);
        this.rotationTransform.get(this.rotationMatrix);
    }

    /**
     * Sets steerInput and handbrake from keys or tilt, and sets brakeLightsOn only on the key
     * path; bit 0x400 in pressedKeyBits first resets motion.
     */
    public final void handleInput() {
        if ((Input.pressedKeyBits & 0x400) != 0) {
            this.resetMotion();
        }

        if (MainMIDlet.sensorFound) {
            // compareAbs is 0 when |tiltX| is at most |tiltY|, so whichever tilt is larger decides
            // whether this call steers or brakes.
            if (compareAbs(SceneMain.tiltX, SceneMain.tiltY) == 0.0F) {
                // Tilt beyond steerTilt moves steerInput by 0.25 toward that side; inside the dead
                // zone steerInput snaps to 0.
                if (SceneMain.tiltY < -SceneMain.steerTilt) {
                    if (this.steerInput < 1.0F) {
                        this.steerInput += 0.25F;
                        return;
                    }
                } else if (SceneMain.tiltY > SceneMain.steerTilt) {
                    if (this.steerInput > -1.0F) {
                        this.steerInput -= 0.25F;
                        return;
                    }
                } else {
                    this.steerInput = 0.0F;
                    return;
                }
            } else {
                // Brake path: steering is released and handbrake follows tiltX alone.
                if (SceneMain.tiltX > SceneMain.brakeTilt) {
                    this.handbrake = true;
                } else {
                    this.handbrake = false;
                }
                this.steerInput = 0.0F;
                return;
            }
        } else {
            // Key bit 4, or a steerAngle strictly between 40 and 140, steers one way; bit 8, or a
            // steerAngle between -140 and -40, steers the other way. Starting from 0, four calls
            // of 0.25 reach the limit of 1.
            if ((Input.keyBits & 4) != 0 || (Input.steerAngle > 40.0F && Input.steerAngle < 140.0F)) {
                if (this.steerInput < 1.0F) {
                    this.steerInput += 0.25F;
                }
            } else if ((Input.keyBits & 8) != 0 || (Input.steerAngle < -40.0F && Input.steerAngle > -140.0F)) {
                if (this.steerInput > -1.0F) {
                    this.steerInput -= 0.25F;
                }
            } else {
                this.steerInput = 0.0F;
            }

            // Handbrake comes from bit 2 in pressedKeyBits or from a steerAngle of magnitude 140
            // to 180, so the steering and braking angle ranges do not overlap.
            if ((Input.pressedKeyBits & 2) != 0 || (Input.steerAngle >= 140.0F && Input.steerAngle <= 180.0F) || (Input.steerAngle < -140.0F && Input.steerAngle >= -180.0F)) {
                this.handbrake = true;
                this.brakeLightsOn = true;
            } else {
                this.handbrake = false;
                this.brakeLightsOn = false;
            }
        }
    }

    /**
     * Moves steerAngle toward steerInput's side at steerRate times dt and clamps it to
     * maxSteerAngle; with steerRate 100 and dt 0.033 it gains 3.3 per call and reaches 45 on the
     * 14th call. With no input it halves on each call and snaps to 0 below 1: 45, 22.5, 11.25,
     * 5.625, 2.8125, 1.40625, then 0.
     */
    public final void updateSteering(float dt) {
        if (this.steerInput > 0.0F) {
            this.steerAngle += this.steerRate * dt;
            if (this.steerAngle > this.maxSteerAngle) {
                this.steerAngle = this.maxSteerAngle;
            }
        } else if (this.steerInput < 0.0F) {
            this.steerAngle -= this.steerRate * dt;
            if (this.steerAngle < -this.maxSteerAngle) {
                this.steerAngle = -this.maxSteerAngle;
            }
        } else if (this.steerAngle != 0.0F) {
            this.steerAngle /= 2.0F;
            if (Math.abs(this.steerAngle) < 1.0F) {
                this.steerAngle = 0.0F;
            }
        }

        float steerRad = (float) (this.steerAngle * Math.PI / 180.0);
        this.sinSteer = (float) Math.sin(steerRad);
        this.cosSteer = (float) Math.cos(steerRad);
    }

    /**
     * Advances checkpointIndex past each segment point the car is ahead of, one segment at a time,
     * then checks for the finish.
     */
    public final void updateTrackProgress() {
        float forwardDot;
        while (true) {
            int seg = this.checkpointIndex % this.track.segments.length;
            Vector3 position = this.track.segments[seg].point;
            Vector3 toCar = new Vector3(this.posX - position.x, 0.0F, this.posZ - position.z);
            forwardDot = Vector3.dot(toCar, this.track.segments[seg].tangent.negate());
            float distanceSq = toCar.x * toCar.x + toCar.z * toCar.z;
            
            // The loop stops once the car is not ahead of the checkpoint, when the previous call
            // left surfaceDistance negative, or when the checkpoint is at least sqrt(6000), about
            // 77.5 units, away horizontally.
            if (forwardDot >= 0.0F || this.surfaceDistance < 0.0F || distanceSq >= 6000.0F) {
                break;
            }
            this.distanceAhead += 10.0F;
            this.checkpointIndex++;
        }

        // Stores the signed distance to the first checkpoint not yet passed.
        this.surfaceDistance = forwardDot;
        // Laps counted from checkpoint 1: with 100 segments and a stage count of 3, the finish
        // time is taken once checkpointIndex reaches 302, and only once, because finishTime must
        // still be negative.
        float progress = (float) (this.checkpointIndex - 1) / (float) this.track.segments.length;
        if (progress > SceneMain.getStageCount() && this.finishTime < 0) {
            this.finishTime = SceneMain.getElapsedTime();
        }
    }

    /**
     * Height of the plane through segment.point with normal segment.up at (localX, localZ), from
     * up·p = up·point solved for y; if up.y is zero, the float division gives an infinite or NaN
     * height.
     */
    private static float surfaceHeight(SplinePoint segment, float localX, float localZ) {
        Vector3 up = segment.up;
        return Vector3.dot(up, segment.point) / up.y - up.x / up.y * localX - up.z / up.y * localZ;
    }

    /**
     * Runs one fixed step, using 0.033 as the time step for position and angular velocity and
     * 0.0165 for linear velocity.
     */
    public final void updatePhysics() {
        // Values within 0.0001 of zero are snapped to zero so the body can come fully to rest.
        if (this.angularVelocityX < 1.0E-4F && this.angularVelocityX > -1.0E-4F) {
            this.angularVelocityX = 0.0F;
        }
        if (this.angularVelocityY < 1.0E-4F && this.angularVelocityY > -1.0E-4F) {
            this.angularVelocityY = 0.0F;
        }
        if (this.angularVelocityZ < 1.0E-4F && this.angularVelocityZ > -1.0E-4F) {
            this.angularVelocityZ = 0.0F;
        }
        if (this.velocityX < 1.0E-4F && this.velocityX > -1.0E-4F) {
            this.velocityX = 0.0F;
        }
        if (this.velocityY < 1.0E-4F && this.velocityY > -1.0E-4F) {
            this.velocityY = 0.0F;
        }
        if (this.velocityZ < 1.0E-4F && this.velocityZ > -1.0E-4F) {
            this.velocityZ = 0.0F;
        }

        // Horizontal speed only; vertical velocity does not count.
        this.speed = (float) Math.sqrt(this.velocityX * this.velocityX + this.velocityZ * this.velocityZ);
        this.posX += this.velocityX * 0.033F;
        this.posY += this.velocityY * 0.033F;
        this.posZ += this.velocityZ * 0.033F;
        
        if (this.trackSegment < 0) {
            this.trackSegment = 0;
        }

        // If the lookup throws, trackSegment keeps its old value and the step goes on.
        try {
            this.trackSegment = this.track.findSegment(new Vector3(this.posX, this.posY, this.posZ), this.trackSegment);
        } catch (Exception ex) {
            System.out.println("1");
        }

        // The points are placed with the rotation from the previous step, before the orientation
        // is advanced below.
        this.bodyTransform.setIdentity();
        this.bodyTransform.postTranslate(this.posX, this.posY, this.posZ);
        this.bodyTransform.postMultiply(this.rotationTransform);
        this.bodyTransform.transform(this.bodyVertices, this.bodyPoints, true);
        this.shadowTransform.setIdentity();
        this.shadowTransform.postTranslate(this.posX, this.posY, this.posZ);
        this.shadowTransform.postMultiply(this.rotationTransform);
        this.shadowTransform.transform(this.shadowVertices, this.shadowPoints, true);

        // Gravity adds 200 downward per step, a velocity change of 3.3 after the 0.0165 factor;
        // drag is |v|·v·0.002 per axis, so a velocityX of 50 loses 5 of force, which is 0.0825 of
        // speed.
        this.forceY -= 200.0F;
        this.torqueX -= (this.angularVelocityX >= 0.0F ? this.angularVelocityX : -this.angularVelocityX) * this.angularVelocityX * 0.002F;
        this.torqueY -= (this.angularVelocityY >= 0.0F ? this.angularVelocityY : -this.angularVelocityY) * this.angularVelocityY * 0.002F;
        this.torqueZ -= (this.angularVelocityZ >= 0.0F ? this.angularVelocityZ : -this.angularVelocityZ) * this.angularVelocityZ * 0.002F;
        this.forceX -= (this.velocityX >= 0.0F ? this.velocityX : -this.velocityX) * this.velocityX * 0.002F;
        this.forceY -= (this.velocityY >= 0.0F ? this.velocityY : -this.velocityY) * this.velocityY * 0.002F;
        this.forceZ -= (this.velocityZ >= 0.0F ? this.velocityZ : -this.velocityZ) * this.velocityZ * 0.002F;
        // The forces integrated here include those applySuspension added during the previous call,
        // because they are cleared only after this use.
        this.velocityX += 0.0165F * this.forceX;
        this.velocityY += 0.0165F * this.forceY;
        this.velocityZ += 0.0165F * this.forceZ;
        // Quaternion derivative with ω = localAngular: the vector part is ω × q plus w·ω and the
        // scalar part is -ω·q, each scaled by 0.01.
        float dqxAngular = this.localAngularY * this.orientationZ - this.orientationY * this.localAngularZ;
        float dqyAngular = this.localAngularZ * this.orientationX - this.orientationZ * this.localAngularX;
        float dqzAngular = this.localAngularX * this.orientationY - this.orientationX * this.localAngularY;
        this.orientationX += (dqxAngular + this.localAngularX * this.orientationW) * 0.01F;
        this.orientationY += (dqyAngular + this.localAngularY * this.orientationW) * 0.01F;
        this.orientationZ += (dqzAngular + this.localAngularZ * this.orientationW) * 0.01F;
        this.orientationW -= (this.localAngularX * this.orientationX + this.localAngularY * this.orientationY + this.localAngularZ * this.orientationZ) * 0.01F;
        this.rotationTransform.setIdentity();
        this.rotationTransform.postRotateQuat(this.orientationX, this.orientationY, this.orientationZ, this.orientationW);
        this.angularVelocityX += 0.033F * this.torqueX;
        this.angularVelocityY += 0.033F * this.torqueY;
        this.angularVelocityZ += 0.033F * this.torqueZ;
        // Recomputes the world inverse inertia for the new rotation, then turns the
        // angularVelocity fields into localAngular with it.
        this.orientationTransform.set(this.rotationTransform);
        this.orientationTransform.postMultiply(this.inertiaInverse);
        this.rotationTransform.transpose();
        this.orientationTransform.postMultiply(this.rotationTransform);
        this.rotationTransform.transpose();
        this.rotationTransform.get(this.worldMatrix);
        this.localAngularVector[0] = this.angularVelocityX;
        this.localAngularVector[1] = this.angularVelocityY;
        this.localAngularVector[2] = this.angularVelocityZ;
        this.orientationTransform.transform(this.localAngularVector);
        this.localAngularX = this.localAngularVector[0];
        this.localAngularY = this.localAngularVector[1];
        this.localAngularZ = this.localAngularVector[2];
        // Clearing here means the damping torques and contact forces added below take effect in
        // the next step.
        this.torqueX = this.torqueY = this.torqueZ = 0.0F;
        this.forceX = this.forceY = this.forceZ = 0.0F;

        // The two comparisons together hold unless the difference exactly equals the scaled value,
        // so a damping torque of 1.32 times the angular value is added on nearly every step.
        if (this.bodyPoints[16] - this.bodyPoints[0] > this.angularVelocityZ * 0.01F || this.bodyPoints[16] - this.bodyPoints[0] < this.angularVelocityZ * 0.01F) {
            this.torqueZ -= this.angularVelocityZ * 1.32F;
        }

        if (this.bodyPoints[2] - this.bodyPoints[18] > this.angularVelocityX * 0.01F || this.bodyPoints[2] - this.bodyPoints[18] < this.angularVelocityX * 0.01F) {
            this.torqueX -= this.angularVelocityX * 1.32F;
        }

        // The steered rolling direction: (sin, 0, cos) of steerAngle, rotated by the body.
        this.forwardVector[0] = this.sinSteer;
        this.forwardVector[1] = 0.0F;
        this.forwardVector[2] = this.cosSteer;
        this.rotationTransform.transform(this.forwardVector);
        
        // When the car is upside down the roof points are tested as well
        int wheelCount = this.worldMatrix[5] < -0.1F ? 8 : 4;
        // Impulses are gathered fresh each step, unlike the forces.
        this.torqueImpulseZ = this.torqueImpulseY = this.torqueImpulseX = 0.0F;
        this.impulseZ = this.impulseY = this.impulseX = 0.0F;
        
        int groundContactCount = 0;
        // Points are tested from the highest index down to 0; idx is the start of a point's four
        // floats.
        while (wheelCount-- > 0) {
            int idx = wheelCount << 2;
            float wheelX = this.bodyPoints[idx + 0];
            float wheelY = this.bodyPoints[idx + 1];
            float wheelZ = this.bodyPoints[idx + 2];

            // Each point looks up its own segment, starting from the car's, and compares its
            // height with that segment's plane; positive penetration means the point is below the
            // surface.
            int surfaceSegment = this.track.findSegment(new Vector3(wheelX, wheelY, wheelZ), this.trackSegment);
            float surfaceHeightVal = surfaceHeight(this.track.segments[surfaceSegment], wheelX, wheelZ);
            float penetration = surfaceHeightVal - this.bodyPoints[idx + 1];

            if (penetration >= 0.0F) {
                this.onGround = true;
            } else {
                this.onGround = false;
            }
            
            if (wheelCount < 4) {
                this.suspensionOffset[wheelCount] = penetration;
                if (this.suspensionOffset[wheelCount] > 1.5F) {
                    this.suspensionOffset[wheelCount] = 1.5F;
                }
                if (this.suspensionOffset[wheelCount] < -0.5F) {
                    this.suspensionOffset[wheelCount] = -0.5F;
                }
            }

            // A contact counts only when its stored wheelImpulse is positive; when applySuspension
            // returns before computing a new impulse, the value from an earlier step decides.
            if (penetration > 0.0F) {
                this.applySuspension(wheelCount, this.track.segments[surfaceSegment].up, penetration);
                if (this.wheelImpulse[wheelCount] > 0.0F) {
                    groundContactCount++;
                }
            }

            // Every tested point checks the walls of the car's segment, not its own, whether or
            // not it touches the ground.
            try {
                this.resolveCollision(this.track.segments[this.trackSegment].right, this.track.segments[this.trackSegment].point, wheelX, wheelY, wheelZ, 1.0F);
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("Exception in Car class update2222222222\t:\t").append(this.trackSegment).toString());
            }
        }

        // Summed impulses are divided by the contact count, so four wheels each adding 4 to
        // impulseY raise velocityY by 4, not by 16.
        if (groundContactCount > 0) {
            float avgFactor = 1.0F / groundContactCount;
            this.velocityX += this.impulseX * avgFactor;
            this.velocityY += this.impulseY * avgFactor;
            this.velocityZ += this.impulseZ * avgFactor;
            this.angularVelocityX += this.torqueImpulseX * avgFactor;
            this.angularVelocityY += this.torqueImpulseY * avgFactor;
            this.angularVelocityZ += this.torqueImpulseZ * avgFactor;
        }

        // Wheels keep turning at their last spin rate even when off the ground.
        int i = this.wheelSpin.length;
        while (i-- > 0) {
            this.wheelAngles[i] += this.wheelSpin[i];
        }
    }

    /**
     * Adds tyre friction and drive for one contact point and computes its normal impulse against a
     * surface with the given normal and penetration depth.
     */
    private void applySuspension(int wheel, Vector3 normal, float compression) {
        float nx = normal.x, ny = normal.y, nz = normal.z;
        int idx = wheel << 2;
        // r is the lever arm from the car centre; v is the point velocity, linear velocity plus
        // localAngular × r.
        float rx = this.bodyPoints[idx + 0] - this.posX;
        float ry = this.bodyPoints[idx + 1] - this.posY;
        float rz = this.bodyPoints[idx + 2] - this.posZ;
        float vx = this.localAngularY * rz - ry * this.localAngularZ + this.velocityX;
        float vy = this.localAngularZ * rx - rz * this.localAngularX + this.velocityY;
        float vz = this.localAngularX * ry - rx * this.localAngularY + this.velocityZ;
        float fx, fz;

        // Wheels 2 and 3 roll along the body's Z axis, and wheels 0 and 1 along the steered
        // forwardVector, so only wheels 0 and 1 steer.
        if (wheel >= 2) {
            fx = this.worldMatrix[2];
            fz = this.worldMatrix[10];
        } else {
            fx = this.forwardVector[0];
            fz = this.forwardVector[2];
        }

        // Points 4-7 get plain sliding friction of -5 times the horizontal point velocity, with
        // torque r × F for F = (fx, 0, fz).
        if (wheel >= 4) {
            fx = -vx * 5.0F;
            fz = -vz * 5.0F;
            this.torqueX += ry * fz;
            this.torqueY += rz * fx - fz * rx;
            this.torqueZ -= fx * ry;
            this.forceX += fx;
            this.forceZ += fz;
        } else {
            // forwardVel is the speed along the rolling direction and lateralVel the sideways
            // speed; their ratio to the horizontal speed gives a slip angle through
            // ArcTable.toAngle. With zero horizontal speed the ratio is 0/0, a NaN.
            float forwardVel = vx * fx + vz * fz;
            this.wheelSpin[wheel] = 0.2F * (forwardVel + this.throttle);
            float lateralVel = vx * fz - vz * fx;
            float steerAngle = 0.0F;
            float speedLen = (float) Math.sqrt(vx * vx + vz * vz);
            float dotSide = lateralVel / speedLen;
            float crossLen = 1.0F;
            steerAngle = Math.abs(ArcTable.toAngle(dotSide, crossLen));
            float lateralAccel = 2.5F * lateralVel;
            
            // Grip factor by slip angle: equal to the angle up to 5 degrees, then falling linearly
            // from 5 at 5 degrees to 2.5 at 90, so both pieces meet at 5; at 47.5 degrees the
            // factor is 3.75.
            if (steerAngle >= 5.0F) {
                lateralAccel *= 5.0F * (1.0F - 0.5F * (steerAngle - 5.0F) / 85.0F);
            } else {
                lateralAccel *= steerAngle;
            }

            // Lateral force is capped at 75 for wheels 0-1 and 112.5 for wheels 2-3, times the
            // normal's Y part, so a steeper surface gives less grip.
            float traction = 75.0F * ny;
            if (wheel > 1) {
                traction = 112.5F * ny;
            }
            if (lateralAccel > traction) {
                lateralAccel = traction;
            }
            if (lateralAccel < -traction) {
                lateralAccel = -traction;
            }

            // Lateral force acts along (-fz, fx), across the rolling direction, and 0.2 times
            // forwardVel opposes rolling.
            float accelX = -fz * lateralAccel - fx * forwardVel * 0.2F;
            float accelZ = fx * lateralAccel - fz * forwardVel * 0.2F;
            
            if (!this.handbrake) {
                if (wheel < 2 && this.throttle != 0.0F) {
                    // Drive of 30·throttle·ny·worldMatrix[5] on wheels 0 and 1 only, zero when the
                    // car's Y axis points down; throttle 5 on flat upright ground gives 150 per
                    // wheel.
                    float drive = this.worldMatrix[5] <= 0.0F ? 0.0F : 30.0F * this.throttle * ny * this.worldMatrix[5];
                    accelX += drive * fx;
                    accelZ += drive * fz;
                }
            } else {
                // The handbrake removes the drive and pushes against the rolling velocity with
                // twice its size, added straight to the force with no torque.
                float dot = fx * vx + fz * vz;
                this.forceX += (-dot * fx) * 2.0F;
                this.forceZ += (-dot * fz) * 2.0F;
            }

            // Torque is r × F for F = (accelX, 0, accelZ).
            this.torqueX += ry * accelZ;
            this.torqueY += rz * accelX - accelZ * rx;
            this.torqueZ -= accelX * ry;
            this.forceX += accelX;
            this.forceZ += accelZ;
        }

        // Points separating faster than 1 along the normal get no new impulse.
        float velDotNormal = nx * vx + ny * vy + nz * vz;
        if (velDotNormal > 1.0F) {
            return;
        }

        // Impulse = (15·penetration - 1.3·normal speed) / (0.5 + n·((I⁻¹(r × n)) × r)), and the
        // 0.5 matches the halving of the linear part below. For a penetration of 0.2, a normal
        // speed of -2 and an angular term of 0.2, that is 5.6/0.7 = 8.
        scratchVector[0] = ry * nz - ny * rz;
        scratchVector[1] = rz * nx - nz * rx;
        scratchVector[2] = rx * ny - nx * ry;
        this.orientationTransform.transform(scratchVector);
        float angularTerm = nx * (scratchVector[1] * rz - ry * scratchVector[2]) + ny * (scratchVector[2] * rx - rz * scratchVector[0]) + nz * (scratchVector[0] * ry - rx * scratchVector[1]);
        this.wheelImpulse[wheel] = (compression * 15.0F - 1.3F * velDotNormal) / (0.5F + angularTerm);
        if (this.wheelImpulse[wheel] < 0.0F) {
            this.wheelImpulse[wheel] = 0.0F;
            return;
        }

        float ix = this.wheelImpulse[wheel] * nx;
        float iy = this.wheelImpulse[wheel] * ny;
        float iz = this.wheelImpulse[wheel] * nz;
        // Linear impulses are summed at half size and angular ones at full size; updatePhysics
        // averages both over the contacts.
        this.impulseX += ix * 0.5F;
        this.impulseY += iy * 0.5F;
        this.impulseZ += iz * 0.5F;
        this.torqueImpulseX += ry * iz - iy * rz;
        this.torqueImpulseY += rz * ix - iz * rx;
        this.torqueImpulseZ += rx * iy - ix * ry;
    }

    /**
     * Pushes a point back from one of two side walls placed 55 units either way along rightVector
     * from the segment point, measured by the dot product with rightVector. A contact exists only
     * when the point lies at least 1 past a wall; the normal then points from that wall back
     * toward the segment point. normalScale sets the fixed push of 15·normalScale.
     */
    private void resolveCollision(Vector3 rightVector, Vector3 point, float px, float py, float pz, float normalScale) {
        Vector3 railPoint = point.plus(rightVector.scaled(-55.0F));
        Vector3 diffVec = railPoint.minus(new Vector3(px, py, pz));
        this.contactSpeed = 0.0F;

        if (Vector3.dot(diffVec, rightVector) < 1.0F) {
            rightVector = rightVector.negate();
            railPoint = point.plus(rightVector.scaled(-55.0F));
            diffVec = railPoint.minus(new Vector3(px, py, pz));
            float planeDist = Vector3.dot(diffVec, rightVector);
            if (planeDist < 1.0F) {
                return;
            }
            this.contactSide = 1;
        } else {
            this.contactSide = -1;
        }

        float nx = rightVector.x, ny = rightVector.y, nz = rightVector.z;
        float rx = px - this.posX;
        float ry = py - this.posY;
        float rz = pz - this.posZ;
        // Point velocity as in applySuspension; velDot is its speed along the wall normal.
        float vx = this.localAngularY * rz - ry * this.localAngularZ + this.velocityX;
        float vy = this.localAngularZ * rx - rz * this.localAngularX + this.velocityY;
        float vz = this.localAngularX * ry - rx * this.localAngularY + this.velocityZ;
        float velDot = nx * vx + ny * vy + nz * vz;
        this.contactSpeed = nx * this.worldMatrix[2] + ny * this.worldMatrix[6] + nz * this.worldMatrix[10];

        if (velDot > 1.0F) {
            return;
        }

        // Every non-separating hit, counted per point and per step, adds 33: sixteen hits reach
        // 528, which adds two lives (capped at 84) and leaves 28.
        this.scoreAccumulator += 33.0F;
        if (this.scoreAccumulator > 500.0F) {
            SceneMain.lives += 2;
            if (SceneMain.lives > 84) {
                SceneMain.lives = 84;
            }
            this.scoreAccumulator -= 500.0F;
        }

        scratchVector[0] = ry * nz - ny * rz;
        scratchVector[1] = rz * nx - nz * rx;
        scratchVector[2] = rx * ny - nx * ry;
        this.orientationTransform.transform(scratchVector);
        float cross1X = nx * (scratchVector[1] * rz - ry * scratchVector[2]);
        float cross1Y = ny * (scratchVector[2] * rx - rz * scratchVector[0]);
        float cross1Z = nz * (scratchVector[0] * ry - rx * scratchVector[1]);
        float angularTerm = cross1X + cross1Y + cross1Z;
        // Unlike applySuspension, the push does not depend on depth; it grows with the approach
        // speed through the 1.3 factor.
        float numerator = 15.0F * normalScale - 1.3F * velDot;
        float impulse = numerator / (0.5F + angularTerm);

        if (impulse < 0.0F) {
            impulse = 0.0F;
        }

        float ix = impulse * nx;
        float iy = impulse * ny;
        float iz = impulse * nz;
        // Velocity changes at once by half the impulse, and angular velocity by a fixed 120 along
        // the direction of r × impulse, whatever the impulse size.
        this.velocityX += ix * 0.5F;
        this.velocityY += iy * 0.5F;
        this.velocityZ += iz * 0.5F;
        Vector3 torqueVec = new Vector3(ry * iz - iy * rz, rz * ix - iz * rx, rx * iy - ix * ry);
        torqueVec.normalize();
        float torqueScale = 120.0F;
        this.angularVelocityX += torqueScale * torqueVec.x;
        this.angularVelocityY += torqueScale * torqueVec.y;
        this.angularVelocityZ += torqueScale * torqueVec.z;
    }

    /**
     * Draws the car with the bodyTransform from the last updatePhysics call, then its shadow and
     * brake lights.
     */
    public final void render() {
        // Children 2 and 4 take steering and spin from wheelAngles 0 and 1; children 3 and 1 only
        // spin, from wheelAngles 3 and 2. The Y rotation is composed before the X one, so each
        // wheel spins about its axle and is then turned.
        Group carNode = (Group) this.carGroup.getChild(0);
        Transform transform = new Transform();
        transform.postRotate(this.steerAngle, 0.0F, 1.0F, 0.0F);
        transform.postRotate(this.wheelAngles[0], 1.0F, 0.0F, 0.0F);
        ((Transformable) carNode.getChild(2)).setTransform(transform);
        transform.setIdentity();
        transform.postRotate(this.steerAngle, 0.0F, 1.0F, 0.0F);
        transform.postRotate(this.wheelAngles[1], 1.0F, 0.0F, 0.0F);
        ((Transformable) carNode.getChild(4)).setTransform(transform);
        transform.setIdentity();
        transform.postRotate(this.wheelAngles[3], 1.0F, 0.0F, 0.0F);
        ((Transformable) carNode.getChild(3)).setTransform(transform);
        transform.setIdentity();
        transform.postRotate(this.wheelAngles[2], 1.0F, 0.0F, 0.0F);
        ((Transformable) carNode.getChild(1)).setTransform(transform);

        float[] trMatrix = new float[16];
        this.bodyTransform.get(trMatrix);
        this.bodyTransform.set(trMatrix);
        TimedScene.graphics3D.render(this.carGroup, this.bodyTransform);

        // The shadow keeps the car's rotation and horizontal place, but its height, entry 7 (the Y
        // translation), is fixed at 2 above the segment point.
        if (this.shadowVisible) {
            float[] shadowMatrix = new float[16];
            this.bodyTransform.get(shadowMatrix);
            shadowMatrix[7] = this.track.segments[this.trackSegment].point.y + 2.0F;
            Transform shadowTr = new Transform();
            shadowTr.set(shadowMatrix);
            TimedScene.graphics3D.render(this.shadowMesh, shadowTr);
        }

        // The brake light quads take the camera's matrix, so they face the camera. Their
        // translation is replaced by RaceScreen.car's shadow points 2 and 3 (floats 8-10 and
        // 12-14), and they are then scaled by 1.5.
        if (this.brakeLightsOn && this.onGround) {
            float[] leftLight = new float[16];
            float[] rightLight = new float[16];
            CameraController.cameraTransform.get(leftLight);
            CameraController.cameraTransform.get(rightLight);
            leftLight[3] = RaceScreen.car.shadowPoints[8];
            leftLight[7] = RaceScreen.car.shadowPoints[9];
            leftLight[11] = RaceScreen.car.shadowPoints[10];
            rightLight[3] = RaceScreen.car.shadowPoints[12];
            rightLight[7] = RaceScreen.car.shadowPoints[13];
            rightLight[11] = RaceScreen.car.shadowPoints[14];
            this.leftBacklightTransform.set(leftLight);
            this.rightBacklightTransform.set(rightLight);
            this.leftBacklightTransform.postScale(1.5F, 1.5F, 1.5F);
            this.rightBacklightTransform.postScale(1.5F, 1.5F, 1.5F);
            TimedScene.graphics3D.render(this.backlightMesh, this.leftBacklightTransform);
            TimedScene.graphics3D.render(this.backlightMeshCopy, this.rightBacklightTransform);
        }
    }

    /**
     * Places the rig cameraDistance behind the car along its Z axis and cameraHeight above it,
     * looking along the negative Z axis.
     */
    public final void updateCamera() {
        RaceScreen.cameraRig.setOffset(this.posX - this.worldMatrix[2] * this.cameraDistance, this.posY + this.cameraHeight, this.posZ - this.worldMatrix[10] * this.cameraDistance);
        // Between speeds of 30 and 40 the distance is left as it was, so it does not switch back
        // and forth at a single threshold.
        if (this.speed > 40.0F) {
            RaceScreen.cameraRig.setDistance(22.0F);
        } else if (this.speed < 30.0F) {
            RaceScreen.cameraRig.setDistance(15.0F);
        }

        RaceScreen.cameraRig.setDirection(-this.worldMatrix[2], -this.worldMatrix[6], -this.worldMatrix[10]);
        // frameDeltaMillis is converted to seconds.
        RaceScreen.cameraRig.update((float) TimedScene.frameDeltaMillis * 0.001F);
    }

    /**
     * True when the horizontal velocity points against the segment tangent while also pointing
     * along the car's Z axis; the vertical part is ignored.
     */
    public final boolean isSlipping() {
        Vector3 vel = this.track.segments[this.trackSegment].tangent;
        return this.velocityX * vel.x + this.velocityZ * vel.z < 0.0F && this.velocityX * this.worldMatrix[2] + this.velocityZ * this.worldMatrix[10] > 0.0F;
    }
}
