/*
 * Owns a fixed-size float array that subclasses fill from position onward. It also holds x and y
 * scale factors, both defaulting to 1, which subclasses such as ShapeRenderer apply while writing.
 */
package render;

public abstract class VertexBuffer {

    protected float scaleX = 1f;
    protected float scaleY = 1f;

    protected int styleIndex = 0;
    protected int pointIndex = 0;

    protected int position = 0;

    public final float[] buffer;

    public VertexBuffer(int paramCapacity)
    {
        this.buffer = new float[paramCapacity];
    }

    public void rewind()
    {
        this.position = 0;
    }

    public void setScale(float paramScaleX, float paramScaleY)
    {
        this.scaleX = paramScaleX;
        this.scaleY = paramScaleY;
    }

    public int getCapacity()
    {
        return this.buffer.length;
    }

}
