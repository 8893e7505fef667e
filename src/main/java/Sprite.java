/*
 * Draws one cell of a grid-cut image and moves by velocities in thousandths of a pixel. update
 * passes dx, dy through moveX and moveY, and drawing paints the frameX, frameY cell either
 * directly or shifted by the shared camera. Box and circle tests compare two sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    /**
     * Shared by all sprites; paintInWorld subtracts it to turn world positions into screen
     * positions.
     */
    public static int cameraX, cameraY;
    public Image image;
    public int columns, rows;
    public int width, height;
    public int frameX, frameY;
    public int x, y, subPixelX, subPixelY;
    public int dx, dy;
    public int offsetX, offsetY, radius;
    public int frameCount, frameIndex;
    public int state;
    public int health;
    public int counter, hitX, hitY, hitWidth, hitHeight;
    public int[] data = new int[3];

    public Sprite() { }

    public Sprite(Image img, int rows, int columns) {
        setImageGrid(img, rows, columns);
    }

    public Sprite(Image img, int rows, int columns, int ox, int oy, int r) {
        setImageGrid(img, rows, columns);
        offsetX = ox; offsetY = oy; radius = r;
    }

    public void setImageGrid(Image img, int rows, int columns) {
        image = img;
        this.columns = columns;
        this.rows = rows;
        // For example, a 96 by 32 image with 1 row and 3 columns gives 32 by 32 cells.
        this.width = image.getWidth() / this.columns;
        this.height = image.getHeight() / this.rows;
    }

    public void update() {
        move(dx, dy);
    }

    public void move(int vx, int vy) {
        moveX(vx);
        moveY(vy);
    }

    // Speeds are in thousandths of a pixel; the remainder is carried over.
    public void moveX(int speedx) {
        subPixelX += speedx;
        // Example: a remainder of 700 plus 500 is 1200, so x gains 1 and 200 stays; division
        // truncates toward zero, so -1500 moves x by -1 and leaves -500.
        x += subPixelX / 1000;
        subPixelX %= 1000;
    }

    public void moveY(int speedy) {
        subPixelY += speedy;
        y += subPixelY / 1000;
        subPixelY %= 1000;
    }

    public void paintInWorld(Graphics g) {
        drawFrame(g, x - cameraX, y - cameraY);
    }

    public void paint(Graphics g) {
        drawFrame(g, x, y);
    }

    // Draws the current frame of the sheet by clipping to one cell; skipped when off screen.
    private void drawFrame(Graphics g, int newX, int newY) {
        if (newX >= 176 || newY >= 208 || newX + width <= 0 || newY + height <= 0) return;
        g.setClip(newX, newY, width, height);
        // Shifting the image back by the cell offset puts that cell at newX, newY; frameX 2 with
        // width 32 shifts the image 64 pixels left.
        g.drawImage(image, newX - (frameX * width), newY - (frameY * height), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
    }

    public boolean overlaps(Sprite other) {
        // Edges that only touch count as overlapping, since both comparisons are inclusive.
        return (x + width >= other.x && x <= other.x + other.width) &&
                (y + height >= other.y && y <= other.y + other.height);
    }

    public boolean collidesCircle(Sprite other) {
        int thisCenterX = x + offsetX;
        int thisCenterY = y + offsetY;

        int otherCenterX = other.x + other.offsetX;
        int otherCenterY = other.y + other.offsetY;

        // Comparing squared values avoids a square root; centers 3 and 4 apart with radii summing
        // to 5 still collide.
        return ((thisCenterX - otherCenterX) * (thisCenterX - otherCenterX))
                + ((thisCenterY - otherCenterY) * (thisCenterY - otherCenterY))
                <= (radius + other.radius) * (radius + other.radius);
    }
}
