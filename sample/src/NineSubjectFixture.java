/** Sample code for LorlaTo: nine subjects packed into one row. */
public class NineSubjectFixture {

    /**
     * Fills a nine-slot row from the arguments; value8 never reaches it.
     */
    static Object[] bad(Integer value1, Integer value2, Integer value3, Integer value4, Integer value5,
                        Integer value6, Integer value7, Integer value8, Integer value9) {
        // AnnotatorTest expects its one finding on the second value7 here, where good has value8.
        return new Object[] {value1, value2, value3, value4, value5, value6, value7, value7, value9};
    }

    static Object[] good(Integer value1, Integer value2, Integer value3, Integer value4, Integer value5,
                         Integer value6, Integer value7, Integer value8, Integer value9) {
        // Each argument lands in its own slot, in order.
        return new Object[] {value1, value2, value3, value4, value5, value6, value7, value8, value9};
    }
}
