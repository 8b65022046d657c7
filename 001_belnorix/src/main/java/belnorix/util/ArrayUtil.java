package belnorix.util;

public class ArrayUtil {

    /**
     * @return The 0-based position of 'needle' in 'list', or -1
     */
    public static int positionString(String needle, String[] list) {
        for(int x = 0; x < list.length; x++) {
            // A null needle matches the first null entry.
            if(needle == null) {
                if(list[x] == null) return x;
            } else {
                if(needle.equals(list[x])) return x;
            }
        }
        return -1;
    }
}
