/*
 * Null-tolerant helpers over Object arrays and raw Lists. They concatenate two arrays of
 * compatible component types through reflection, search by equals, test for emptiness, reverse in
 * place and copy into a new ArrayList.
 */
package app.util3;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ArrayUtils {

    public static Object concatArrays(Object left, Object right) {

        // Both arguments must be arrays, primitive or object; anything else throws
        // IllegalArgumentException, and a null argument fails already at getClass.
        if (!left.getClass().isArray() || !right.getClass().isArray())
            throw new IllegalArgumentException();

        Class<?> componentTypeLeft = left.getClass().getComponentType();
        Class<?>  componentTypeRight = right.getClass().getComponentType();

        Class<?> componentType;

        // The result takes the wider component type: for String[] and Object[] it is Object, since
        // Object is assignable from String. Unrelated types such as String and Integer, or int and
        // long, give null instead of an array.
        if (componentTypeLeft != null
                && componentTypeRight != null
                && componentTypeLeft.isAssignableFrom(componentTypeRight)) {
            componentType = componentTypeLeft;
        }
        else if (componentTypeLeft != null
                && componentTypeRight != null
                && componentTypeRight.isAssignableFrom(componentTypeLeft)) {
            componentType = componentTypeRight;
        }
        else {
            return null;
        }

        int leftLength = Array.getLength(left);
        int rightLength = Array.getLength(right);

        // Left elements fill indexes 0 to leftLength-1 and right ones follow, e.g. lengths 2 and 3
        // give a 5-element array whose right part starts at index 2.
        Object result = Array.newInstance(componentType, leftLength + rightLength);
        System.arraycopy(left, 0, result, 0, leftLength);
        System.arraycopy(right, 0, result, leftLength, rightLength);

        return result;
    }

    /**
     * Each array element's equals is called with element; a null or empty array gives false.
     */
    public static boolean containsElement(Object[] array, Object element) {
        if (!isArrayEmpty(array)) {
            for (Object obj : array) {
                if (obj.equals(element)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the list's own matching element, not the argument, or null when nothing matches or
     * the list is null or empty.
     */
    public static Object findElement(List list, Object element) {
        if (list != null && !list.isEmpty()) {
            for (Object obj : list) {
                if (obj.equals(element)) {
                    return obj;
                }
            }
        }
        return null;
    }

    public static boolean isListEmpty(List list) {
        return list == null || list.size() == 0;
    }

    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Swaps from both ends toward the middle: for length 5, pairs (0,4) and (1,3) swap and index 2
     * stays; null or one-element arrays are left as they are.
     */
    public static void reverseArray(Object[] array) {
        if (array == null || array.length <= 1) {
            return;
        }
        int ascendingIndex = 0;
        int descendingIndex = array.length - 1;
        while (ascendingIndex < descendingIndex) {
            Object tmp = array[ascendingIndex];
            array[ascendingIndex] = array[descendingIndex];
            array[descendingIndex] = tmp;
            ascendingIndex++;
            descendingIndex--;
        }
    }

    /**
     * Always returns a new mutable ArrayList, empty for null or empty input; the subList spans the
     * whole array, so every element is copied.
     */
    public static List toList(Object[] array) {
        List objects = new ArrayList<>();
        if (array != null && array.length > 0) {
            //noinspection UseBulkOperation
            objects.addAll(Arrays.asList(array).subList(0, array.length));
        }

        return objects;
    }
}
