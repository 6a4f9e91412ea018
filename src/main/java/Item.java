/*
 * Represents one row of a list view, with the type code choosing how it draws and measures. Type 0
 * shows a string, an entry of a string array or a nested item, 1 shows a plain string, 3 an
 * editable text field, 6 an image or an icon with text, and 7 a progress bar. The shape of value
 * depends on the type, and paint, getHeight and getWidth each cast it the same way. Each item
 * draws at its origin shifted down by baseline, then translates the Graphics below itself so the
 * next item paints underneath. The owner supplies the font and the selection and editing state.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Item {    
    
    /**
     * Vertical offset from the item's origin to where it draws; it is also added to the downward
     * translate after painting.
     */
    public int baseline = 8;
    
    public int type;
    
    /**
     * Picks the entry shown from a String[] or Item[] value.
     */
    public int index;

    public int caret = -1;
    
    public Object value;
    
    public int color = -1;

    /**
     * Bit 2 masks the text of a type-3 field.
     */
    public int flags;

    public boolean noLeftCommand;
    
    public ItemListView owner;
    
    
    public Item(int type, Object value) {
        this.type = type;        
        this.value = value;
    }
    
    
    /**
     * Draws at y = baseline with the caller's anchor, then moves the origin down by baseline plus
     * getHeight. A type-0 item wrapping another item skips that step, because the inner paint
     * already translates.
     */
    public void paint(Graphics g, int anchor) {
        switch (type) {
        case 0:
            if (value instanceof String) {
                g.drawString((String) value, 0, baseline, anchor);
            } else if(value instanceof String []){
                g.drawString(((String [])value)[index], 0, baseline, anchor);
            } else if (value instanceof Item) {
                ((Item)value).paint(g, anchor);
            } else {
                ((Item [])value)[index].paint(g, anchor);
            }
            break;
        case 1:
            g.drawString((String) value, 0, baseline, anchor);
            break;
        case 3:
            // For example, a label "Name: " with an empty buffer that is not being edited draws
            // "Name: [ ... ]", and a masked field with text shows "*****" until it is edited.
            StringBuffer b = getBuffer();
            String text = b.toString();
            // bit 2: masked input
            if ((flags & 2) != 0) {
                if (text.length() > 0 && 
                    owner != null && 
                    (owner.selected != this || !owner.editing)) 
                {
                    text = "*****";
                }
            }
            if (text.length() == 0 && 
                owner != null && (owner.selected != this || !owner.editing)) 
            {
                text = "...";
            }
            String framed = "[ " + text + " ]";
            if (value instanceof Object[])
                g.drawString((String) ((Object[]) value)[0] + framed, 
                              0, baseline, anchor);
            else g.drawString(framed, 0, baseline, anchor);
            break;
        case 6:
            int w = 0, vanchor = 0;
            // A two-byte value is an image id and an anchor; otherwise it holds the id, columns,
            // rows, frame column and frame row for drawImageFrame.
            if (value instanceof byte[]) {
                if (((byte [])value).length == 2) 
                    GMIDlet.drawImageById(((byte[])value)[0], 0, baseline,
                                     ((byte[])value)[1]);
                else 
                    GMIDlet.drawImageFrame(((byte[])value)[0], 0, baseline, 
                                      ((byte[])value)[1], ((byte[])value)[2],
                                      ((byte[])value)[3], ((byte[])value)[4]);
            } else {
                // A text item holds its string and a flags array whose byte 0 is the icon image id
                // and byte 1 holds the layout bits; the icon is drawn only when that array has
                // exactly two bytes.
                String txt = (String)((Object[])value)[0];
                byte flags[] = (byte [])((Object [])value)[1];
                int imgx = 0, txtx = 0;
                // bit 4: center icon and text horizontally
                if ((flags[1] & 4) != 0) {
                    imgx = GMIDlet.getImageWidth(flags[0]);
                    w = getFont().stringWidth(txt);
                    // With a 16-pixel icon and 40-pixel text, imgx becomes 28, the text x 8 and
                    // the icon x -28; with a horizontally centred text anchor, icon and text
                    // together span -28 to 28.
                    imgx = (imgx + w) >> 1;
                    txtx = imgx - (w >> 1);
                    imgx = -imgx;
                    vanchor = Graphics.LEFT;
                }
                int imgy = 0;
                // bit 2: center icon vertically against the font height
                if ((flags[1] & 2) != 0) {
                    int imgh = GMIDlet.getImageHeight(flags[0]),
                        fonth = getFont().getHeight();
                    // A font height of 14 and an icon height of 10 give an offset of 2, which
                    // centres the icon in the text line.
                    imgy = (fonth - imgh) >> 1;
                    vanchor |= Graphics.TOP;
                }
                if (flags.length == 2)
                    GMIDlet.drawImageById(flags[0], imgx, baseline + imgy, 
                                     vanchor);
                g.drawString(txt, txtx, baseline, anchor);
                break;
            }
            break;
        case 7:
            g.setColor(0x80);
            // Value holds percent, width and height, plus a step byte for the animated form; the
            // outline is centred on x 0.
            byte percent = ((byte [])value)[0];
            if (((byte [])value).length == 3) {
                // Determinate bar: fills from the left edge for width times percent, with percent
                // capped at 100, so width 100 at 40 percent fills 40 pixels starting at -50.
                g.fillRect(-(((byte [])value)[1] >> 1), baseline, 
                    ((byte [])value)[1] * Math.min(percent, 100)/100, 
                    ((byte [])value)[2]);
            } else {
                // Animated bar: a block a quarter of the width slides across as percent runs from
                // 0 to 100, so width 80 at 50 percent puts a 20-pixel block at x -10.
                int w2 = ((byte [])value)[1] >> 2;
                g.fillRect((((byte [])value)[1] - w2) * percent 
                             / 100 - (((byte [])value)[1] >> 1), baseline, w2, 
                             ((byte [])value)[2]);
                // Advances percent by the step on each paint and wraps it modulo 101, keeping a
                // non-negative step within 0 to 100.
                int next = percent + ((byte [])value)[3];
                ((byte [])value)[0] = (byte) (next % 101);
            }
            g.setColor(0x3591);
            g.drawRect(-(((byte [])value)[1] >> 1), baseline, 
                ((byte [])value)[1], ((byte [])value)[2]);
            break;
        }
        if (type == 0 && (value instanceof Item || value instanceof Item[])) {
            return;
        }
        g.translate(0, baseline + getHeight());
    }
    
    /**
     * Matches the two shapes a type-3 value can have: a bare StringBuffer, or an array of a label
     * and a StringBuffer.
     */
    public StringBuffer getBuffer() {
        StringBuffer b;
        if (value instanceof Object []) {
            b = (StringBuffer) ((Object [])value)[1];
        } else {
            b = (StringBuffer) value;
        } 
        return b;
    }
    
    public int getSelection() {
        return index;
    }
    
    public void setSelection(int index) {
        this.index = index;
    }
    
    /**
     * Type 5 is selectable but has no case in paint, getHeight or getWidth, so it draws nothing
     * and measures 0.
     */
    public boolean isSelectable() {
        return type == 3 ||
               type == 0 ||
               type == 5;
    }

    /**
     * Text types take the font height unless they wrap an item, which then supplies its own
     * height.
     */
    public int getHeight() {
        switch (type) {
        case 1:
        case 0:
        case 3:
            if(value instanceof Item) {
                return ((Item)value).getHeight();
            } else if(value instanceof Item[]) {
                return ((Item[])value)[index].getHeight();
            } else {
                return getFont().getHeight();
            }
        case 6:
            if(value instanceof byte[]) {
                if(((byte [])value).length == 2) {
                    return GMIDlet.getImageHeight(((byte[])value)[0]);
                } else {
                    // One frame is the image height divided by the row count held in byte 2.
                    return GMIDlet.getImageHeight(((byte[])value)[0]) /
                                        ((byte[])value)[2];
                }
            } else {
                byte val[] = (byte [])((Object [])value)[1];
                int dh = 0;
                // An icon taller than the font adds half the excess, matching the upward shift
                // paint gives it; a 20-pixel icon with a 14-pixel font adds 3, for a height of 17.
                if (val.length == 2 && (val[1] & 2) > 0) {
                    int h = GMIDlet.getImageHeight(val[0]),
                        fonth = getFont().getHeight();
                    if (h > fonth) {
                        dh = (h - fonth) >> 1;
                    }
                }
                return dh + getFont().getHeight();
            }
        case 7:
            return ((byte [])value)[2];
        }
        return 0;
    }

    /**
     * Types 3 and 7 have no case here and measure 0 wide.
     */
    public int getWidth() {
        switch (type) {
        case 1:
        case 0:
            if (value instanceof String) {
                return getFont().stringWidth((String)value);
            } else if(value instanceof String[]) {
                return  getFont().stringWidth(((String[])value)[index]);
            } else if(value instanceof Item) {
                return ((Item)value).getWidth();
            } else { return ((Item[])value)[index].getWidth(); }
        case 6:
            int w = 0;
            byte []flags;
            if(value instanceof byte[]) {
                flags = (byte[])value;
            } else {
                w = getFont().stringWidth((String)((Object[])value)[0]);                flags = (byte[])((Object[])value)[1];
            }
            if(flags.length == 2) {
                w += GMIDlet.getImageWidth(flags[0]);
            } else if (value instanceof byte[]) {
                // The frame width is the image width divided by the column count held in byte 1.
                // A text item draws its icon only with a two-byte flags array, so it adds none.
                w += GMIDlet.getImageWidth(flags[0]) / flags[1];
            }
            return w;
        }
        return 0;
    }

    /**
     * An item without an owner falls back to GMIDlet.defaultFont, so its measurements can change
     * once an owner is set.
     */
    public Font getFont() {
        return owner != null ? owner.font : GMIDlet.defaultFont;
    }
}
