/*
 * Emits textured billboard particles, either from points on the race car or, when there is no car,
 * in random directions. Each update call advances every live particle by a fixed 33 ms step,
 * reuses expired ones while the spawn budget lasts and adds new ones up to 20. mode sets the rate,
 * lifetimes and emission direction. render places each sprite by copying the camera transform and
 * moving its translation to a car point plus the particle's offset.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;

public final class ParticleSystem {

    public float minLife = 100.0F;
    public float maxLife = 500.0F;
    public float startScale = 1.0F;
    public float endScale = 2.0F;
    public float radius = 5.0F;
    public float minAngle = 0.0F;
    public float maxAngle = 6.2831855F;
    public int colorR = 255;
    public int colorG = 255;
    public int colorB = 255;
    public int colorA = 255;
    public int fadeR = 238;
    public int fadeG = 0;
    public int fadeB = 0;
    public int fadeA = 0;
    public Vector3 gravity;
    private Vector particles;
    private Mesh sprite;
    private Mesh trailSprite;
    private Random random = new Random();
    private int maxParticles = 20;
    public boolean emitting = true;
    private boolean active = true;
    private Image2D texture;
    private float spawnAccum;
    private int spawnCount;
    private int spawned;
    private static Transform scratchTransform = new Transform();
    private static Transform scratchTransform2 = new Transform();
    public int mode = 1;
    public int sideSign = -25;
    public float trailScale = 1.0F;

    public ParticleSystem(String textureName) {
        try {
            // Format 100 is RGBA; if loading fails the texture stays null and only a message is
            // printed.
            texture = new Image2D(100, Image.createImage(textureName));
        } catch (Exception e) {
            System.out.println("texture loading" + e);
        }

        particles = new Vector(maxParticles);

        sprite = SceneMain.createBillboard(CompositingMode.ALPHA, true, false, PolygonMode.CULL_BACK,
                PolygonMode.SHADE_FLAT, false, texture);
        trailSprite = SceneMain.createBillboard(CompositingMode.ALPHA, true, false, PolygonMode.CULL_BACK,
                PolygonMode.SHADE_FLAT, false, texture);
        gravity = new Vector3();
    }

    public final void reset() {
        emitting = true;
        active = true;
        spawnAccum = 0.0F;
    }

    public final void stop() {
        emitting = false;
    }

    public final void update() {
        float rate = 0;
        if (!active) {
            return;
        }

        // Each mode overwrites its emitter fields on every call, and mode 3 also allocates a new
        // gravity vector each time.
        if (mode == 1) {
            rate = 4.0F;
            minLife = 100.0F;
            maxLife = 1000.0F;
            radius = 12.0F;
        } else if (mode == 2) {
            rate = 10.0F;
            minLife = 100.0F;
            maxLife = 1800.0F;
            radius = 20.0F;
        } else if (mode == 3) {
            rate = 20.0F;
            minLife = 1300.0F;
            maxLife = 1900.0F;
            radius = 20.0F;
            minAngle = 0.0F;
            maxAngle = 0.2268928F;
            startScale = 1.0F;
            endScale = 1.0F;
            gravity = new Vector3(0.0F, -25.0F, 0.0F);
        }

        // Time is a fixed 0.033 s per call whatever the frame length: in mode 1 spawnAccum grows
        // by 0.132, so a particle is due about every eighth call, and the fraction left over is
        // kept at the end.
        float step = 0.033F;
        spawnAccum += rate * step;
        spawnCount = (int) spawnAccum;
        spawned = 0;

        for (int i = 0; i < particles.size(); i++) {
            Particle particle;
            // Expired particles are reused as fresh ones while this call's spawn budget lasts,
            // otherwise they are removed from the list.
            if ((particle = (Particle) particles.elementAt(i)).age >= particle.maxLife) {
                initParticle(particle);
            }
            particle.update(step);
            particle.age += 33.0F;
            float frac = particle.age / particle.maxLife;
            particle.scale = startScale;
            // Scale moves linearly from startScale to endScale over the life, so with 1 and 2 the
            // halfway point gives 1.5.
            particle.scale -= (particle.scale - endScale) * frac;
            // Each channel fades by its fade amount times the life fraction, and the channels are
            // packed R, G, B, A from the high byte down; with the defaults, red falls from 255 to
            // 136 at half life.
            particle.colour = (int) (colorR - (fadeR * frac)) << 24
                    | (int) (colorG - (fadeG * frac)) << 16
                    | (int) (colorB - (fadeB * frac)) << 8
                    | (int) (colorA - (fadeA * frac));
        }

        if (emitting) {
            // Starting at spawned counts reused particles against the same budget, and the list
            // never grows past maxParticles.
            for (int i = spawned; i < spawnCount && particles.size() < maxParticles; i++) {
                Particle particle = new Particle();
                particles.addElement(particle);
                initParticle(particle);
            }
        }

        spawnAccum -= spawnCount;
    }

    private float randomAngle() {
        return minAngle + (random.nextFloat() * (maxAngle - minAngle));
    }

    private void aimDirection(Vector3 dir) {
        if (RaceScreen.car != null) {
            if (mode == 1) {
                // Modes 1 and 2 fire along entries 2, 6 and 10 of the car's world matrix, negated.
                dir.set(-RaceScreen.car.worldMatrix[2], -RaceScreen.car.worldMatrix[6], -RaceScreen.car.worldMatrix[10]);
            } else if (mode == 2) {
                dir.set(-RaceScreen.car.worldMatrix[2], -RaceScreen.car.worldMatrix[6], -RaceScreen.car.worldMatrix[10]);
            } else if (mode == 3) {
                // sideSign flips on every call, so mode 3 particles alternate between the two
                // sides; it also multiplies z by 25 before the radius is applied.
                sideSign *= -1;
                float spread = 0.10367256F * random.nextFloat();
                float angle = randomAngle();
                dir.x = (float) (Math.cos(spread) *
                        Math.sin(angle));
                dir.y = (float) Math.cos(angle);
                dir.z = (float) (Math.sin(spread) * Math.sin(angle)) * sideSign;
            }

            dir.scale(radius);
            return;
        }
        // With no car, the heading is uniform and the angle from the +y axis lies between minAngle
        // and maxAngle.
        float heading = 6.2831855F * random.nextFloat();
        float angle = randomAngle();
        dir.x = (float) (Math.cos(heading) *
                Math.sin(angle));
        dir.y = (float) Math.cos(angle);
        dir.z = (float) (Math.sin(heading) *
                Math.sin(angle));
        dir.scale(radius);
    }

    private void initParticle(Particle particle) {
        if (spawned < spawnCount && emitting) {
            spawned++;
            if (RaceScreen.car != null) {
                // Positions are offsets that render adds to a car point, so they restart at zero
                // only when a car exists.
                particle.position.setZero();
            }

            aimDirection(particle.velocity);
            particle.maxLife = random.nextFloat() * (maxLife - minLife) + minLife;
            particle.age = 0.0F;
            particle.scale = startScale;
            particle.acceleration = gravity;
            return;
        }

        particles.removeElement(particle);
    }

    public final void render() {
        float[] fs = new float[16];
        float[] fs1 = new float[16];

        // Both arrays start as the camera matrix, keeping its rotation so each quad faces the
        // camera; only the translation entries 3, 7 and 11 are replaced.
        CameraController.cameraTransform.get(fs);
        CameraController.cameraTransform.get(fs1);

        for (int i = 0; i < particles.size(); i++) {
            Particle particle = (Particle) particles.elementAt(i);
            Vector3 position = particle.position;
            // With no car, the sprite keeps the camera transform, as in modes other than 1 to 3.
            if (RaceScreen.car == null) {
            } else if (mode == 1 || mode == 2) {
                if (mode == 1) {
                    trailScale = 1.0F;
                } else {
                    trailScale = 3.0F;
                }
                // Modes 1 and 2 draw each particle twice, the main sprite at shadowPoints 0 to 2
                // and the trail sprite at shadowPoints 4 to 6, both enlarged by trailScale.
                fs[3] = RaceScreen.car.shadowPoints[0] + position.x;
                fs[7] = RaceScreen.car.shadowPoints[1] + position.y;
                fs[11] = RaceScreen.car.shadowPoints[2] + position.z;

                fs1[3] = RaceScreen.car.shadowPoints[4] + position.x;
                fs1[7] = RaceScreen.car.shadowPoints[5] + position.y;
                fs1[11] = RaceScreen.car.shadowPoints[6] + position.z;

                scratchTransform2.set(fs1);
                scratchTransform2.postScale(particle.scale + trailScale,
                        particle.scale + trailScale, particle.scale + trailScale);
                trailSprite.getVertexBuffer().setDefaultColor(particle.colour);
                TimedScene.graphics3D.render(trailSprite, scratchTransform2);

            } else if (mode == 3) {
                fs[3] = RaceScreen.car.bodyPoints[16] + position.x;
                fs[7] = RaceScreen.car.bodyPoints[17] + position.y;
                fs[11] = RaceScreen.car.bodyPoints[18] + position.z;
            }

            scratchTransform.set(fs);
            // Mode 3 adds the trailScale left by the last mode 1 or 2 frame, which is 1 if neither
            // has run.
            scratchTransform.postScale(particle.scale + trailScale, particle.scale
                    + trailScale, particle.scale + trailScale);
            sprite.getVertexBuffer().setDefaultColor(particle.colour);

            TimedScene.graphics3D.render(sprite, scratchTransform);
        }

    }
}
