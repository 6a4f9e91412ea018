/*
 * Shows a vertical, scrollable list of items on a shared canvas, keeps a selection among the
 * selectable ones, and turns key presses into commands, screen switches or text edits. Text given
 * to append is wrapped into type 1 line rows. updateLayout works out how many rows fit and sets
 * the first selection. keyPressed then moves the selection, cycles choice items, runs multi-tap
 * entry on type 3 items and passes other commands to the listener's handleAction, while
 * updateLabels keeps the soft-key labels in step with the selection. paint draws those labels, the
 * scroll arrows, the visible rows, the selection marker and the caret; while running is set it
 * starts one static thread that repaints every 150 ms, and it clears that thread once running is
 * false.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ItemListView implements Runnable {
    /**
     * The one repaint thread shared by every view; run keeps looping only while this field still
     * refers to a thread, so setting it to null stops the loop after its current sleep.
     */
    public static Thread thread;
    public GameCanvas listener;
    public static GameCanvas canvas;
    public static Display display;
    /**
     * Animated marker drawn on both sides of a selected type 0 item; the repaint thread advances
     * its frame.
     */
    public ScrollHost selectionMarker;
    /**
     * Shared command that switches to backView instead of reaching the listener, when a back view
     * is set.
     */
    public static Item backItem = new Item(0, GameCanvas.labels[10]);
    public ItemListView backView;
    /**
     * Time of the last digit press in milliseconds, masked to a non-negative int; lastKey holds
     * the key code of the open multi-tap run, and 0 means no run is pending.
     */
    private int lastKeyTime;
    private int lastKey;
    /**
     * Window in milliseconds within which repeating the same digit cycles the pending character
     * instead of typing a new one.
     */
    private final int keyTimeout;
    public Item rightCommand;
    public Item leftCommand;
    private String rightLabel;
    private String leftLabel;
    public int anchor;
    public Font font;
    public int x;
    public int topMargin;
    public Vector items;
    public Item selected;
    public int selectedIndex;
    /**
     * Index of the first visible row; at most visibleRows rows from here are drawn.
     */
    private int scrollOffset;
    /**
     * Rows that fit on screen; -1 until updateLayout computes it.
     */
    private int visibleRows;
    public int width;
    public int height;
    /**
     * Counts caret paints, so the cursor shows on two paints out of every four.
     */
    private int blinkCounter;
    public boolean running;
    /**
     * Case of typed letters; set to true when editing starts and toggled by key 35.
     */
    private boolean upperCase;
    public boolean editing;
    /**
     * Text of the edited item from before editing began, put back when editing is cancelled.
     */
    public String savedText;

    public ItemListView(int width, int height) {
        keyTimeout = 1000;
        anchor = Graphics.TOP | Graphics.HCENTER;
        font = GMIDlet.defaultFont;
        topMargin = 8;
        items = new Vector();
        // Both -1 mean not laid out yet: updateLayout then picks the first selection and computes
        // visibleRows.
        selectedIndex = -1;
        visibleRows = -1;
        this.width = width;
        this.height = height;
        // Items are drawn centred on x, which matches the TOP | HCENTER anchor.
        x = width / 2;
    }

    public void addItem(Item item) {
        items.addElement(item);
        item.owner = this;
    }

    /**
     * Any type other than 2 becomes a single owned item, which is returned; type 2 returns null
     * because it may add several rows.
     */
    public Item append(int type, Object value) {
        // Type 2 is plain text: it is split into wrapped lines of type 1
        if (type == 2 && value != null) {
            if (value instanceof String) {
                String text = (String) value;
                int lineStart = 0;
                // Each newline-separated line is wrapped on its own: for "ab\ncd" the first pass
                // wraps 0 to 2, the next starts at 3 and runs to the end at 5, and the loop ends
                // once lineStart passes 5.
                int lineEnd = text.indexOf("\n");
                if (lineEnd < 0) {
                    lineEnd = text.length();
                }
                while (lineStart < lineEnd) {
                    String[] lines = wrapText(text.substring(lineStart, lineEnd), width, font);
                    for (int index = 0; index < lines.length; index++) {
                        items.addElement(new Item(1, lines[index]));
                    }
                    lineStart = lineEnd + 1;
                    lineEnd = text.indexOf("\n", lineStart);
                    if (lineEnd < 0) {
                        lineEnd = text.length();
                    }
                }
            } else {
                // A String[] value is handled element by element as separate text, so each element
                // starts on a new row.
                int length = ((String[]) value).length;
                for (int index = 0; index < length; index++) {
                    append(2, ((String[]) value)[index]);
                }
            }
            return null;
        }
        Item item = new Item(type, value);
        items.addElement(item);
        item.owner = this;
        return item;
    }

    public void updateLayout() {
        if (visibleRows < 0) {
            // Each row takes the font height plus 8 pixels, and a bold soft-key line stays free at
            // the bottom: height 200, margin 8, bold font 16 and font 14 give (200 - 8 - 16) / 22
            // = 8 rows.
            int rowHeight = font.getHeight() + 8;
            visibleRows = (height - topMargin - GMIDlet.boldFont.getHeight()) / rowHeight;
        }
        scrollOffset = 0;
        // With no selection yet, the index walks up from -1 to the first selectable item among the
        // first visible rows; if none is selectable it stops on the last of them, and an empty
        // list leaves -1 with selected unchanged.
        if (selectedIndex < 0) {
            int min = Math.min(visibleRows, items.size());
            while (++selectedIndex < min && !((Item) items.elementAt(selectedIndex)).isSelectable()) {}
            if (selectedIndex == min) {
                selectedIndex = min - 1;
            }
        } else {
            // An existing selection is brought into view by scrolling just far enough: index 10
            // with 8 rows gives offset 3.
            while (selectedIndex - scrollOffset >= visibleRows) {
                scrollOffset++;
            }
        }
        if (selectedIndex >= 0) {
            selected = (Item) items.elementAt(selectedIndex);
        }
        updateLabels();
    }

    /**
     * Moves to the next or previous selectable item and scrolls so that it stays visible; when
     * that item is too far off, the view scrolls one row instead and selects whatever row comes
     * into view.
     */
    private void moveSelection(boolean up) {
        int visibleEnd = Math.min(scrollOffset + visibleRows, items.size());
        if (!up) {
            int next = selectedIndex;
            do {
                next++;
            } while (next < items.size() && !((Item) items.elementAt(next)).isSelectable());
            // The next selectable item is taken only if it lies less than a page past the visible
            // end; with 8 rows, offset 0 and the next one at 20 (20 - 0 - 8 = 12, not below 8),
            // the code selects row 7, then steps to row 8 and scrolls by one.
            if (next < items.size() && next - scrollOffset - visibleRows < visibleRows) {
                selectedIndex = next;
                // The offset is pulled forward only as far as the new selection needs to sit on
                // the last visible row; a selection already in view leaves it.
                scrollOffset = Math.max(scrollOffset, selectedIndex - visibleRows + 1);
            } else if (visibleEnd < items.size()) {
                selectedIndex = visibleEnd - 1;
                if (selectedIndex < items.size() - 1) {
                    selectedIndex++;
                    scrollOffset++;
                }
            }
        } else {
            int previous = selectedIndex;
            // Scans back past unselectable items; previous ends at -1 when none is found.
            while (--previous >= 0 && !((Item) items.elementAt(previous)).isSelectable()) {}
            // A previous selectable item counts only if it is less than a page above the top row.
            if (previous >= 0 && scrollOffset - previous < visibleRows) {
                selectedIndex = previous;
                scrollOffset = Math.min(previous, scrollOffset);
                // Scrolls one more row when the row just above the new top is not selectable, so
                // that row comes into view as well.
                if (((Item) items.elementAt(selectedIndex)).isSelectable() && scrollOffset > 0
                        && !((Item) items.elementAt(scrollOffset - 1)).isSelectable()) {
                    scrollOffset--;
                }
            } else if ((scrollOffset != 0 || selectedIndex != 1 || ((Item) items.elementAt(0)).isSelectable()
                    || !((Item) items.elementAt(1)).isSelectable()) && scrollOffset > 0) {
                selectedIndex = scrollOffset;
                if (selectedIndex > 0) {
                    selectedIndex--;
                    scrollOffset--;
                }
            }
        }
        selected = (Item) items.elementAt(selectedIndex);
        updateLabels();
    }

    public void updateLabels() {
        rightLabel = null;
        leftLabel = null;
        if (selected != null) {
            // Type 0 items without a String or Item value, and all type 3 items, show label 12 on
            // the right soft key; other type 0 items show label 11. A view with a right command of
            // its own keeps that command on the key.
            if (selected.type == 0 && rightCommand == null) {
                if (!(selected.value instanceof String) && !(selected.value instanceof Item)) {
                    rightLabel = GameCanvas.labels[12];
                } else {
                    rightLabel = GameCanvas.labels[11];
                }
            } else if (selected.type == 3) {
                rightLabel = GameCanvas.labels[12];
            }
        }
        // With no label from the selected item, the right key shows the right command's label.
        if (rightLabel == null) {
            rightLabel = commandLabel(rightCommand);
        }
        // The left key shows the left command's label unless the selected item sets noLeftCommand;
        // with nothing selected it shows no label.
        if (leftLabel == null && selected != null && !selected.noLeftCommand) {
            leftLabel = commandLabel(leftCommand);
        }
    }

    /**
     * Type 0 commands are labelled by a String value, and type 5 commands by the first element of
     * their Object[] value, whose second element is the view keyPressed switches to; any other
     * item gives no label.
     */
    private String commandLabel(Item item) {
        if (item != null) {
            if (item.type == 0) {
                if (item.value instanceof String) {
                    return (String) item.value;
                }
            } else if (item.type == 5) {
                return (String) ((Object[]) item.value)[0];
            }
        }
        return null;
    }

    /**
     * Keys -60 and -59 move the selection down and up unless a text item is being edited, in which
     * case they move the caret instead; other keys act on the selected item by its type, and the
     * command chosen, if any, is resolved at the end.
     */
    public void keyPressed(int keyCode) {
        Item command = null;
        if (keyCode == -60 && !editing) {
            moveSelection(false);
            if (selected != null && selected.type == 3) {
                editing = false;
            }
            canvas.repaint();
        } else if (keyCode == -59 && !editing) {
            moveSelection(true);
            if (selected != null && selected.type == 3) {
                editing = false;
            }
            canvas.repaint();
        } else if (selected.type == 0) {
            // By operator precedence, -4 acts on the item only when the view has no right command;
            // otherwise -4 triggers that command further down.
            if ((keyCode == -61 || keyCode == -62 || keyCode == -11 || keyCode == -4 && rightCommand == null || keyCode == -26)
                    && selected.type == 0) {
                // Choice items cycle through their options
                if (selected.value instanceof Object[]) {
                    // Key -61 steps back and every other accepted key steps forward, both
                    // wrapping: with three options, index 0 goes back to 2 and index 2 goes
                    // forward to 0.
                    if (keyCode == -61) {
                        if (--selected.index < 0) {
                            selected.index = ((Object[]) selected.value).length - 1;
                        }
                    } else if (++selected.index == ((Object[]) selected.value).length) {
                        selected.index = 0;
                    }
                }
                // The item itself becomes the command, whether or not it holds options.
                command = selected;
            }
            canvas.repaint();
        } else if (selected.type == 3) {
            if (editing) {
                // Masked the same way as lastKeyTime so the two can be subtracted.
                int now = (int) (System.currentTimeMillis() & 0x7fffffffL);
                if (keyCode >= 48 && keyCode <= 57 || keyCode == 48) {
                    // Multi-tap text entry on the digit keys
                    StringBuffer buffer = selected.getBuffer();
                    if (selected.caret <= buffer.length()) {
                        char ch = (char) keyCode;
                        if (keyCode == 42 || keyCode == 35) {
                            ch = '\0';
                        }
                        // In letter mode each digit from 2 to 6 maps to its first letter, 'A' plus
                        // three per key: key 53 gives 'A' + 9 = 'J'. Keys 56 and 57 are set
                        // directly to 'T' and 'W', since key 55 carries four letters, and 0 and 1
                        // stay digits.
                        if ((selected.flags & 4) == 0) {
                            ch = 'A';
                            if (keyCode == 48) {
                                ch = '0';
                            }
                            if (keyCode == 49) {
                                ch = '1';
                            } else if (keyCode > 49 && keyCode < 56) {
                                ch += 3 * (keyCode - 50);
                            } else if (keyCode == 56) {
                                ch = 'T';
                            } else if (keyCode == 57) {
                                ch = 'W';
                            }
                        } else if (keyCode == 48 && selected.caret == 0 && (lastKey != keyCode || now - lastKeyTime >= keyTimeout)) {
                            ch = '+';
                        }
                        if (ch != '\0') {
                            // A new character is inserted in digit mode (except for 0 at the start
                            // of the text), when the key differs from the open run's key, or after
                            // the timeout; otherwise the pending character at the caret is cycled.
                            if ((selected.flags & 4) != 0 && (keyCode != 48 || keyCode < 48 || keyCode > 57 || selected.caret != 0)
                                    || lastKey != keyCode || now - lastKeyTime >= keyTimeout) {
                                // Insertion stops once the buffer reaches its capacity.
                                if (buffer.length() < buffer.capacity()) {
                                    // A different key within the timeout leaves the previous
                                    // character behind the caret before inserting; the caret then
                                    // stays on the new pending character until the timeout.
                                    if (keyCode >= 0 && now - lastKeyTime < keyTimeout && selected.caret < buffer.capacity()) {
                                        selected.caret++;
                                    }
                                    if (!upperCase) {
                                        ch = Character.toLowerCase(ch);
                                    }
                                    buffer.insert(selected.caret, ch);
                                    lastKey = keyCode;
                                }
                            } else {
                                char nextChar;
                                // Cycling moves one letter on and measures the step from the key's
                                // first letter; at the key's letter count it becomes the digit,
                                // and the digit becomes the first letter again. For key 50 the run
                                // goes A, B, C, then '2' (step 3 equals the count), then A.
                                if (buffer.charAt(selected.caret) != keyCode) {
                                    nextChar = (char) (Character.toUpperCase(buffer.charAt(selected.caret)) + 1);
                                    int step = nextChar - ch;
                                    int letterCount;
                                    if ((selected.flags & 4) != 0) {
                                        letterCount = 1;
                                    } else {
                                        letterCount = keyCode == 49 ? 0 : keyCode == 48 ? 0 : keyCode != 55 && keyCode != 57 ? 3 : 4;
                                    }
                                    if (step == letterCount) {
                                        nextChar = (char) keyCode;
                                    }
                                    if (step > letterCount) {
                                        nextChar = (char) (ch + step % letterCount);
                                    }
                                } else {
                                    nextChar = ch;
                                }
                                if (!upperCase) {
                                    nextChar = Character.toLowerCase(nextChar);
                                }
                                buffer.setCharAt(selected.caret, nextChar);
                                lastKey = keyCode;
                            }
                        }
                    }
                    // lastKeyTime is refreshed only while a run is open, so the timeout counts
                    // from the last digit press.
                    if (lastKey > 0) {
                        lastKeyTime = (int) (System.currentTimeMillis() & 0x7fffffffL);
                    }
                } else {
                    // Any key other than a digit or # ends the current multi-tap run, so the next
                    // digit starts a new character; # only changes the case.
                    if (keyCode != 35) lastKey = 0;
                    if (keyCode == 35) {
                        upperCase = !upperCase;
                    } else if (keyCode != -62 && keyCode != -59) {
                        if (keyCode != -61 && keyCode != -60) {
                            // Key -4, or -1 while the left label is labels[10], ends editing; the
                            // label test compares references, which holds because leftLabel is
                            // assigned from that same array element.
                            if (keyCode != -4 && (keyCode != -1 || leftLabel != GameCanvas.labels[10])) {
                                // Otherwise -1 deletes the character before the caret, but only
                                // after the multi-tap timeout has passed.
                                if (keyCode == -1 && (int) (System.currentTimeMillis() & 0x7fffffffL) - lastKeyTime > keyTimeout
                                        && selected.caret > 0) {
                                    selected.getBuffer().deleteCharAt(--selected.caret);
                                }
                            } else {
                                // Cancel restores the text from before editing
                                if (keyCode == -1 && leftLabel == GameCanvas.labels[10]) {
                                    // Changing keyCode keeps the left-command check below from
                                    // also firing for this cancel.
                                    keyCode = Integer.MAX_VALUE;
                                    StringBuffer buffer = selected.getBuffer();
                                    buffer.setLength(0);
                                    buffer.append(savedText);
                                }
                                editing = false;
                                updateLabels();
                            }
                        } else if ((int) (System.currentTimeMillis() & 0x7fffffffL) - lastKeyTime > keyTimeout && --selected.caret < 0) {
                            selected.caret = selected.getBuffer().length();
                        }
                    } else if ((int) (System.currentTimeMillis() & 0x7fffffffL) - lastKeyTime > keyTimeout
                            && ++selected.caret > selected.getBuffer().length()) {
                        selected.caret = 0;
                    }
                }
            } else if (keyCode == -4 || keyCode >= 48 && keyCode <= 57 || keyCode == 48) {
                editing = true;
                blinkCounter = 0;
                upperCase = true;
                rightLabel = GameCanvas.labels[24];
                leftLabel = GameCanvas.labels[13];
                selected.caret = selected.getBuffer().length();
                StringBuffer buffer = selected.getBuffer();
                savedText = buffer.toString();
                // Flag 2 starts editing from empty text, while savedText still holds the old text
                // for cancel.
                if ((selected.flags & 2) > 0) {
                    buffer.delete(0, buffer.length());
                    selected.caret = 0;
                }
                // With the caret at 0 the left key shows labels[10], which the editing branch
                // treats as cancel.
                if (selected.caret == 0) {
                    leftLabel = GameCanvas.labels[10];
                }
                // A -4 press that starts editing still reaches the right-command check below.
                if (keyCode != -4) {
                    keyPressed(keyCode);
                }
            }
            canvas.repaint();
        }
        // The right command answers -4 only when no item command was chosen; the left command
        // answers -1 only outside editing and when the item allows it.
        if (command == null && keyCode == -4 && rightCommand != null) {
            command = rightCommand;
        }
        if (command == null && keyCode == -1 && leftCommand != null && !editing && !selected.noLeftCommand) {
            command = leftCommand;
        }
        if (command != null) {
            // The back item with a back view and type 5 commands become screen switches and never
            // reach the listener; any other command goes to handleAction with this view.
            if (command == backItem && backView != null) {
                canvas.setCurrentScreen(backView);
                command = null;
            } else if (command.type == 5) {
                canvas.setCurrentScreen((ItemListView) ((Object[]) command.value)[1]);
                command = null;
            }
        }
        if (listener != null && command != null) {
            listener.handleAction(command, this);
        }
    }

    public void paint(Graphics graphics) {
        if (running) {
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        } else {
            thread = null;
        }
        if (rightLabel != null || leftLabel != null) {
            graphics.setFont(GMIDlet.boldFont);
            graphics.setColor(14490391);
            // leftX cancels the current horizontal translation so the label sits at the left edge;
            // both labels sit on the bottom line.
            int leftX = -graphics.getTranslateX() + 1;
            int rightX = graphics.getTranslateX() + width - 1;
            if (rightLabel != null) {
                graphics.drawString(rightLabel, rightX, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (leftLabel != null) {
                graphics.drawString(leftLabel, leftX, height - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        int centerX = width >> 1;
        boolean hasNext = hasNext();
        boolean hasPrevious = hasPrevious();
        if (hasNext || hasPrevious) {
            int arrowWidth = GMIDlet.getImageWidth(2);
            // Arrows sit in the middle of the soft-key line; when both show, the next arrow is
            // drawn left of centre and the previous one right of it, otherwise the single arrow is
            // centred.
            int arrowY = height - (GMIDlet.boldFont.getHeight() >> 1) - (GMIDlet.getImageHeight(2) >> 2) - 1;
            if (hasNext) {
                GMIDlet.drawImageFrame(2, centerX + (hasPrevious() ? -arrowWidth : -(arrowWidth >> 1)), arrowY, 1, 2, 0, 1);
            }
            if (hasPrevious) {
                GMIDlet.drawImageFrame(2, centerX + (hasNext() ? 0 : -(arrowWidth >> 1)), arrowY, 1, 2, 0, 0);
            }
        }
        graphics.setFont(font);
        graphics.translate(x, topMargin);
        // Counts down from visibleRows so drawing stops after one page from scrollOffset.
        int remaining = visibleRows;
        for (int index = scrollOffset; index < items.size(); index++) {
            Item item = (Item) items.elementAt(index);
            int color;
            // Without an explicit color (a negative item.color), type 1 lines use 128, the
            // selected row the soft-key color 14490391, and other rows 13713.
            if (item.color < 0) {
                if (item.type == 1) {
                    color = 128;
                } else if (index == selectedIndex) {
                    color = 14490391;
                } else {
                    color = 13713;
                }
            } else {
                color = item.color;
            }
            graphics.setColor(color);
            item.paint(graphics, anchor);
            if (selectionMarker != null && item == selected && selected.type == 0) {
                int translateX = graphics.getTranslateX();
                int translateY = graphics.getTranslateY();
                // Marker positions are absolute: the translation is removed, the left marker is
                // placed so that its right edge ends 5 pixels past the centred item's left edge, a
                // second copy goes at canvas width minus that x, and the translation is restored.
                graphics.translate(-translateX, -translateY);
                int itemWidth = item.getWidth();
                int markerX = 5 - selectionMarker.width + (canvas.getWidth() - itemWidth >> 1);
                selectionMarker.setPosition(markerX, translateY - 1 - selected.getHeight() / 2);
                selectionMarker.draw(0, 0);
                selectionMarker.setPosition(canvas.getWidth() - markerX, translateY - 1 - selected.getHeight() / 2);
                selectionMarker.draw(0, 0);
                graphics.translate(translateX, translateY);
            }
            if (editing && item == selected && selected.type == 3) {
                // Once the timeout passes, a pending multi-tap character is accepted: the caret
                // steps past it and the run closes, so the next digit starts a new character.
                if ((int) (System.currentTimeMillis() & 0x7fffffffL) - lastKeyTime > keyTimeout) {
                    if (lastKey > 0) {
                        if (selected.caret < selected.getBuffer().length()) {
                            selected.caret++;
                        }
                        lastKey = 0;
                    }
                    // Blinking text cursor
                    if (blinkCounter++ % 4 < 2) {
                        Font font = graphics.getFont();
                        String text = selected.getBuffer().toString();
                        // The cursor sits at the caret's offset in the text, shifted left by half
                        // the text width because the text is centred on the origin; for an
                        // Object[] value the width of its first element is added to both.
                        int caretX = font.substringWidth(text, 0, selected.caret);
                        int textWidth = font.stringWidth(text);
                        if (selected.value instanceof Object[]) {
                            int labelWidth = font.stringWidth((String) ((Object[]) selected.value)[0]);
                            caretX += labelWidth;
                            textWidth += labelWidth;
                        }
                        int lineX = caretX - textWidth / 2;
                        graphics.setColor(128);
                        graphics.drawLine(lineX, -font.getHeight() - 2, lineX, 0);
                    }
                }
                // The left label follows the caret: labels[10] at position 0, where -1 cancels,
                // and labels[13] elsewhere, where -1 deletes.
                if (selected.caret == 0) {
                    leftLabel = GameCanvas.labels[10];
                } else {
                    leftLabel = GameCanvas.labels[13];
                }
            }
            if (--remaining == 0) {
                break;
            }
        }
    }

    /**
     * Breaks greedily at spaces, and each line it emits keeps its trailing space. With 6-pixel
     * characters and maxWidth 60, "hello big world" (90 wide) grows through the spaces at 5 and 9
     * until the full 15 characters reach 60. It then falls back to the space at 9, emits "hello
     * big " and continues from 10, where "world" fits and becomes the last line.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        if (font.stringWidth(text) > maxWidth) {
            Vector lines = new Vector();
            int start = 0;
            int end = 1;
            int lastBreak = 1;
            while (start < end) {
                if (font.substringWidth(text, start, end - start) >= maxWidth) {
                    for (; font.substringWidth(text, start, lastBreak - start) >= maxWidth; lastBreak--) {}
                    lines.addElement(text.substring(start, lastBreak + 1));
                    start = lastBreak + 1;
                } else if (end == text.length()) {
                    lines.addElement(text.substring(start, end));
                    break;
                }
                lastBreak = end;
                end = text.indexOf(' ', end + 1);
                if (end == -1) {
                    end = text.length();
                }
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        }
        return new String[]{text};
    }

    /**
     * Called each time the view becomes the current screen: the soft-key labels are worked out
     * again, since a caller may set the commands after the layout.
     */
    public void show() {
        updateLabels();
    }

    /**
     * True when the view is scrolled down; hasNext is true when rows remain below the page, and
     * paint chooses its arrows from the two.
     */
    public boolean hasPrevious() {
        return scrollOffset > 0;
    }

    public boolean hasNext() {
        return scrollOffset + visibleRows < items.size();
    }

    /**
     * Wakes every 150 ms until the shared thread field is cleared, advancing the marker's
     * animation and repainting; the check after the sleep skips the repaint once paint has cleared
     * the field.
     */
    public void run() {
        while (thread != null) {
            try {
                Thread.sleep(150L);
            } catch (InterruptedException e) {
            }
            if (thread == null) {
                break;
            }
            if (selectionMarker != null) {
                selectionMarker.nextFrame();
            }
            canvas.repaint();
        }
    }
}
