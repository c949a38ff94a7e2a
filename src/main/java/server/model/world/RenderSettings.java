package server.model.world;

/**
 * The world's lighting: fog, ambient and directional light, four values each. A change is sent
 * to every player on the next tick.
 */
public class RenderSettings {

	private static RenderSettings instance = new RenderSettings();

	public static RenderSettings getInstance() {
		return instance;
	}

	public float[] fog = new float[4];
	public float[] ambientLighting = new float[4];
	public float[] directionalLighting = new float[4];

	public boolean updateRequired;

	/**
	 * The day's lighting.
	 */
	public void init() {
		setFog(0.018f, 0.5f, 0.5f, 0.5f);
		setAmbientLighting(0.8f, 0.8f, 0.8f, 0.8f);
		setDirectionalLighting(1f, 1f, 0.95f, 0.9f);
	}

	public void setFog(float a, float b, float c, float d) {
		set(fog, a, b, c, d);
	}

	public void setAmbientLighting(float a, float b, float c, float d) {
		set(ambientLighting, a, b, c, d);
	}

	public void setDirectionalLighting(float a, float b, float c, float d) {
		set(directionalLighting, a, b, c, d);
	}

	private void set(float[] values, float a, float b, float c, float d) {
		values[0] = a;
		values[1] = b;
		values[2] = c;
		values[3] = d;
		updateRequired = true;
	}
}
