package base;

/**
 * What a probe touches: tile ids (0 = none) at the head, feet, left, right and middle of a body,
 * with the cells they stand in (-1 = none).
 */
public final class Contacts {

    public int head;
    public int feet;
    public int left;
    public int right;
    public int body;
    public int headCell;
    public int feetCell;
    public int leftCell;
    public int rightCell;
    public int bodyCell;
    public int headLeftCell;
    public int headRightCell;
    public int leftStepCell;
    public int rightStepCell;

    public Contacts() {
        clear();
    }

    public final void clear() {
        head = feet = left = right = body = 0;
        headCell = feetCell = leftCell = rightCell = bodyCell = -1;
        headLeftCell = headRightCell = leftStepCell = rightStepCell = -1;
    }

    public final boolean isEmpty() {
        return head == 0 && feet == 0 && left == 0 && right == 0 && body == 0;
    }

    public static boolean overlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
