/*
 * Stand-in for the device's android.graphics.Camera, which is native and which Robolectric neither
 * shadows nor binds. A Robolectric shadow with only the calls the engine makes: it keeps a stack of
 * 3D rotations and projects them for a camera at Android's documented default location, 8 inches
 * in front of the view plane at 72 px an inch.
 */
package host;

import android.graphics.Camera;
import android.graphics.Matrix;
import java.util.ArrayDeque;
import java.util.Deque;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Camera.class)
public class ShadowCamera {
	private static final float DISTANCE = 8 * 72;
	/** Rotation as a row-major 3x3 matrix, in screen axes: x right, y down, z away from the viewer. */
	private float[] rotation = {1, 0, 0, 0, 1, 0, 0, 0, 1};
	private final Deque<float[]> saved = new ArrayDeque<>();

	@Implementation
	protected void save() {
		saved.push(rotation.clone());
	}

	@Implementation
	protected void restore() {
		rotation = saved.pop();
	}

	@Implementation
	protected void rotateX(float deg) {
		float c = cos(deg), s = sin(deg);
		rotate(new float[] {1, 0, 0, 0, c, -s, 0, s, c});
	}

	@Implementation
	protected void rotateY(float deg) {
		float c = cos(deg), s = sin(deg);
		rotate(new float[] {c, 0, s, 0, 1, 0, -s, 0, c});
	}

	@Implementation
	protected void rotateZ(float deg) {
		float c = cos(deg), s = sin(deg);
		rotate(new float[] {c, -s, 0, s, c, 0, 0, 0, 1});
	}

	/**
	 * A point (x, y) of the view plane turns to (x', y', z'), which the camera sees at
	 * (x', y') * DISTANCE / (DISTANCE + z'): the homogeneous matrix below.
	 */
	@Implementation
	protected void getMatrix(Matrix matrix) {
		float[] r = rotation;
		matrix.setValues(new float[] {r[0], r[1], 0, r[3], r[4], 0, r[6] / DISTANCE, r[7] / DISTANCE, 1});
	}

	/** Like the Canvas calls, the newest rotation acts first on the points. */
	private void rotate(float[] m) {
		float[] r = new float[9];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				for (int k = 0; k < 3; k++)
					r[i * 3 + j] += rotation[i * 3 + k] * m[k * 3 + j];
		rotation = r;
	}

	private static float cos(float deg) {
		return (float) Math.cos(Math.toRadians(deg));
	}

	private static float sin(float deg) {
		return (float) Math.sin(Math.toRadians(deg));
	}
}
