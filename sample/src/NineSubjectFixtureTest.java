/** Sample test for LorlaTo's test hints: exercises NineSubjectFixture. */
public class NineSubjectFixtureTest {

    public static void main(String[] args) {
        Object[] row = NineSubjectFixture.good(1, 2, 3, 4, 5, 6, 7, 8, 9);
        if (row.length != 9) {
            throw new AssertionError("nine subjects expected");
        }
    }
}
