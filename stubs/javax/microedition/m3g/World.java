package javax.microedition.m3g;

/**
 * Stand-in for JSR 184 (M3G): the root group of a scene.
 */
public class World extends Group {
}
