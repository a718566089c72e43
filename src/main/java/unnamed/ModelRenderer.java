package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a .m2d model (TrackMap) standing on the road: the scenery objects and the opponents' car bodies.
 * Script ops (TrackMap.readCommand), vertex indices first, the last argument is a colour (intTable) or shape index:
 * 1 and 8-10 line, 2 triangle, 3-5 quad, 6/7 a shape's image standing from the first vertex to the second (7 mirrored).
 */
public final class ModelRenderer {
	/**
	 * Only ever raised here, to the deepest vertex drawn.
	 */
	public static long maxDepth;
	/**
	 * 10 world units in 20.20. Vertices nearer than this are not projected, and any face that uses
	 * one is skipped.
	 */
	private static final long NEAR = 10L << 20;
	private static Hashtable scaledImages = new Hashtable();
	private static Matrix3x4 modelMatrix = new Matrix3x4();
	private static Vector2 heading = new Vector2();
	private static FixedVector3 vertex = new FixedVector3();
	/**
	 * Shared scratch buffers, so one draw runs at a time. They grow to the largest model drawn and
	 * never shrink.
	 */
	private static int[] screenX = new int[0], screenY;
	private static long[] depth;
	private static int[] faceAt = new int[16];
	private static long[] faceDepth = new long[16];

	/** Track position in world units. */
	public long time;
	private TrackMap model;
	private RoadScene scene;
	private FixedVector3 worldPos = new FixedVector3();
	private Vector2 direction = new Vector2(0L, 1048576L);
	private boolean mirrored;
	private boolean noFog;

	public ModelRenderer() {
	}

	/** A car body: worldPos is the car's live world position. */
	public ModelRenderer(TrackMap model, long trackPos, RoadScene scene, FixedVector3 worldPos, RoadCurve track) {
		this.model = model;
		this.scene = scene;
		this.setPosition(worldPos, trackPos);
	}

	/** Places a scenery object lateral units beside the centre line at trackPos, facing along the road. */
	public ModelRenderer update(TrackMap model, long trackPos, long lateral, RoadScene scene, boolean mirrored, boolean noFog) {
		this.model = model;
		this.scene = scene;
		this.time = trackPos;
		this.mirrored = mirrored;
		this.noFog = noFog;
		this.worldPos = new FixedVector3(scene.viewAtOffset(trackPos, lateral));
		FixedVector3 d = scene.viewAt(trackPos);
		this.direction.set(d.x, d.z);
		return this;
	}

	public void setPosition(FixedVector3 worldPos, long trackPos) {
		this.worldPos = worldPos;
		this.time = trackPos;
	}

	public void releaseSlot() {
		this.model = null;
	}

	/** Drops the scaled shape images of the last race. */
	public static void resetSlots() {
		scaledImages.clear();
	}

	/** relDist: distance ahead of the player (fogs the colours); owner: the car whose heading turns the model, or null. */
	public void draw(Graphics g, long camPos, long relDist, Car owner) {
		TrackMap m = this.model;
		// Models beyond the view distance are not drawn, which also keeps the fog factor at most
		// 256.
		if (m == null || !m.enabled || m.vertices == null || relDist > RoadScene.viewDistance) {
			return;
		}
		if (owner != null) {
			this.direction.set(owner.heading.x, owner.heading.z);
		}
		heading.assign(this.direction);
		heading.normalize();
		RoadScene.setupMatrix(modelMatrix, heading, this.worldPos);
		int n = m.vertices.length / 3;
		if (screenX.length < n) {
			screenX = new int[n];
			screenY = new int[n];
			depth = new long[n];
		}
		for (int i = 0; i < n; ++i) {
			// Model coordinates are whole units shifted into 20.20. A mirrored object negates x
			// before the transform.
			long x = (long)m.vertices[i * 3] << 20;
			vertex.set(this.mirrored ? -x : x, (long)m.vertices[i * 3 + 1] << 20, (long)m.vertices[i * 3 + 2] << 20);
			modelMatrix.transformPoint(vertex);
			this.scene.cameraMatrix.transformPoint(vertex);
			depth[i] = vertex.z;
			if (vertex.z >= NEAR) {
				screenX[i] = RoadScene.projectX(vertex);
				screenY[i] = RoadScene.projectY(vertex);
			}
			if (vertex.z > maxDepth) {
				maxDepth = vertex.z;
			}
		}
		// faces in front of the camera, farthest first
		int faces = 0;
		int[] cmd;
		for (int at = 0; (cmd = m.readCommand(at)) != null; at += TrackMap.argCount) {
			// The op and the last argument are not vertices. The primitive drawn follows argCount,
			// not the op: 4 gives a line, 5 a triangle, 6 a quad as two triangles.
			int verts = TrackMap.argCount - 2;
			long z = 0L;
			int k;
			// An out-of-range index or a too-near vertex stops early, and k <= verts then drops
			// the face. Dividing each depth before adding keeps the sum no larger than the deepest
			// vertex.
			for (k = 1; k <= verts && cmd[k] < n && depth[cmd[k]] >= NEAR; ++k) {
				z += depth[cmd[k]] / verts;
			}
			if (k <= verts) {
				continue;
			}
			// Full arrays are doubled and their entries kept.
			if (faces == faceAt.length) {
				int[] grownAt = new int[faces * 2];
				long[] grownDepth = new long[faces * 2];
				System.arraycopy(faceAt, 0, grownAt, 0, faces);
				System.arraycopy(faceDepth, 0, grownDepth, 0, faces);
				faceAt = grownAt;
				faceDepth = grownDepth;
			}
			int j = faces++;
			// Insertion by depth, farthest first, so nearer faces paint over farther ones. Equal
			// depths keep script order.
			for (; j > 0 && faceDepth[j - 1] < z; --j) {
				faceAt[j] = faceAt[j - 1];
				faceDepth[j] = faceDepth[j - 1];
			}
			faceAt[j] = at;
			faceDepth[j] = z;
		}
		for (int f = 0; f < faces; ++f) {
			cmd = m.readCommand(faceAt[f]);
			int last = cmd[TrackMap.argCount - 1];
			int a = cmd[1];
			int b = cmd[2];
			if (cmd[0] == 6 || cmd[0] == 7) {
				if (last < m.shapes.length && m.shapes[last].body != null) {
					this.drawShape(g, m.shapes[last].body, a, b, cmd[0] == 7);
				}
				continue;
			}
			// The colour index wraps by the table size. An empty table draws white.
			g.setColor(this.fog(m.intTable.length == 0 ? 0xFFFFFF : m.intTable[last % m.intTable.length], relDist));
			if (TrackMap.argCount == 4) {
				g.drawLine(screenX[a], screenY[a], screenX[b], screenY[b]);
			} else {
				int c = cmd[3];
				g.fillTriangle(screenX[a], screenY[a], screenX[b], screenY[b], screenX[c], screenY[c]);
				if (TrackMap.argCount == 6) {
					int d = cmd[4];
					g.fillTriangle(screenX[a], screenY[a], screenX[c], screenY[c], screenX[d], screenY[d]);
				}
			}
		}
	}

	/** The image scaled to the projected height from foot to head, its foot centred under both vertices. */
	private void drawShape(Graphics g, Image body, int foot, int head, boolean mirror) {
		// Height is capped at 480, the cache size less one. Above 32 it is rounded down to a
		// multiple of 8 to bound the cached sizes; for example, 45 becomes 40.
		int h = Math.min(Math.abs(screenY[foot] - screenY[head]), 480);
		h = h < 32 ? h : h & ~7;
		// Keeps the image's aspect. For example, a 64x128 body at h 40 gives w 20.
		int w = body.getWidth() * h / body.getHeight();
		if (w <= 0 || h <= 0) {
			return;
		}
		Image[] sizes = (Image[])scaledImages.get(body);
		if (sizes == null) {
			sizes = new Image[481];
			scaledImages.put(body, sizes);
		}
		if (sizes[h] == null) {
			sizes[h] = ImageUtil.scale(body, w, h, 0);
		}
		// Transform 2 mirrors. The foot is centred between both vertices' x, and the bottom sits
		// at the lower of the two.
		g.drawRegion(sizes[h], 0, 0, w, h, mirror ? 2 : 0, (screenX[foot] + screenX[head]) / 2, Math.max(screenY[foot], screenY[head]), Graphics.HCENTER | Graphics.BOTTOM);
	}

	/** Blends a colour towards the road's fog colour with the distance (none for the level's notFogObjID objects). */
	private int fog(int color, long relDist) {
		// A negative fogColor means the road has no fog.
		if (this.noFog || RoadCurve.fogColor < 0 || relDist <= 0L) {
			return color;
		}
		// f runs 0..256 over the view distance. At half the distance f is 128, and each channel
		// moves halfway to the fog colour.
		int f = (int)(relDist * 256L / RoadScene.viewDistance);
		int out = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int c = color >> shift & 0xFF;
			// Only the three low bytes are blended; the top byte of the result is 0.
			out |= c + (((RoadCurve.fogColor >> shift & 0xFF) - c) * f >> 8) << shift;
		}
		return out;
	}
}
