import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/* The menu box drawn over the title screen and the play field. */
public class Menu {

    /** Labels, indexed by command number. */
    String[] items;

    String title;
    boolean visible;

    public Menu(String[] items) {
        this.items = items;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setVisible(boolean val) {
        visible = val;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Draws the box with the title and the labels of the commands in targets.
     *
     * @param g the drawing context.
     * @param selection the row under the cursor.
     * @param count the number of rows.
     * @param targets the command numbers of the rows.
     */
    public void paint(Graphics g, byte selection, byte count, byte[] targets) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);

        // The title and the rows are 12 px apart, centred on the 128x128 screen.
        int h = (count + 1) * 12 + 4;
        int y = (128 - h) / 2;

        g.setColor(0xffffff);
        g.fillRect(8, y, 112, h);
        g.setColor(0);
        g.drawRect(8, y, 112, h);
        g.drawString(title, 64, y + 2, Graphics.TOP | Graphics.HCENTER);

        for(int i = 0; i < count; i++) {
            int rowY = y + 2 + (i + 1) * 12;
            // The cursor row is drawn white on a blue bar.
            if(i == selection) {
                g.setColor(5, 38, 243);
                g.fillRect(10, rowY, 109, 12);
                g.setColor(0xffffff);
            }
            else {
                g.setColor(0);
            }
            g.drawString(items[targets[i]], 64, rowY, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
