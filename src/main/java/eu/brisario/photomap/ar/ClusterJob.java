package eu.brisario.photomap.ar;

/**
 * One clustering request of ClusterLayer: the projection and the view size it is made for.
 */
class ClusterJob {

    private final Projection2 projection;
    private final int width;
    private final int height;

    ClusterJob(final Projection2 projection, final int width, final int height) {
        this.projection = projection;
        this.width = width;
        this.height = height;
    }

    Projection2 getProjection() {
        return projection;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
