package com.daltevio.micro.game;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * items live in two parallel vectors, texts and types, and count equals their size. reset creates
 * the vectors, so it must run before any add or get.
 */
public class MenuModel {

    //this is a very simple class for generic list/navigation screens
    //it is frequently used for menus and help sections,
    //so they can be formatted consistently
    private int cursor;
    private int lastCursor;
    private int scroll;
    private int count;

    public  int size() { return this.count; }

    private Vector types, texts;

    public static int TYPE_IMAGE=0,
                      TYPE_TEXT=1,
                      TYPE_LABEL=2,
                      TYPE_BLANK=2;

    /**
     * each add returns the index of the new item, the same value nextSelectable later returns for
     * it.
     */
    public int addText(String text) {
        texts.addElement(text);
        types.addElement(new Integer(TYPE_TEXT));
        count++;
        return count-1;
    }

    public int addBlank() {
        texts.addElement("");
        types.addElement(new Integer(TYPE_BLANK));

        count++;
        return count-1;
    }

    public int addLabel(String text) {
        texts.addElement(text);
        types.addElement(new Integer(TYPE_LABEL));

        count++;
        return count-1;
    }

    /**
     * the image goes into the texts vector, so getItem returns Object and callers check getType
     * first.
     */
    public int addImage(Image image) {
        texts.addElement(image);
        types.addElement(new Integer(TYPE_IMAGE));

        count++;
        return count-1;
    }

    public Object getItem(int i) {
        return texts.elementAt(i);
    }

    public int getType(int i) {
        return ((Integer)types.elementAt(i)).intValue();
    }

    /**
     * lastCursor changes only when the cursor really moves; pushing against the end leaves it
     * alone.
     */
    public void moveDown() {
        int lastcursor = cursor;
        cursor++;
        if(cursor>(count-1)) cursor = (count-1);
        if(lastcursor != cursor) {
            lastCursor = lastcursor;
        }
    }

    public void moveUp() {
        int lastcursor = cursor;
        cursor--;
        if(cursor<0) cursor = 0;
        if(lastcursor != cursor) {
            lastCursor = lastcursor;
        }
    }

    /**
     * this moves the cursor itself, so the skipped position is kept. With nothing selectable from
     * the cursor on, it stops at the last item.
     */
    public int nextSelectable() {
        //skip images and labels, where applicable
        while(getType(cursor)==TYPE_IMAGE ||
            getType(cursor)==TYPE_BLANK ||
            getType(cursor)==TYPE_LABEL) {
            
            cursor++;
            if(cursor>(count-1)) {
                cursor = (count-1);
                break;
            }
        }
        return cursor;
    }

    public int getLastCursor() {
        return lastCursor;
    }

    public int getScroll() {
        return scroll;
    }

    public void scrollUp() {
        scroll--;
        if(scroll<0) scroll = 0;
    }

    /**
     * the scroll range is 0 to count, one past the last index.
     */
    public void scrollDown() {
        scroll++;
        if(scroll>count) scroll = count;
    }

    /**
     * lastCursor is kept across a reset.
     */
    public void reset() {
        texts = new Vector();
        types = new Vector();
        count = 0;
        cursor = 0;
        scroll = 0;
    }

}
