package projection;

/**
 * A projection mesh read from an mshp box: its sub-meshes, each of vertex positions (x, y, z) and
 * texture coordinates (u, v) drawn with one GL mode.
 */
public final class Mesh {
    public final SubMesh[] subMeshes;

    public Mesh(SubMesh[] subMeshes) {
        this.subMeshes = subMeshes;
    }

    public static final class SubMesh {
        public final int textureId;
        public final float[] vertices;
        public final float[] textureCoords;
        public final int mode;

        /**
         * The arrays are kept as given. With x, y, z and u, v per vertex, four vertices need 12
         * and 8 floats.
         */
        public SubMesh(int textureId, float[] vertices, float[] textureCoords, int mode) {
            this.textureId = textureId;
            this.vertices = vertices;
            this.textureCoords = textureCoords;
            this.mode = mode;
        }
    }
}
