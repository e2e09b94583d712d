import java.util.List;

/** Sample code for LorlaTo: prints the rows that NineSubjectFixture builds. */
public class SubjectReport {

    static String render(List<Integer> values) {
        Object[] row = NineSubjectFixture.bad(values.get(0), values.get(1), values.get(2),
                values.get(3), values.get(4), values.get(5), values.get(6), values.get(7), values.get(8));
        String text = "";
        for (Object cell : row) {
            text = text + cell + ";";
        }
        return text;
    }
}
