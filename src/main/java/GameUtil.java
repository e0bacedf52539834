import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Static utility functions
 **/
public final class GameUtil {    
    /** random singleton **/
    private static Random random;

    /**
     * Returns -2 for a bomb or -1 for multicolor, each from a 1-in-11 draw, and otherwise a color
     * from 1 to 5. The multicolor draw runs only when the bomb draw fails, so bomb is 11/121 and
     * multicolor 10/121.
     */
    public static int randomBalloonColor() {
        //a 1 in 11 chance
        if (randomInRange(1, 11)==1) {
            //bomb
            return -2;
        }

        //a 1 in 11 chance
        if (randomInRange(1, 11)==1) {
            //multicolor
            return -1;
        }

        //else a color
        return randomInRange(1, 5);
    }

    /**
     * !Lazy loads the random instance!
     *
     * @param startRange starting range.
     * @param endRange ending range.
     * @return a random numeber within the speicified range.
     */
    public static int randomInRange(int startRange, int endRange) {
        // The generator is created and seeded from the clock on the first call only.
        if (random==null) {
            random = new Random(System.currentTimeMillis());
        }

        // Equal bounds return at once without using the generator.
        if (startRange==endRange) {
            return startRange;
        }
        
        // Both bounds are inclusive and startRange is expected to be no larger than endRange. For
        // example, (1, 11) spans 11 values.
        return startRange + Math.abs(random.nextInt() % (Math.abs((endRange - startRange))+1));
    }

    /**
     * Indexes are row-major, and indexOf inverts rowOf and columnOf. With 6 columns, index 14 is
     * row 2, column 2.
     */
    public static int rowOf(int elementIndex) {
        return (elementIndex / BubbleCanvas.columnCount);
    }

    public static int columnOf(int elementIndex) {
        return (elementIndex % BubbleCanvas.columnCount);
    }

    public static int indexOf(int row, int column) {
        return (BubbleCanvas.columnCount * row) + column;
    }

    /**
     * Edges count as inside, so the rectangle covers left to left+width inclusive.
     */
    public static boolean pointInRect(int left, int top, int width, int height, int x, int y) {
        if (x >= left && x <= (left + width) && y >= top && y <= (top + height)) {
            return true;
        }
        return false;
    }

    /**
     * Only the first rectangle's four corners are tested against the second.
     */
    public static final boolean rectsOverlap(int x1, int y1, int width1, int height1,int x2, int y2, int width2, int height2) {
        //tests each corner of the first rectangle against the second
        if (pointInRect(x2, y2, width2, height2, x1, y1)
                || pointInRect(x2, y2, width2, height2, (x1 + width1), y1)
                || pointInRect(x2, y2, width2, height2, x1, (y1 + height1))
                || pointInRect(x2, y2, width2, height2, (x1 + width1), (y1 + height1))) {
            return true;
        }
        return false;
    }

    /**
     * Returns the first matching index, or -1 when there is no match or the array is empty.
     */
    public static int indexOfValue(int[] aryToTest, int testValue) {
        for (int idx = 0; idx < aryToTest.length; idx++) {
            if (testValue == aryToTest[idx]) {
                return idx;
            }
        }
        return -1;
    }
    
    /** an old fashioned progress bar **/
    public static void drawProgressBar(Graphics g, int maxValue, int currValue, int left, int top, int barWidth, int barHeight) {
        //draw the progress bar background
        g.setColor(0xffffff);
        g.fillRect(10, top, barWidth, 6);
        //draw the filled part of the progress bar
        int adjustedBarWidth = ((currValue*barWidth) / maxValue);
        g.setColor(0xff00ff);
        g.fillRect(11, (top+1), (adjustedBarWidth-2), 4);
    }
}
