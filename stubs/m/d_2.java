package m;

// Stand-in for the generated enum-ordinal mapping of a 1-based enum int.
public final class d_2 {
    public static int a(int value) {
        return value - 1;
    }
}
