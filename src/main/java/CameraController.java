import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class CameraController {

	public Camera camera = null;

	public static Transform cameraTransform = null;
	public float[] matrix = null;
	public float angle = 0.0f;

	/**
	 * Class constructor, call this once early on to create your camera
	 */
	public CameraController() {
		camera = new Camera();
		cameraTransform = new Transform();
		matrix = new float[16];
		// Row-major 4x4 identity; indices 3, 7 and 11 hold the translation, as in setPosition.
		matrix[0] = matrix[5] = matrix[10] = matrix[15] = 1.0f;
	}

	/**
	 * Sets the perspective to "camera" (perspective for the camera)
	 */
	public final void setPerspective(float fovy, float zNear,
			float zFar) {
		// TimedScene.graphics3D must be set before any method here that calls setCamera. The
		// aspect ratio is computed in float to avoid integer division.
		camera.setPerspective(fovy, (float)SceneMain.screenWidth/SceneMain.screenHeight, zNear, zFar);
		applyCamera();
	}

	public final void setPosition(float x, float y, float z) {
		matrix[3] = x;
		matrix[7] = y;
		matrix[11] = z;
		cameraTransform.set(matrix);
		TimedScene.graphics3D.setCamera(camera, cameraTransform);
	}


	public final float getMatrixElement(int index) {
		return matrix[index];
	}

	private void applyCamera() {
		cameraTransform.set(matrix);
		TimedScene.graphics3D.setCamera(camera, cameraTransform);
	}

	/**
	 * Rotates and translates from world origin to the x y z coords
	 *
	 * @param ex
	 *           Specifies the position of the eye point.
	 * @param ey
	 *           specifies the position of the eye point.
	 * @param ez
	 *           Specifies the position of the eye point.
	 * @param tx
	 *           Specifies the position of the reference point.
	 * @param ty
	 *           Specifies the position of the reference point.
	 * @param tz
	 *           Specifies the position of the reference point.
	 * @param ux
	 *           Specifies the direction of the up vector.
	 * @param uy
	 *           Specifies the direction of the up vector.
	 * @param uz
	 *           Specifies the direction of the up vector.
	 */
	public final void lookAt(float ex, float ey, float ez, float tx, float ty,
			float tz, float ux, float uy, float uz) {

      float distanceX = tx - ex;
      float distanceY = ty - ey;
      float distanceZ = tz - ez;

      // The eye and target must differ, and up must not be parallel to the view direction, or the
      // inverse lengths become Infinity and the matrix becomes NaN.
      float invDistance = (float) 1.0 / (float) Math.sqrt(distanceX * distanceX
            + distanceY * distanceY + distanceZ * distanceZ);
      float distUnitVectorX = distanceX * invDistance;
      float distUnitVectorY = distanceY * invDistance;
      float distUnitVectorZ = distanceZ * invDistance;

      float rightUnitVectorX = distUnitVectorY * uz - distUnitVectorZ * uy;
      float rightUnitVectorY = distUnitVectorZ * ux - distUnitVectorX * uz;
      float rightUnitVectorZ = distUnitVectorX * uy - distUnitVectorY * ux;

      invDistance = (float) 1.0 / (float) Math
            .sqrt(rightUnitVectorX * rightUnitVectorX + rightUnitVectorY
                  * rightUnitVectorY + rightUnitVectorZ * rightUnitVectorZ);
      rightUnitVectorX *= invDistance;
      rightUnitVectorY *= invDistance;
      rightUnitVectorZ *= invDistance;

      float upUnitVectorX = rightUnitVectorY * distUnitVectorZ
            - rightUnitVectorZ * distUnitVectorY;
      float upUnitVectorY = rightUnitVectorZ * distUnitVectorX
            - rightUnitVectorX * distUnitVectorZ;
      float upUnitVectorZ = rightUnitVectorX * distUnitVectorY
            - rightUnitVectorY * distUnitVectorX;
      // Columns hold right, up and the negated view direction, because the camera looks down its
      // -Z axis; the eye position goes in the last column.
      matrix[0] = rightUnitVectorX;
      matrix[1] = upUnitVectorX;
      matrix[2] = -distUnitVectorX;
      matrix[3] = ex;
      matrix[4] = rightUnitVectorY;
      matrix[5] = upUnitVectorY;
      matrix[6] = -distUnitVectorY;
      matrix[7] = ey;
      matrix[8] = rightUnitVectorZ;
      matrix[9] = upUnitVectorZ;
      matrix[10] = -distUnitVectorZ;
      matrix[11] = ez;
      matrix[12] = 0;
      matrix[13] = 0;
      matrix[14] = 0;
      matrix[15] = 1;

      cameraTransform.set(matrix);
		TimedScene.graphics3D.setCamera(camera, cameraTransform);
	}

   public final void orbit(float centerX, float centerY, float centerZ,float currRotation, int radius) {
	   // Wraps only once the angle exceeds 359, before adding; negative rotation is never wrapped.
	   // Angles are in degrees.
	   if(angle >359)
	   {
		   angle=0;
	   }
		angle = angle + currRotation;
		float fX = (centerX + (radius * (float) java.lang.Math.cos((angle / 180.0f) * Math.PI)));
		float fZ = (centerZ + (radius * (float) java.lang.Math.sin((angle / 180.0f) * Math.PI)));

		// Only translation is set, so the camera keeps the default orientation rather than facing
		// the center; matrix is refreshed so later reads see the new transform.
		cameraTransform.setIdentity();
		cameraTransform.postTranslate(fX, centerY, fZ);
		cameraTransform.get(matrix);

		TimedScene.graphics3D.setCamera(camera, cameraTransform);
	}


}
